package jp.gr.java_conf.kino.walkroid;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;

import jp.gr.java_conf.kino.walkroid.models.LogDatabase;
import jp.gr.java_conf.kino.walkroid.others.Parameters;
import jp.gr.java_conf.kino.walkroid.permission.PermissionManager;
import jp.gr.java_conf.kino.walkroid.service.StepCounterService;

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

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
