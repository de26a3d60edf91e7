package jp.gr.java_conf.kino.walkroid.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.io.File;
import java.util.Calendar;

import jp.gr.java_conf.kino.walkroid.AppTest;
import jp.gr.java_conf.kino.walkroid.providers.Log;

import static org.junit.Assert.assertEquals;

public class StepCounterServiceTest extends AppTest {
    private static final long SECOND = 1000000000L;

    @Test
    public void aNewDayLogsYesterdayBacksUpAndStartsFromZero() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        app.getSharedPreferences("WalkroidPersistentData", Context.MODE_PRIVATE).edit()
                .putInt("LastSavedDate", yesterday.get(Calendar.YEAR) * 100000
                        + yesterday.get(Calendar.MONTH) * 1000
                        + yesterday.get(Calendar.DAY_OF_MONTH) * 10
                        + yesterday.get(Calendar.DAY_OF_WEEK))
                .putLong("TotalStepCount", 5000).putLong("TodaysStartCount", 1000)
                .putLong("TotalWalkTime", 3600 * SECOND).putLong("TodaysWalkTimeOffset", 600 * SECOND)
                .commit();

        StepCounterService s = startService();

        String row = yesterday.get(Calendar.YEAR) + "-" + (yesterday.get(Calendar.MONTH) + 1) + "-"
                + yesterday.get(Calendar.DAY_OF_MONTH) + " 4000 3000";
        Cursor c = app.getContentResolver().query(Log.Daily.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(row, c.getInt(c.getColumnIndex("year")) + "-" + c.getInt(c.getColumnIndex("month"))
                + "-" + c.getInt(c.getColumnIndex("date")) + " " + c.getInt(c.getColumnIndex("steps"))
                + " " + c.getInt(c.getColumnIndex("walk_time")));
        c.close();
        SQLiteDatabase backup = SQLiteDatabase.openDatabase(
                new File(app.getFilesDir(), "walkroid_MyLog.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, backup.rawQuery("select steps from steps_table where steps = 4000", null).getCount());
        backup.close();
        assertEquals(0, s.iGetTodaysCount());
        assertEquals(0, s.iGetTodaysWalkTime());
    }
}
