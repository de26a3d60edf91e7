/*
 * Lists the available backup files in a dialog and hands the chosen File to the target fragment.
 * Each entry is labelled by the part of its file name after the last timestamp delimiter, or by a
 * before-clear label if the name has none. The choice is passed by calling the target's
 * onActivityResult directly with RESULT_OK and an Intent carrying the file under BACKUP_FILE.
 */
package jp.gr.java_conf.kino.walkroid.log;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.others.MyLog;
import jp.gr.java_conf.kino.walkroid.others.MyUtils;

/**
 * バックアップファイルを選択するダイアログ．
 */
public class SelectBackupFileDialog extends DialogFragment {

	private static final String TAG = "SelectBackupFileDialog";
	
	public static final String BACKUP_FILE = "backup_file";

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Kept final so the click listener can look up the picked file; labels are added in the
		// same order, so the clicked index selects the matching file.
		final List<File> fileList = MyUtils.getBackupFiles(getActivity());
		List<String> itemNameList = new ArrayList<String>();
		for (File f : fileList) {
			String fname = f.getName();
			int pos = fname.lastIndexOf(getActivity().getString(R.string.timestamp_delimiter));
			if (pos >= 0) {
				// The label is the rest of the name starting one character past the delimiter's
				// position.
				String itemName = fname.substring(pos + 1);
				itemNameList.add(itemName);
			} else {
				itemNameList.add(getActivity().getString(R.string.before_clear));
			}
		}
		String[] itemNameArray = itemNameList.toArray(new String[0]);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.backup_file_selector_title);
		// 選択肢を設定
		builder.setItems(itemNameArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				File bkFile = fileList.get(which);
				MyLog.d(TAG, "selected file:" + bkFile);
				// 選択したファイルをターゲットのフラグメントに渡す．
				Fragment fragment = getTargetFragment();
				// With no target fragment set, the choice is only logged.
				if (fragment != null) {
					int requestCode = getTargetRequestCode();
					Intent intent = new Intent();
					intent.putExtra(BACKUP_FILE, bkFile);
					fragment.onActivityResult(requestCode, Activity.RESULT_OK, intent);
				}
			}
		});
		// Cancel has no listener; it just dismisses the dialog and nothing is reported back.
		builder.setNegativeButton(getString(R.string.confirm_cancel), null);
		return builder.create();
	}
}
