package jp.gr.java_conf.kino.walkroid.models;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 歩数ログ1日分のデータ
 */
public class LogData implements Cloneable {
	private long id; // シーケンシャルID
	private int year;
	private int month;
	private int date;
	private int woy; // Week of Year. 年間の第何週目か
	private int dow; // Day of Week. 曜日。Calendar.SUNDAY=1
	private int steps;
    private int walkTime; // 歩いた時間。単位は秒

	public LogData(long id, int year, int month, int date, int steps, int walk_time) {
		init(id, year, month, date, steps, walk_time);
	}

	/**
	 * コンストラクタ。初期化処理
	 * @param id
	 * @param year
	 * @param month
	 * @param date
	 * @param steps
     * @param walk_time
	 */
	@SuppressWarnings("deprecation")
    private void init(long id, int year, int month, int date, int steps, int walk_time) {
		// Stored month is 1-based, but Calendar months are 0-based, so month=3 becomes
		// Calendar.MARCH (2). The calendar is lenient by default, so 2/30 rolls over to 3/1 or 3/2
		// for woy and dow, while year, month and date keep the values as passed.
		GregorianCalendar cal = new GregorianCalendar(year, month-1, date);
		// WEEK_OF_YEAR follows the default locale's first day of week and minimal days in the
		// first week, so woy can differ between locales for the same date.
		int woy = cal.get(Calendar.WEEK_OF_YEAR); // Sunday始まり
		int dow = cal.get(Calendar.DAY_OF_WEEK); // Sunday(1)始まり
		set(id, year, month, date, woy, dow, steps, walk_time);
	}

	/**
	 * クローン
	 */
	public LogData clone() {
		LogData d = null;
		try {
			// Every field is a primitive, so the copy shares no state with this object.
			d = (LogData)super.clone();
		} catch (CloneNotSupportedException ce) {
			throw new RuntimeException(ce);
		}
		d.set(id, year, month, date, woy, dow, steps, walkTime);
		return d;
	}

	/**
	 * ID
	 * @return
	 */
	public long id() {
		return id;
	}

	/**
	 * 年
	 * @return
	 */
	public int year() {
		return year;
	}

	/**
	 * 月
	 * @return
	 */
	public int month() {
		return month;
	}

	/**
	 * 日
	 * @return
	 */
	public int date() {
		return date;
	}

	/**
	 * 年間第何週目か
	 * 月初めから数えた週末ではない
	 * @return
	 */
	public int woy() {
		return woy;
	}

	/**
	 * 曜日
	 * Calendar.SUNDAY=1, Calendar.MONDAY=2, ...と変化する
	 * @return
	 */
	public int dow() {
		return dow;
	}

	/**
	 * 歩数
	 * @return
	 */
	public int steps() {
		return steps;
	}

	/**
	 * 歩いた時間
	 * @return
	 */
    public int walkTime() { return walkTime; }

	/**
	 * 日付を変更する
	 * 歩数など他のメンバーは変更しない
	 * @param year
	 * @param month
	 * @param date
	 */
	@SuppressWarnings("deprecation")
	public void setDate(int year, int month, int date) {
		// woy and dow are recomputed from the new date so they always match year, month and date;
		// id, steps and walkTime are left unchanged.
		GregorianCalendar cal = new GregorianCalendar(year, month-1, date);
		int woy = cal.get(Calendar.WEEK_OF_YEAR); // Sunday始まり
		int dow = cal.get(Calendar.DAY_OF_WEEK); // Sunday(1)始まり
		this.year = year;
		this.month = month;
		this.date = date;
		this.woy = woy;
		this.dow = dow;
	}

	/**
	 * 歩数を変更する
	 * @param steps
	 */
	public void setSteps(int steps) {
		this.steps = steps;
	}

	/**
	 * 歩いた時間を変更する
	 * @param sec 秒
	 */
    public void setWalkTime(int sec) {
        walkTime = sec;
    }

	/**
	 * 文字列化
	 * @return
	 */
	public String toString() {
		String str = "id: " + id + ", date: " + year + "/" + month + "/"
				+ date + "(" + woy + ":" + dow + "), steps: " + steps
                + ", walkTime: " + walkTime;
		return str;
	}

	/**
	 * 値のセット
	 * @param id
	 * @param year
	 * @param month
	 * @param date
	 * @param woy
	 * @param dow
	 * @param steps
	 */
	private void set(long id, int year, int month, int date, int woy, int dow, int steps, int walk_time) {
		this.id = id;
		this.year = year;
		this.month = month;
		this.date = date;
		this.woy = woy;
		this.dow = dow;
		this.steps = steps;
        walkTime = walk_time;
	}
}
