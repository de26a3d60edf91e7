package jp.gr.java_conf.kino.walkroid;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import jp.gr.java_conf.kino.walkroid.models.LogDatabase;
import jp.gr.java_conf.kino.walkroid.others.Parameters;
import jp.gr.java_conf.kino.walkroid.permission.PermissionManager;
import jp.gr.java_conf.kino.walkroid.providers.Log;
import jp.gr.java_conf.kino.walkroid.service.StepCounterService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric plays the phone: it hosts the service as Android would (with an accelerometer, and
 * bound by the fragments that bind it) and launches MainActivity as a launcher does. The app's
 * singletons outlive a test in Robolectric, so each test starts them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected ServiceController<StepCounterService> service;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopApp() throws Exception {
        if (service != null) {
            service.destroy();
        }
        clearSingleton(Parameters.class, "instance");
        clearSingleton(PermissionManager.class, "permissionManager");
        clearSingleton(LogDatabase.class, "instance");
    }

    private static void clearSingleton(Class<?> c, String name) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Adds a day to the log through the app's provider, as the log tab's dialogs do. */
    protected void addDay(int year, int month, int date, int steps, int walkTime) {
        ContentValues values = new ContentValues();
        values.put("year", year);
        values.put("month", month);
        values.put("date", date);
        values.put("steps", steps);
        values.put("walk_time", walkTime);
        app.getContentResolver().insert(Log.Daily.CONTENT_URI, values);
    }

    /** Creates the service, with an accelerometer on the phone, and serves it to bindService. */
    protected StepCounterService startService() {
        SensorManager sm = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        if (sm.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()) {
            shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        service = Robolectric.buildService(StepCounterService.class).create();
        Intent intent = new Intent(app, StepCounterService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, StepCounterService.class), service.get().onBind(intent));
        return service.get();
    }

    /** Starts the service, then MainActivity with the launcher's intent, and lets it settle. */
    protected MainActivity launch() {
        startService();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** Receives accelerometer samples: time in ns and the acceleration along z (gravity). */
    protected interface Accelerometer {
        void sample(long t, float z);
    }

    /**
     * Samples every dt ns from time t for the given seconds: gravity along z with a swing of the
     * given amplitude and frequency (2 Hz is two steps a second). Returns the end time.
     */
    protected static long swing(Accelerometer to, long t, double seconds, long dt, double amplitude, double hz) {
        for (long end = t + (long) (seconds * 1e9); t < end; t += dt) {
            to.sample(t, (float) (9.8 + amplitude * Math.sin(2 * Math.PI * hz * t / 1e9)));
        }
        return t;
    }

    /** Walks (or stands, with amplitude 0) in front of the phone's accelerometer, 50 samples a second. */
    protected long walk(long t, double seconds, double amplitude) {
        SensorManager sm = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        t = swing((time, z) -> shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(time).setValues(new float[]{0, 0, z}).build()),
                t, seconds, 20000000L, amplitude, 2);
        idle();
        return t;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until background work (loaders, async tasks) has shown its result. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type + " is not shown");
    }

    /** The alert dialog of the dialog fragment shown under the tag. */
    protected static AlertDialog dialog(FragmentActivity activity, String tag) {
        idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) f.getDialog();
    }

    protected static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }
}
