/*
 * Shows the daily walking log as a list, with totals for steps, distance and walk time, and lets
 * the user mail, clear, restore and edit the log. Three loaders feed it: one for the daily rows,
 * sorted newest first, and two single-row aggregates for total steps and total walk time. The
 * daily cursor and the two totals are cached in fields when the loaders finish. The mail body, the
 * CSV attachment, the context menu and the step-length listener all read those cached values.
 * Clearing and picking a backup file go through dialogs that report back through onActivityResult,
 * keyed by the request codes below.
 */
package jp.gr.java_conf.kino.walkroid.log;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Calendar;

import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.others.Constants;
import jp.gr.java_conf.kino.walkroid.others.MyLog;
import jp.gr.java_conf.kino.walkroid.others.MyUtils;
import jp.gr.java_conf.kino.walkroid.others.Parameters;
import jp.gr.java_conf.kino.walkroid.permission.PermissionManager;
import jp.gr.java_conf.kino.walkroid.providers.Log;

/**
 * フラグメント. ログを画面に表示する．
 * 
 */
public class LogFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		Parameters.OnDistUnitChangedListener, Parameters.OnStepDistChangedListener,
		PermissionManager.PermissionChangedListener {

	private static final String TAG = "LogFragment";

	/**
	 * Loader ids; onLoadFinished and onLoaderReset use them to tell which query a callback belongs
	 * to.
	 */
	private static final int DAILY_LOADER_ID = 1;
	private static final int TOTAL_STEP_LOADER_ID = 2;
	private static final int TOTAL_WALKTIME_LOADER_ID = 3;
	/**
	 * Request codes passed to target dialogs and matched in onActivityResult.
	 */
	private static final int CONFIRM_CLEAR_REQUEST = 1;
	private static final int RESTORE_REQUEST = 2;

	private TextView distUnitView;
	private TextView totalStepsView;
	private TextView totalDistView;
	private TextView totalWalkTimeView;

	private Button sendButton;
	private Button clearButton;
	private Button restoreButton;

	private CursorAdapter adapter;
	/**
	 * Cached sums from the aggregate loaders, reused by the mail body and by onStepDistChanged, so
	 * those need not query again. They stay 0 until the loaders first deliver.
	 */
	private int totalSteps;
	private int totalWalkTime;
	/**
	 * Latest cursor from the daily loader, or null after a reset. The context menu, the mail body
	 * and the CSV export move its position without restoring it.
	 */
	private Cursor dailyCursor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.d(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.fragment_log, container, false);
		setupViews(v);
		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		MyLog.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// The adapter starts with no cursor; onLoadFinished swaps one in once the daily query
		// completes.
		adapter = new LogAdapter(getActivity(), null, 0);
		setListAdapter(adapter);
		LoaderManager lm = getLoaderManager();
		// initLoader reuses a loader that already exists, for example after a configuration
		// change, and only creates one through onCreateLoader when there is none yet.
		lm.initLoader(DAILY_LOADER_ID, null, this);
		lm.initLoader(TOTAL_STEP_LOADER_ID, null, this);
		lm.initLoader(TOTAL_WALKTIME_LOADER_ID, null, this);
		registerForContextMenu(getListView());
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d(TAG, "onCreate");
	}

	@Override
	public void onStart() {
		MyLog.d(TAG, "onStart");
		super.onStart();
		// Registered in onStart and removed in onStop, so unit, step-length and permission changes
		// reach this fragment only while it is visible.
		Parameters.getInstance(getActivity()).addOnDistUnitChangedListener(this);
		Parameters.getInstance(getActivity()).addOnStepDistChangedListener(this);
		PermissionManager.getInstance().addPermissionChangedListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.d(TAG, "onResume");
	}

	@Override
	public void onPause() {
		MyLog.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		MyLog.d(TAG, "onStop");
		PermissionManager.getInstance().removePermissionChangedListener(this);
		Parameters.getInstance(getActivity()).removeOnStepDistChangedListener(this);
		Parameters.getInstance(getActivity()).removeOnDistUnitChangedListener(this);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		MyLog.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.log_item_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int pos = info.position;
		// Position the shared cursor on the long-pressed row before any column is read for the
		// edit or delete dialog.
		dailyCursor.moveToPosition(pos);
		boolean rtc = true;
		switch (item.getItemId()) {
		case R.id.log_item_add:
			// Adding an entry does not use the selected row, so the dialog gets no arguments.
			AddLogItemDialog addDialog = new AddLogItemDialog();
			addDialog.show(getFragmentManager(), "AddLogItemDialogTag");
			break;
		case R.id.log_item_edit:
			EditLogItemDialog dialog = new EditLogItemDialog();
			long id = dailyCursor.getLong(dailyCursor.getColumnIndex(Log.Daily._ID));
			int year = dailyCursor.getInt(dailyCursor.getColumnIndex(Log.Daily.YEAR));
			int month = dailyCursor.getInt(dailyCursor.getColumnIndex(Log.Daily.MONTH));
			int date = dailyCursor.getInt(dailyCursor.getColumnIndex(Log.Daily.DATE));
			int steps = dailyCursor.getInt(dailyCursor.getColumnIndex(Log.Daily.STEPS));
			int walkTime = dailyCursor.getInt(dailyCursor.getColumnIndex(Log.Daily.WALK_TIME));
			Bundle args = new Bundle();
			args.putLong(EditLogItemDialog.KEY_ID, id);
			args.putInt(EditLogItemDialog.KEY_YEAR, year);
			args.putInt(EditLogItemDialog.KEY_MONTH, month);
			args.putInt(EditLogItemDialog.KEY_DATE, date);
			args.putInt(EditLogItemDialog.KEY_STEPS, steps);
			args.putInt(EditLogItemDialog.KEY_WALKTIME, walkTime);
			dialog.setArguments(args);
			dialog.show(getFragmentManager(), "EditLogItemDialogTag");
			break;
		case R.id.log_item_delete:
			ConfirmDeleteLogItemDialog cDialog = new ConfirmDeleteLogItemDialog();
			long cId = dailyCursor.getLong(dailyCursor.getColumnIndex(Log.Daily._ID));
			Bundle cArgs = new Bundle();
			// The delete dialog receives only the row id, under the key "id".
			cArgs.putLong("id", cId);
			cDialog.setArguments(cArgs);
			cDialog.show(getFragmentManager(), "ConfirmDeleteLogItemDialogTag");
			break;
		default:
			rtc = super.onContextItemSelected(item);
		}
		return rtc;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked here: reaching this branch leads straight to
		// backup-then-delete.
		if (requestCode == CONFIRM_CLEAR_REQUEST) {
			clearAndSaveLogs();
		} else if (requestCode == RESTORE_REQUEST) {
			// SelectBackupFileDialog delivers the chosen File as a serializable extra under
			// BACKUP_FILE.
			File bkFile = (File) data.getSerializableExtra(SelectBackupFileDialog.BACKUP_FILE);
			if (bkFile != null) {
				MyUtils.restore(getActivity(), bkFile);
				LoaderManager lm = getLoaderManager();
				// Restarting all three loaders re-runs their queries, so the list and the totals
				// show the restored data.
				lm.restartLoader(DAILY_LOADER_ID, null, this);
				lm.restartLoader(TOTAL_STEP_LOADER_ID, null, this);
				lm.restartLoader(TOTAL_WALKTIME_LOADER_ID, null, this);
			}
		}
	}

	/**
	 * 画面上のViewの実体を取得する
	 * 
	 * @param parent
	 *            Viewのあるレイアウトの親
	 */
	private void setupViews(View parent) {
		distUnitView = (TextView) parent.findViewById(R.id.log_dist_unit);
		totalStepsView = (TextView) parent.findViewById(R.id.log_total_steps);
		totalDistView = (TextView) parent.findViewById(R.id.log_total_dist);
		totalWalkTimeView = (TextView) parent.findViewById(R.id.log_total_time);
		sendButton = (Button) parent.findViewById(R.id.log_send_button);
		clearButton = (Button) parent.findViewById(R.id.log_clear_button);
		restoreButton = (Button) parent.findViewById(R.id.log_restore_button);
		addSendButtonListener();
		addClearButtonListener();
		addRestoreButtonListener();
	}

	/**
	 * 送信ボタンに処理を追加する
	 */
	private void addSendButtonListener() {
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyLog.d(TAG, "LogActivity.sendButton.onClick is called");
				String subject = getString(R.string.log_mail_subject);
				String chooserTitle = getString(R.string.log_mail_chooser_title);
				String body = makeMailContents();
				File csv = makeCSVFile();
				// The chooser is shown only when a CSV file location could be obtained; the mail
				// body is always built first.
				if (csv != null) {
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/csv");
					i.putExtra(Intent.EXTRA_SUBJECT, subject);
					i.putExtra(Intent.EXTRA_TEXT, body);
					Uri uri = Uri.fromFile(csv);
					i.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(i, chooserTitle));
				}
			}
		});
	}

	/**
	 * クリアボタンに処理を追加する
	 */
	private void addClearButtonListener() {
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfirmClearDialog dialog = new ConfirmClearDialog();
				// The dialog reports back to this fragment's onActivityResult with
				// CONFIRM_CLEAR_REQUEST.
				dialog.setTargetFragment(LogFragment.this, CONFIRM_CLEAR_REQUEST);
				dialog.show(getFragmentManager(), "ConfirmClearDialog");
			}
		});
	}

	/**
	 * 復元ボタンに処理を追加する．
	 * short clickしたときはバックアップファイルから復元する．<br>
	 * long clickしたときはファイルを選択するダイアログを出して，選択したファイルから復元する．
	 */
	private void addRestoreButtonListener() {
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A short click restores from the default backup; the loaders are then restarted
				// so the view reflects the restored rows.
				MyUtils.restore(getActivity());
				LoaderManager lm = getLoaderManager();
				lm.restartLoader(DAILY_LOADER_ID, null, LogFragment.this);
				lm.restartLoader(TOTAL_STEP_LOADER_ID, null, LogFragment.this);
				lm.restartLoader(TOTAL_WALKTIME_LOADER_ID, null, LogFragment.this);
			}
		});
		restoreButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SelectBackupFileDialog dialog = new SelectBackupFileDialog();
				// A long click lets the user pick a file; the choice comes back through
				// onActivityResult with RESTORE_REQUEST.
				dialog.setTargetFragment(LogFragment.this, RESTORE_REQUEST);
				dialog.show(getFragmentManager(), "SelectBackupFileDialogTag");
				// Returning true consumes the long click, so the short-click restore does not also
				// run.
				return true;
			}
		});
	}

	/**
	 * メールの本文を作る．
	 * 
	 * @return メールの本文
	 */
	private String makeMailContents() {
		// Builds a fixed-width table: a header line, then the totals line, then one line per day
		// in the cursor's newest-first order. It reads dailyCursor and the cached totals, so it
		// assumes the daily loader has delivered.
		StringBuilder body = new StringBuilder();
		String dateTitle = getResources().getString(R.string.log_title_date);
		String stepsTitle = getResources().getString(R.string.log_title_steps);
		String distTitle;
		int distUnitId = Parameters.getInstance(getActivity()).getDistUnitId();
		if (distUnitId == Constants.DIST_UNIT_MILE) {
			distTitle = getResources().getString(R.string.distance_unit_miles);
		} else {
			// デフォルト値（km) とする．
			distTitle = getResources().getString(R.string.distance_unit_km);
		}
		String walkTimeTitle = getResources().getString(R.string.log_title_walk_time);
		// Each column is left-justified and padded to 16 characters; the last column is not
		// padded.
		String titleLine = String.format("%-16s%-16s%-16s%s\n", dateTitle, stepsTitle, distTitle,
				walkTimeTitle);
		body.append(titleLine);
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		StringBuilder logs = new StringBuilder();

		int yearColumn = dailyCursor.getColumnIndex(Log.Daily.YEAR);
		int monthColumn = dailyCursor.getColumnIndex(Log.Daily.MONTH);
		int dateColumn = dailyCursor.getColumnIndex(Log.Daily.DATE);
		int stepsColumn = dailyCursor.getColumnIndex(Log.Daily.STEPS);
		int walkTimeColumn = dailyCursor.getColumnIndex(Log.Daily.WALK_TIME);
		float stepDist = Parameters.getInstance(getActivity()).getStepDistByKMorMile();
		// Move before the first row so the loop below visits every row, whatever position earlier
		// code left the cursor at.
		dailyCursor.moveToPosition(-1);
		while (dailyCursor.moveToNext()) {
			Calendar cal = Calendar.getInstance();
			int year = dailyCursor.getInt(yearColumn);
			int month = dailyCursor.getInt(monthColumn);
			int date = dailyCursor.getInt(dateColumn);
			// Calendar months are zero-based, so a stored month of 3 becomes index 2, which is
			// March.
			cal.set(year, month - 1, date);
			String dateStr = df.format(cal.getTime());
			int steps = dailyCursor.getInt(stepsColumn);
			// Distance is steps times the step length in the current unit; for example, 12345
			// steps at 0.0007 gives 8.6415, printed as 8.64.
			float dist = steps * stepDist;
			int walkTime = dailyCursor.getInt(walkTimeColumn);
			String walkTimeStr = MyUtils.formatSecToHM(walkTime);
			// The comma flag adds grouping separators, so 12345 steps prints as "12,345" padded to
			// 16 characters.
			String logStr = String.format("%-16s%,-16d%,-16.2f%s\n", dateStr, steps, dist,
					walkTimeStr);

			logs.append(logStr);
		}
		String total = getResources().getString(R.string.log_total);
		String totalWalkTimeStr = MyUtils.formatSecToHM(totalWalkTime);
		// The total distance is derived from the cached step sum, not by adding up the per-row
		// distances.
		float totalDist = totalSteps * stepDist;
		String totalLine = String.format("%-16s%,-16d%,-16.2f%s\n", total, totalSteps, totalDist,
				totalWalkTimeStr);
		body.append(totalLine);
		body.append(logs);
		return body.toString();
	}

	/**
	 * メール本文とは別の添付用のcsvファイルを作成する
	 * 
	 * @return 作成したcsvファイル
	 */
	private File makeCSVFile() {
		// A null location skips writing entirely, and null is returned. If writing throws, the
		// exception is only logged and the file reference is still returned.
		File csv = MyUtils.getCSVFileName(getActivity());
		if (csv != null) {
			try {
				FileWriter fw = new FileWriter(csv);
				BufferedWriter bw = new BufferedWriter(fw);
				String yearTitle = getString(R.string.log_title_year);
				String monthTitle = getString(R.string.log_title_month);
				String dateTitle = getString(R.string.log_title_day);
				String stepsTitle = getResources().getString(R.string.log_title_steps);
				String distTitle;
				int distUnitId = Parameters.getInstance(getActivity()).getDistUnitId();
				if (distUnitId == Constants.DIST_UNIT_MILE) {
					distTitle = getString(R.string.distance_unit_miles);
				} else {
					// デフォルト値（km) とする．
					distTitle = getString(R.string.distance_unit_km);
				}
				String walkTimeTitle = getResources().getString(R.string.log_cvs_title_walk_time);
				// Every header field is quoted; data rows quote only the distance.
				String titleLine = String.format("\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"",
						yearTitle, monthTitle, dateTitle, stepsTitle, distTitle, walkTimeTitle);
				bw.write(titleLine);
				bw.newLine();

				int yearColumn = dailyCursor.getColumnIndex(Log.Daily.YEAR);
				int monthColumn = dailyCursor.getColumnIndex(Log.Daily.MONTH);
				int dateColumn = dailyCursor.getColumnIndex(Log.Daily.DATE);
				int stepsColumn = dailyCursor.getColumnIndex(Log.Daily.STEPS);
				int walkTimeColumn = dailyCursor.getColumnIndex(Log.Daily.WALK_TIME);
				float stepDist = Parameters.getInstance(getActivity()).getStepDistByKMorMile();
				// Place the cursor after the last row, so moveToPrevious walks from the oldest day
				// to the newest, the reverse of the list order.
				dailyCursor.moveToPosition(dailyCursor.getCount());
				while (dailyCursor.moveToPrevious()) {
					int year = dailyCursor.getInt(yearColumn);
					int month = dailyCursor.getInt(monthColumn);
					int date = dailyCursor.getInt(dateColumn);
					int steps = dailyCursor.getInt(stepsColumn);
					float dist = steps * stepDist;
					int walkTime = dailyCursor.getInt(walkTimeColumn);

					// The distance is quoted because String.format uses the default locale, which
					// may write a comma as the decimal mark; quoting keeps it in one field. Walk
					// time is written in raw seconds, unlike the H:M text in the mail.
					String logStr = String.format("%d,%d,%d,%d,\"%.2f\",%d", year, month, date,
							steps, dist, walkTime);

					bw.write(logStr);
					bw.newLine();
				}
				bw.flush();
				bw.close();
			} catch (Exception e) {
				MyLog.e(TAG, e.toString());
			}
		}
		return csv;
	}

	/**
	 * ログを保存してから削除する.
	 */
	private void clearAndSaveLogs() {
		// Rows are deleted only when the backup reports success, so a failed backup leaves the log
		// untouched.
		boolean canBackup = MyUtils.backup(getActivity());
		if (canBackup) {
			getActivity().getContentResolver().delete(Log.Daily.CONTENT_URI, null, null);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		MyLog.d(TAG, "onCreateLoader id=" + id);
		CursorLoader loader = null;

		if (id == DAILY_LOADER_ID) {
			String[] projection = { Log.Daily._ID, Log.Daily.YEAR, Log.Daily.MONTH, Log.Daily.DATE,
					Log.Daily.STEPS, Log.Daily.WALK_TIME };
			// Newest date first; _id breaks ties between rows with the same date.
			String sortOrder = "year desc, month desc, date desc, _id desc";
			loader = new CursorLoader(getActivity(), Log.Daily.CONTENT_URI, projection, null, null,
					sortOrder);
		} else if (id == TOTAL_STEP_LOADER_ID) {
			// The column takes this expression as its name, and setTotalViews reads it back by
			// the same name.
			String sum = Log.Daily.TOTAL_STEPS;
			String[] projection = { sum };
			loader = new CursorLoader(getActivity(), Log.Daily.CONTENT_URI, projection, null, null,
					null);
		} else if (id == TOTAL_WALKTIME_LOADER_ID) {
			// Same naming rule as the step total: setTotalWalkTimeView reads the column back by
			// this expression.
			String sum = Log.Daily.TOTAL_WALK_TIME;
			String[] projection = { sum };
			// Rows with a negative walk_time are left out of the walk-time sum; the step-sum query
			// has no such filter.
			String selection = "0<=walk_time";
			loader = new CursorLoader(getActivity(), Log.Daily.CONTENT_URI, projection, selection,
					null, null);
		}
		// An unknown id yields null.
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int id = loader.getId();
		if (id == DAILY_LOADER_ID) {
			adapter.swapCursor(data);
			// The cursor is cached as well as handed to the adapter, for the export and
			// context-menu code.
			dailyCursor = data;
			// Button states depend on whether rows exist, so they are refreshed on every daily
			// load.
			setClearRestoreButton(data);
		} else if (id == TOTAL_STEP_LOADER_ID) {
			setTotalViews(data);
		} else if (id == TOTAL_WALKTIME_LOADER_ID) {
			setTotalWalkTimeView(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int id = loader.getId();
		MyLog.d(TAG, "onLoaderReset id=" + id);
		if (id == DAILY_LOADER_ID) {
			// Drop every reference to the old cursor, which the loader is about to close.
			adapter.swapCursor(null);
			dailyCursor = null;
		}
	}

	/**
	 * クリアボタンと復元ボタンの有効無効を設定する．
	 * 
	 * @param cursor
	 *            ログのカーソル．
	 */
	private void setClearRestoreButton(Cursor cursor) {
		// A null cursor counts as empty, so clear is disabled and restore depends only on whether
		// a backup exists.
		boolean hasData = (cursor != null && cursor.getCount() > 0);
		clearButton.setEnabled(hasData);
		boolean bkFileExist = MyUtils.doesDbBackupFileExist(getActivity());
		// Restore is offered only when the log is empty and a backup file exists, so a restore
		// never overwrites existing rows from this button.
		restoreButton.setEnabled(!hasData && bkFileExist);
	}

	/**
	 * 歩数の合計と距離の合計をviewにセットする．
	 * 
	 * @param cursor
	 *            ログのカーソル．
	 */
	private void setTotalViews(Cursor cursor) {
		// The aggregate query yields one row; if there is none, the fields and views keep their
		// previous values.
		if (cursor.moveToFirst()) {
			totalSteps = cursor.getInt(cursor.getColumnIndex(Log.Daily.TOTAL_STEPS));
			String totalStepsStr = String.format("%,d", totalSteps);
			totalStepsView.setText(totalStepsStr);
			float stepDist = Parameters.getInstance(getActivity()).getStepDistByKMorMile();
			String distUnit = Parameters.getInstance(getActivity()).getDistUnit();
			// For example, totalSteps 20000 with a step length of 0.0007 gives 14.0, shown as
			// "14.00".
			float totalDist = totalSteps * stepDist;
			distUnitView.setText(distUnit);
			String dist = String.format("%,.2f", totalDist);
			totalDistView.setText(dist);
		}
	}

	/**
	 * 合計のWalkTimeを表示する．
	 * 
	 * @param cursor
	 *            ログのカーソル．
	 */
	private void setTotalWalkTimeView(Cursor cursor) {
		// As in setTotalViews, nothing changes unless the cursor has a row.
		if (cursor.moveToFirst()) {
			totalWalkTime = cursor.getInt(cursor.getColumnIndex(Log.Daily.TOTAL_WALK_TIME));
			String totalTimeStr = MyUtils.formatSecToHM(totalWalkTime);
			totalWalkTimeView.setText(totalTimeStr);
		}
	}

	@Override
	public void onDistUnitChanged(int distUnitId) {
		MyLog.d(TAG, "onDistUnitChanged. distUnitId:" + distUnitId);
		String distUnit;
		// Any id other than miles falls back to the km label. Only the label changes here; the
		// distance values are refreshed through onStepDistChanged.
		if (distUnitId == Constants.DIST_UNIT_MILE) {
			distUnit = getString(R.string.distance_unit_miles);
		} else {
			// デフォルト値（km）とする．
			distUnit = getString(R.string.distance_unit_km);
		}
		distUnitView.setText(distUnit);
	}

	@Override
	public void onStepDistChanged(float d) {
		MyLog.d(TAG, "onStepDistChanged");
		// The parameter d is not used; the step length is re-read in the current unit, so the km
		// or mile choice is respected.
		float stepDist = Parameters.getInstance(getActivity()).getStepDistByKMorMile();
		float totalDist = totalSteps * stepDist;
		String totalDistStr = String.format("%,.2f", totalDist);
		totalDistView.setText(totalDistStr);
		// Rebinding the list redraws each row, so the per-row distances pick up the new step
		// length.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void permissionChanged(int permission) {
		MyLog.d(TAG, "permissionChanged. permission:" + permission);
		// Re-evaluates the clear and restore buttons with the cached cursor, since backup-file
		// availability may have changed.
		setClearRestoreButton(dailyCursor);
	}
}
