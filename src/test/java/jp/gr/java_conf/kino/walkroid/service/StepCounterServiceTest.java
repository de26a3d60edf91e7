/*
 * Runs StepCounterService under Robolectric and checks what it does with stored counts,
 * accelerometer input and system events. Cases cover rolling a day into the log with a backup, and
 * counting steps and walk time that persist over a restart. They also cover delay counting,
 * putting the sensor listener and wake lock to sleep and waking them by screen and motion checks,
 * the receivers that start the service, and the home screen widget. Stored counts are seeded in
 * the app's preferences before startService. Results are read through the service's iGet methods,
 * the content provider and the shadows of system services.
 */
package jp.gr.java_conf.kino.walkroid.service;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;

import jp.gr.java_conf.kino.walkroid.AppTest;
import jp.gr.java_conf.kino.walkroid.MainActivity;
import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.others.MyTimer;
import jp.gr.java_conf.kino.walkroid.others.Parameters;
import jp.gr.java_conf.kino.walkroid.providers.Log;
import jp.gr.java_conf.kino.walkroid.receivers.AlarmReceiver;
import jp.gr.java_conf.kino.walkroid.receivers.PackageReplacedReceiver;
import jp.gr.java_conf.kino.walkroid.widgets.StepsAppWidgetProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StepCounterServiceTest extends AppTest {
    /**
     * One second in nanoseconds, the unit of the stored walk times.
     */
    private static final long SECOND = 1000000000L;

    @Test
    public void aNewDayLogsYesterdayBacksUpAndStartsFromZero() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // LastSavedDate packs yesterday as year × 100000 + zero-based month × 1000 + day × 10 +
        // day of week, so the start sees a day change.
        app.getSharedPreferences("WalkroidPersistentData", Context.MODE_PRIVATE).edit()
                .putInt("LastSavedDate", yesterday.get(Calendar.YEAR) * 100000
                        + yesterday.get(Calendar.MONTH) * 1000
                        + yesterday.get(Calendar.DAY_OF_MONTH) * 10
                        + yesterday.get(Calendar.DAY_OF_WEEK))
                .putLong("TotalStepCount", 5000).putLong("TodaysStartCount", 1000)
                .putLong("TotalWalkTime", 3600 * SECOND).putLong("TodaysWalkTimeOffset", 600 * SECOND)
                .commit();

        StepCounterService s = startService();

        // The log row holds a one-based month, so one is added to Calendar's month.
        String row = yesterday.get(Calendar.YEAR) + "-" + (yesterday.get(Calendar.MONTH) + 1) + "-"
                + yesterday.get(Calendar.DAY_OF_MONTH) + " 4000 3000";
        Cursor c = app.getContentResolver().query(Log.Daily.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(row, c.getInt(c.getColumnIndex("year")) + "-" + c.getInt(c.getColumnIndex("month"))
                + "-" + c.getInt(c.getColumnIndex("date")) + " " + c.getInt(c.getColumnIndex("steps"))
                + " " + c.getInt(c.getColumnIndex("walk_time")));
        c.close();
        // The backup copy in the app's files directory must hold yesterday's row too.
        SQLiteDatabase backup = SQLiteDatabase.openDatabase(
                new File(app.getFilesDir(), "walkroid_MyLog.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, backup.rawQuery("select steps from steps_table where steps = 4000", null).getCount());
        backup.close();
        // After the rollover, today's counts start from zero.
        assertEquals(0, s.iGetTodaysCount());
        assertEquals(0, s.iGetTodaysWalkTime());
    }

    @Test
    public void accelerometerSwingsCountStepsAndWalkTimeThatSurviveARestart() {
        StepCounterService s = startService();
        // walk returns the time the next call continues from.
        long t = walk(0, 5, 3);
        t = walk(t, 3, 0);
        long steps = s.iGetTotalStepCount();
        // The step count is checked against a range rather than an exact value.
        assertTrue("steps " + steps, 8 <= steps && steps <= 10);
        long walkTime = s.iGetTotalWalkTime();
        assertTrue("walk time " + walkTime, 3 * SECOND < walkTime && walkTime < 5 * SECOND);

        // Stopping and starting the service again must bring back both totals.
        service.destroy();
        s = startService();
        assertEquals(steps, s.iGetTotalStepCount());
        assertEquals(walkTime, s.iGetTotalWalkTime());
    }

    @Test
    public void delayCountingCountsOnlyWalksOfOverTwoSeconds() {
        // Set before start, so the service begins with delay counting on.
        Parameters.getInstance(app).setDelayCounting(true);
        StepCounterService s = startService();
        long t = walk(0, 1.5, 3);
        t = walk(t, 3, 0);
        // No steps are expected from these first walks, while the later 5 s walk counts.
        assertEquals(0, s.iGetTotalStepCount());

        walk(t, 5, 3);
        long steps = s.iGetTotalStepCount();
        assertTrue("steps " + steps, 8 <= steps && steps <= 10);
    }

    /**
     * The service counts as listening when any sensor listener is registered.
     */
    private boolean listening() {
        return !shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty();
    }

    @Test
    public void screenOffSleepsAndCheckMotionOrScreenOnWakes() throws Exception {
        StepCounterService s = startService();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(listening() && wakeLock.isHeld());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // The sleep timer is armed for ten minutes: bring it to its next tick.
        Field sleepTimer = StepCounterService.class.getDeclaredField("sleepTimer");
        sleepTimer.setAccessible(true);
        ((MyTimer.TimerInterface) sleepTimer.get(s)).reset(0);
        // Once the sleep timer ticks, the wake lock is released and the sensor listener removed.
        waitUntil(() -> !wakeLock.isHeld());
        assertFalse(listening());

        // The motion-check broadcast brings back both.
        app.sendBroadcast(new Intent("jp.gr.java_conf.kino.walkroid.CHECK_MOTION"));
        idle();
        assertTrue(listening() && wakeLock.isHeld());

        ((MyTimer.TimerInterface) sleepTimer.get(s)).reset(0);
        waitUntil(() -> !wakeLock.isHeld());
        // After sleeping again, turning the screen on also wakes the counter.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(listening() && wakeLock.isHeld());

        // Turned off while asleep, the counter stays off through the next motion check.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        ((MyTimer.TimerInterface) sleepTimer.get(s)).reset(0);
        waitUntil(() -> !wakeLock.isHeld());
        s.iTurnOff();
        app.sendBroadcast(new Intent("jp.gr.java_conf.kino.walkroid.CHECK_MOTION"));
        idle();
        assertFalse(listening() || wakeLock.isHeld());
        // Neither the listener nor the wake lock returns, and the service reports state 2.
        assertEquals(2, s.iGetState());
    }

    private void assertStartsTheService(Intent broadcast, boolean starts) {
        // Cleared first, so the check sees only a service this broadcast started, and null when
        // none started.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(broadcast);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(starts ? StepCounterService.class.getName() : null,
                started == null ? null : started.getComponent().getClassName());
    }

    @Test
    public void alarmBootAndThisPackagesUpdateStartTheService() {
        assertStartsTheService(new Intent(app, AlarmReceiver.class), true);
        assertStartsTheService(new Intent(Intent.ACTION_BOOT_COMPLETED), true);
        // Robolectric registers manifest receivers without their data schemes: address it.
        assertStartsTheService(new Intent(Intent.ACTION_PACKAGE_REPLACED,
                Uri.parse("package:jp.gr.java_conf.kino.walkroid")).setClass(app, PackageReplacedReceiver.class), true);
        // An update of another package must not start the service.
        assertStartsTheService(new Intent(Intent.ACTION_PACKAGE_REPLACED,
                Uri.parse("package:com.example.other")).setClass(app, PackageReplacedReceiver.class), false);
    }

    /** As the phone's widget host does, an update for the provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Passes the views to the id overload for every widget id of the provider, so the
            // widget created by createWidget receives them.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = WidgetHost.class)
    public void aPlacedWidgetShowsTodaysStepsAndOpensTheApp() {
        StepCounterService s = startService();
        walk(0, 5, 3);
        // The count the widget should show is read after walking and before the widget is placed.
        long steps = s.iGetTodaysCount();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(StepsAppWidgetProvider.class, R.layout.widget_layout);
        idle();

        View widget = widgets.getViewFor(id);
        TextView stepsView = (TextView) widget.findViewById(R.id.widget_steps_view);
        assertEquals(String.valueOf(steps), stepsView.getText().toString());
        // km with a 75 cm step, the defaults.
        assertEquals(String.format("%.2f", steps * 0.00075f),
                ((TextView) widget.findViewById(R.id.widget_dist_view)).getText().toString());
        assertEquals("km", ((TextView) widget.findViewById(R.id.widget_dist_unit_view)).getText().toString());
        // The steps text is expected in the walk colour.
        assertEquals(app.getResources().getColor(R.color.widget_text_walk), stepsView.getCurrentTextColor());

        // A click on the widget opens MainActivity.
        widget.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
