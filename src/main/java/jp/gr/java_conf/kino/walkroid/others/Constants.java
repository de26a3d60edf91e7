/*
 * Holds app-wide constants: SharedPreferences keys and the file name, state codes, default
 * settings, timer periods in seconds, broadcast action names, distance unit ids and unit
 * conversion factors. Parameters reads its settings under these keys and converts step lengths
 * with these factors.
 */
package jp.gr.java_conf.kino.walkroid.others;

import android.os.Build;

/**
 * アプリ共通の定数クラス。
 *
 */
public class Constants {
	/**
	 * Private so the class serves only as a holder of static values.
	 */
	private Constants() {
	}

	public static final String TAG = "Walkroid";

	/* フラグ系 */
	/** デバグフラグ。デバグ時にtrueにします。 */
	public static final boolean DEBUG = false;

	/* Preferenceキー */
	/** バージョン番号をPreference中に保存するときに使用 */
	public static final String PERSISTENT_VERSION_NUMBER = "VersionNumber";
	/** バージョン番号なし */
	public static final int NO_VERSION_NUMBER = -1;

	/**
	 * The PERSISTENT_ names below are keys inside the preferences file named by PERSISTENT_DATA.
	 */
	public static final String PERSISTENT_STATE = "State";
	public static final String PERSISTENT_STEP_DIST = "StepDist";
	/**
	 * Despite the name, Parameters stores the distance unit id (DIST_UNIT_KM or DIST_UNIT_MILE)
	 * under this key.
	 */
	public static final String PERSISTENT_STEP_DIST_UNIT = "StepDistUnit";
	/**
	 * Parameters keeps the step length here as a float, in centimetres under the km unit and in
	 * inches under the mile unit.
	 */
	public static final String PERSISTENT_STEP_DIST_F = "StepDistFloat";
	public static final String PERSISTENT_TOTAL_STEP_COUNT = "TotalStepCount";
	public static final String PERSISTENT_TRIP_OFFSET = "TripOffset";
	public static final String PERSISTENT_NUM_TRIPS = "NumTrips";
	public static final String PERSISTENT_LAST_SAVED_DATE = "LastSavedDate";

	public static final String PERSISTENT_CUR_TRIP = "CurTrip";
	public static final String PERSISTENT_TOTAL_WALK_TIME = "TotalWalkTime";
	public static final String PERSISTENT_TRIP_WALK_TIME_OFFSET = "TripWalkTimeOffset";
	public static final String PERSISTENT_TODAYS_START_COUNT = "TodaysStartCount";
	public static final String PERSISTENT_TODAYS_WALK_TIME_OFFSET = "TodaysWalkTimeOffset";

	public static final String PERSISTENT_POWER_SAVING = "PowerSaving";
	public static final String PERSISTENT_DELAY_COUNTING = "DelayCounting";
	public static final String PERSISTENT_FOREGROUND_SERVICE = "ForegroundService";


	/**
	 * File name that Parameters passes to getSharedPreferences with MODE_PRIVATE when it reads or
	 * writes any of its settings.
	 */
	public static final String PERSISTENT_DATA = "WalkroidPersistentData";

	/* 一般的な定数 */
	/** Android Level for API Android 4.0.x (-> ICE_CREAM_SANDWICH) */
	public static final int API_LEVEL_ANDROID_4_0 = 14;

	/** この値の時、まだデータなし */
	public static final int NO_DATA = -1;

	/* パラメータ読み込み・保存関係 */
	/** マイルを使用することを示す距離単位（onDistUnitChanged()で使用） */
	public static final int DIST_UNIT_MILE = 2;
	/** Stepの値を保存する周期（秒） */
	public static final int PERIOD_SAVING_PREFS = 60;
	/** ログの周期（秒） */
	public static final int PERIOD_LOG = 60;

	/* 状態関係 */
	public static final int ACTIVE_STATE = 0;
	public static final int SLEEP_STATE = 1;
	public static final int STOP_STATE = 2;

	/* パラメータのデフォルト値 */
	public static final int DEF_STATE = ACTIVE_STATE;
	/**
	 * The default step length follows the restored unit: 30 inches under miles and 75 centimetres
	 * otherwise. Since 30 inches is 76.2 cm, the two defaults are close but not equal.
	 */
	public static final int DEF_STEP_DIST_INCH = 30;
	public static final int DEF_STEP_DIST_CM = 75;
	/**
	 * Parameters returns these defaults when the matching preference key has never been written.
	 */
	public static final boolean DEF_POWER_SAVING = true;
	public static final boolean DEF_DELAY_COUNTING = false;
	public static final boolean DEF_FOREGROUND_SERVICE = true;

	/* 最大値 */
	/** 表示可能な歩数の最大値 */
	public static final int MAX_COUNT = 1000000;
	/** 2つの旅を管理 */
	public static final int NUM_TRIPS = 2;

	/* タイマ関係 */
	/** 待機状態から動作状態に戻る周期（秒） */
	public static final int PERIOD_SLEEP = 10 * 60;
	/** モーションチェック時間の長さ（秒） */
	public static final int DURATION_CHECK_MOTION = 1;
	/** モーションをチェック間隔（秒） */
	public static final int PERIOD_CHECK_MOTION = 60 - DURATION_CHECK_MOTION;
	/** ステップカウントを取りに行く間隔（秒） */
	public static final int PERIOD_START_SERVICE = 60;
	public static final int PERIOD_START_SERVICE_WAKELOCK = 2;
	/** 固有のモーションチェックのアクションを発行 */
	public static final String ACTION_CHECK_MOTION = "jp.gr.java_conf.kino.walkroid.CHECK_MOTION";
	/** ステップカウントをとりに行く命令を発行 */
	public static final String ACTION_REQUEST_STEP_COUNT = "jp.gr.java_conf.kino.walkroid.REQUEST_STEP_COUNT";

	/** 距離単位として km を使用する */
	public static final int DIST_UNIT_KM = 1;
	/** 距離単位が未選択 */
	public static final int DIST_UNIT_NOT_SELECTED = -1;
	/** デフォルトの距離単位 */
	public static final int DEF_DIST_UNIT = DIST_UNIT_KM;

	/** ウィジェットの初回更新までの遅延 */
	public static final int DELAY_INIT_WIDGET_UPDATE = 1;

	/* 単位変換 */
	/** センチメートルをキロメートルへ変換するときの定数。 */
	public static final float CM2KM = .00001f;
	/** インチをセンチメートルへ変換するときの定数。 */
	public static final float INCH2CM = 2.54f;
	/** インチをマイルへ変換するときの定数。 */
	public static final float INCH2MILE = .0000157828282f;

	/**
	 * Parsed once at class load from the SDK version string; Integer.valueOf throws
	 * NumberFormatException if that string is not numeric.
	 */
	public static final int API_LEVEL = Integer.valueOf(Build.VERSION.SDK);
}
