/*
 * Keeps one row per day of step counts in an SQLite table behind a single shared helper, and
 * converts between those rows, LogData objects and CSV files. Reads go through getData, which
 * returns all rows newest first, or getLogByDate; writes go through addData, updateData,
 * deleteData and clear, all synchronized on the one instance. restoreFromBackup empties the table,
 * loads a CSV and then re-adds the earlier rows, while saveToBackup writes the layout that
 * restoreFromBackup reads. restoreFromGMail instead merges a headered CSV into the existing rows
 * one date at a time. A version 1 table has no walk_time column and is rebuilt on upgrade.
 */
package jp.gr.java_conf.kino.walkroid.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import jp.gr.java_conf.kino.walkroid.others.Constants;
import jp.gr.java_conf.kino.walkroid.others.CSVTokenizer;
import jp.gr.java_conf.kino.walkroid.others.MyLog;
import jp.gr.java_conf.kino.walkroid.others.MyUtils;

/**
 * 歩数ログDBクラス
 */
public class LogDatabase extends SQLiteOpenHelper implements BaseColumns {
	/** ログで使うタグ */
	private static final String TAG = "LogDatabase";

	/** インスタンス */
	private static LogDatabase instance;

	/** DB名 */
	public static final String DATABASE_NAME = "walkroid_MyLog.db";

	/** DBのバージョン */
	private static final int DATABASE_VERSION = 2;

	/** テーブル名 */
	public static final String TABLE_NAME = "steps_table";

	/** 列名の配列 */
	private static final String[] COLUMNS = {_ID, "year",
			"month", "date", "day_of_week", "steps", "walk_time"};
    /**
     * Version 1 layout without walk_time, used only to read an old table during upgrade.
     */
    private static final String[] COLUMNS_V1 = {_ID, "year",
            "month", "date", "day_of_week", "steps"};

	/** ソート順：古い順 */
	private static final String ASC_ORDER =
			"year asc, month asc, date asc, _id asc";

	/** ソート順：新しい順 */
	private static final String DESC_ORDER =
			"year desc, month desc, date desc, _id desc";

	/** テーブル作成 */
	private static final String SQL_CREATE_TABLE = "create table "
			+ TABLE_NAME + " ("
			+ _ID + " integer primary key autoincrement, "
			+ "year" + " integer, "
			+ "month" + " integer, "
			+ "date" + " integer, "
			+ "day_of_week" + " integer, "
			+ "steps" + " integer, "
            + "walk_time" + " integer"
			+ ");";

	/**
	 * The context matters only on the first call; later calls return the same helper whatever
	 * context is passed.
	 */
	public static LogDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new LogDatabase(context);
		}
		return instance;
	}

	private LogDatabase(Context context) {
		// The application context is used so the long-lived singleton does not hold on to a
		// shorter-lived context.
		super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * DB生成時に呼び出される
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		MyLog.d(TAG, "LogDatabase.onCreate is called");
		// Runs only when no database file exists yet, so new installs get the current schema with
		// walk_time directly.
		createTable(db);
	}

	/**
	 * DBバージョンアップ時に呼び出される
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper calls this when the stored version is lower than DATABASE_VERSION.
		upgrade(db, oldVersion, newVersion);
	}

	/**
	 * DBバージョンアップ処理
	 */
	private synchronized void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MyLog.d(TAG, "LogDatabase#upgrade: Log database version is changed from " + oldVersion
				+ " to " + newVersion);
		// Only the 1 to 2 step is handled; for any other version pair the table is left as it is.
		if (oldVersion == 1 && newVersion == 2) {
			// Reads with COLUMNS_V1 because walk_time does not exist yet, and in ascending order
			// so the reinserted rows get new ids that follow date order.
			Cursor cursor = db.query(TABLE_NAME, COLUMNS_V1, null, null, null, null, ASC_ORDER);
			List<LogData> list = new ArrayList<>();
			while (cursor.moveToNext()) {
				// 1件取り出す
				int id = cursor.getInt(0);
				int year = cursor.getInt(1);
				int month = cursor.getInt(2);
				int date = cursor.getInt(3);
				int steps = cursor.getInt(5);
                // The LogData constructor recomputes the weekday from year, month and date, so the
                // stored day_of_week column is not read.
                LogData d = new LogData(id, year, month, date, steps, Constants.NO_DATA);
				list.add(d);
			}
			cursor.close();
			// テーブルを削除して、新バージョンのテーブルを作り直す
			String sql = "drop table if exists " + TABLE_NAME;
			// Dropping the table discards the old ids; every row receives a fresh autoincrement id
			// when it is inserted again.
			db.execSQL(sql);
			db.execSQL(SQL_CREATE_TABLE);
			// 作り直したテーブルにデータを戻す
			for (LogData d : list) {
				ContentValues values = new ContentValues();
				values.put("year", d.year());
				values.put("month", d.month());
				values.put("date", d.date());
				values.put("day_of_week", d.dow());
				values.put("steps", d.steps());
                // Version 1 never recorded walking time, so each migrated row gets NO_DATA.
                values.put("walk_time", Constants.NO_DATA);
				try {
					// A failed insert is logged and skipped, and the remaining rows are still
					// restored.
					db.insertOrThrow(TABLE_NAME, null, values);
				} catch (Exception e) {
					MyLog.e(TAG, "LogDatabase.addData: Exception: " + e.toString());
				}
			}
		}
	}

	/**
	 * onDowngrade
	 */
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Overriding this only logs the change, which keeps SQLiteOpenHelper's default downgrade
		// behaviour of throwing from running.
		MyLog.d(TAG, "LogDatabase#onDowngrade: Log database version is changed from " + oldVersion
				+ " to " + newVersion);
	}

	/**
	 * テーブル生成
	 */
	private void createTable(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE);
	}

	/**
	 * テーブル削除
	 */
	private void removeTable(SQLiteDatabase db) {
		String sql = "drop table if exists " + TABLE_NAME;
		db.execSQL(sql);
	}

	/**
	 * データ新規追加
	 * @param year 年
	 * @param month 月
	 * @param date 日
	 * @param steps 歩数
     * @param walkTime 歩いた時間（秒）
	 */
	public synchronized void addData(int year, int month, int date, int steps, int walkTime) {
		MyLog.d(TAG, "LogDatabase#addData is called");
        // This LogData exists only to derive day_of_week through GregorianCalendar, which takes a
        // zero-based month, so month 3 becomes index 2; its id of -1 is never stored.
        LogData d = new LogData(-1, year, month, date, steps, walkTime);
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("year", year);
		values.put("month", month);
		values.put("date", date);
		values.put("day_of_week", d.dow());
		values.put("steps", steps);
        values.put("walk_time", walkTime);
		try {
			// The schema has no unique key on the date, so calling this twice for the same day
			// creates two rows. Failures are only logged, and the caller gets no signal.
			db.insertOrThrow(TABLE_NAME, null, values);
		} catch (Exception e) {
			MyLog.e(TAG, "LogDatabase.addData: Exception: " + e.toString());
		}
	}

	/**
	 * 既存データの変更
	 * @param d
	 */
	public synchronized void updateData(LogData d) {
		MyLog.d(TAG, "LogDatabase#updateData is called");
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("year", d.year());
		values.put("month", d.month());
		values.put("date", d.date());
		values.put("day_of_week", d.dow());
		values.put("steps", d.steps());
        values.put("walk_time", d.walkTime());
		// The row is matched by id alone, so an id that no row has, such as -1, updates nothing.
		String where = _ID + " = " + d.id();
		db.update(TABLE_NAME, values, where, null);
	}

	/**
	 * データ削除
	 * @param id
	 */
	public synchronized void deleteData(int id) {
		MyLog.d(TAG, "LogDatabase#deleteData is called");
		SQLiteDatabase db = getWritableDatabase();
		String where = _ID + " = " + id;
		db.delete(TABLE_NAME, where, null);
	}

	/**
	 * 全データの読み出し
	 * @return
	 */
	public synchronized List<LogData> getData() {
		MyLog.d(TAG, "LogDatabase#getData is called");
		SQLiteDatabase db = getReadableDatabase();
		// Newest date first; rows with the same date put the higher _id first.
		Cursor cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null, DESC_ORDER);
		List<LogData> list = new ArrayList<>();
		while (cursor.moveToNext()) {
			// 1件取り出す
			int id = cursor.getInt(0);
			int year = cursor.getInt(1);
			int month = cursor.getInt(2);
			int date = cursor.getInt(3);
			// Column 4 is skipped because LogData recomputes the weekday and week of year from the
			// date.
			int steps = cursor.getInt(5);
            int walkTime = cursor.getInt(6);
            LogData d = new LogData(id, year, month, date, steps, walkTime);
			list.add(d);
		}
		cursor.close();
		return list;
	}

	/**
	 * 日付指定でデータの読み出し
     * 1つしか存在しない想定（複数あっても最新の1つのみ返す）
	 * @return
	 */
	public synchronized LogData getLogByDate(int year, int month, int date) {
		SQLiteDatabase db = getReadableDatabase();
        String where = "year = " + year + " AND month = " + month + " AND date = " + date;
		// With several rows for one date, DESC_ORDER puts the highest _id first, so the most
		// recently inserted row is returned.
		Cursor cursor = db.query(TABLE_NAME, COLUMNS, where, null, null, null, DESC_ORDER);
		LogData d;
		// Returns null when no row has the date, so callers must check for it.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// 1件取り出す
			int id = cursor.getInt(0);
			int year2 = cursor.getInt(1);
			int month2 = cursor.getInt(2);
			int date2 = cursor.getInt(3);
			int steps = cursor.getInt(5);
            int walkTime = cursor.getInt(6);
            cursor.close();
            d = new LogData(id, year2, month2, date2, steps, walkTime);
		} else {
            cursor.close();
            d = null;
        }
		return d;
	}

	/**
	 * 全データのクリア
	 */
	public synchronized void clear () {
		MyLog.d(TAG, "LogDatabase#clear is called");
		SQLiteDatabase db = getWritableDatabase();
		removeTable(db);
		createTable(db);
	}

	/**
	 * バックアップCSVファイルから復元する
	 * 現在のログはいったん消し、このバックアップファイルから読み込んだ値を設定する
	 * その後、消す前の既存ログを追加し直す
	 * CSVの形式は、年、月、日、日付の曜日（未使用）、歩数、歩いた時間（秒。存在しなければスルーする）
	 * @param fname バックアップファイル名（フルパス）
	 */
	public synchronized void restoreFromBackup(String fname) {
		MyLog.d(TAG, "LogDatabase#restoreFromBackup is called");
		// DBにあるデータをいったん変数に保持し、DBをクリアする
		List<LogData> logData = getData();
		clear();
		// バックアップファイルを読み込んでDBに入れる
		BufferedReader br = null;
		try {
			File csv = new File(fname);
			FileReader fr = new FileReader(csv);
			br = new BufferedReader(fr);
			String line;
			while ((line = br.readLine()) != null) {
				// StringTokenizer skips empty fields, so a line with fewer than five numbers
				// throws NoSuchElementException. The outer catch then ends the whole read.
				StringTokenizer st = new StringTokenizer(line, ",");
                int year = Integer.valueOf(st.nextToken());
                int month = Integer.valueOf(st.nextToken());
                int day = Integer.valueOf(st.nextToken());
				@SuppressWarnings("unused")
                int wday = Integer.valueOf(st.nextToken()); // wdayは今は使わない
                int steps = Integer.valueOf(st.nextToken());
                // The sixth field is optional; when it is absent, walkTime stays NO_DATA and only
                // a warning is logged.
                int walkTime = Constants.NO_DATA;
                try {
                    walkTime = Integer.valueOf(st.nextToken());
                } catch (NoSuchElementException e) {
                    MyLog.w(TAG, "LogDatabase#restoreFromBackup: " + e);
                }
				addData(year, month, day, steps, walkTime);
			}
		} catch (FileNotFoundException e) {
			// A missing file leaves only the re-added earlier rows, so the table keeps its
			// content, but every row gets a new id.
			MyLog.w(TAG, e.toString());
		} catch (Exception e) {
			// Lines read before the error stay in the table, and the earlier rows are still
			// re-added below.
			MyLog.e(TAG, e.toString()); // ここで途中から復旧させる手段はない
		} finally {
			MyUtils.closeQuietly(br);
		}
		// DBにあったデータを追加し直す
		int last = logData.size()-1;
		// Going from the end of the newest-first list adds the oldest first. These rows get higher
		// ids than the file rows, so for a date found in both, getLogByDate returns this earlier
		// local row.
		for (int i = last; i >= 0; i--) { // 時系列順に追加していくため、降順で回す
			LogData d = logData.get(i);
			addData(d.year(), d.month(), d.date(), d.steps(), d.walkTime());
		}
	}

	/**
	 * 全データをCSVファイルに保存する
	 * @param fname CSVのファイル名
	 */
	public synchronized void saveToBackup(String fname) {
		MyLog.d(TAG, "LogDatabase#saveToBackup is called");
		try {
			File backup = new File(fname);
			FileWriter fw = new FileWriter(backup);
			BufferedWriter bw = new BufferedWriter(fw);
			List<LogData> logData = getData();
			int last = logData.size()-1;
			// Each line is year, month, date, weekday, steps and walkTime, in the field order
			// restoreFromBackup reads. For example, weekday 1, 8000 steps and 3600 seconds end
			// with "1,8000,3600".
			for (int i = last; i >= 0; i--) { // 日付の古い順に保存する
				LogData d = logData.get(i);
                String logStr = String.format("%d,%d,%d,%d,%d,%d",
                        d.year(), d.month(), d.date(), d.dow(), d.steps(), d.walkTime());
				bw.write(logStr);
				bw.newLine();
			}
			bw.flush();
			bw.close();
		} catch (Exception e) {
			MyLog.e(TAG, e.toString());
		}
	}

	/**
	 * G-mail添付ファイルから復旧する
	 * @param fname GMailからダウンロードしたバックアップファイル名
     * @param backup バックアップ保存先ファイルフルパス（nullを渡すとバックアップしない）
	 */
	public synchronized void restoreFromGMail(String fname, String backup) {
		MyLog.d(TAG, "LogDatabase#restoreFromGMail is called");
		// いったんDBにあるデータをローカルのバックアップCSVファイルに保存する
		if (backup != null) {
            // Writes the current rows to a CSV first, so they can still be restored if the merge
            // goes wrong.
            saveToBackup(backup);
        }
		// GMail添付ファイルを読み込んで日付指定でDBをチェックする
		BufferedReader br = null;
		try {
			File csv = new File(fname);
			FileReader fr = new FileReader(csv);
			br = new BufferedReader(fr);
			String line;
			// The first line is treated as a header and discarded; on an empty file this returns
			// null and the loop never runs.
			br.readLine(); // 1行目は捨てる
			while ((line = br.readLine()) != null) {
				// In this file steps come before the weekday, unlike the local backup layout, so
				// the two formats are not interchangeable.
				CSVTokenizer st = new CSVTokenizer(line);
				int year;
                int month;
                int date;
                int steps;
                int walkTime;
				// walkTimeが存在しなくても処理を続ける
				try {
					year = Integer.valueOf(st.nextToken());
                    month = Integer.valueOf(st.nextToken());
                    date = Integer.valueOf(st.nextToken());
                    steps = Integer.valueOf(st.nextToken());
                    st.nextToken(); // wdayは今は使わない
				} catch (NoSuchElementException e) { // 一つも読めていないとみなして処理を中止する
					MyLog.e(TAG, "LogDatabase#restoreFromGMail: there's no required column in the backup file");
					return;
				} catch (Exception e) { // ここでは何が起こるかわからないので処理を中止する
					MyLog.e(TAG, "LogDatabase#restoreFromGMail: something wrong");
					return;
				}
                // ここでは第何週目かはDBから取り出すときに求めるので保存しない
                try {
                    // A missing walkTime becomes NO_DATA, but a value that does not parse as a
                    // number ends the merge.
                    walkTime = Integer.valueOf(st.nextToken());
                } catch (NoSuchElementException e) {
                    MyLog.w(TAG, "LogDatabase#restoreFromGMail: " + e);
                    walkTime = Constants.NO_DATA;
                } catch (Exception e) {
                    MyLog.e(TAG, "LogDatabase#restoreFromGMail: something wrong 2");
                    return;
                }
				// Dates not yet stored are simply added. For a date already stored, the rules
				// below decide which value wins.
				LogData local = getLogByDate(year, month, date);
				if (local == null) { // ローカルなにのに日付が見つからない
					addData(year, month, date, steps, walkTime);
				} else { // ローカルにある。何歩であるかをチェックする
					// A backup row with 0 steps never changes a local row.
					if (steps != 0) { // 今の形式のアプリではとりあえず動作しているはず
						// A local count of 0 is replaced by the backup row, keeping the local id.
						if (local.steps() == 0) { // ローカルのログが0歩なら復旧データのほうを採用する
                            LogData d2 = new LogData(local.id(), year, month, date, steps, walkTime);
                            updateData(d2);
						} else if (steps == local.steps() && walkTime == local.walkTime()) { // 歩数と歩いた時間が同じなら何もしない
							MyLog.w(TAG, "LogDatabase#restoreFromGMail: found same data. do nothing. " + local.toString());
						} else {
							// On a conflict, only a larger backup step count wins, and it also
							// brings its walkTime, even NO_DATA. For example, local 5000 against
							// backup 6000 becomes 6000, while local 7000 against backup 6000 is
							// kept; both cases are logged.
							if (local.steps() < steps) { // 歩数が違うならより大きい値を採用する…が、歩数以外が変わっている可能性も
                                LogData d2 = new LogData(local.id(), year, month, date, steps, walkTime);
                                updateData(d2);
							}
                            MyLog.w(TAG, "LogDatabase#restoreFromGMail: confliction occured");
                            MyLog.w(TAG, "local: " + local.toString());
                            MyLog.w(TAG, "backup: " + "year=" + year + ", month=" + month
                                    + ", date=" + date + ", steps=" + steps + ", walkTime=" + walkTime);
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			MyLog.w(TAG, e.toString());
		} catch (Exception e) {
			// Rows merged before the error stay in the table; the rest of the file is not read.
			MyLog.e(TAG, e.toString()); // ここで途中から復旧させる手段はない
		} finally {
			MyUtils.closeQuietly(br);
		}
	}
}
