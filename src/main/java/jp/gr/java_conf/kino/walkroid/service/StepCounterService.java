/*
 * Runs a long-lived Android service that feeds accelerometer samples into a CountingSteps instance
 * and keeps step and walk-time totals in SharedPreferences so they survive restarts. A three-way
 * state (active, sleep, stop) decides whether the sensor listener is registered, whether the CPU
 * wake lock is held, and whether a foreground notification and a repeating restart alarm exist.
 * Screen on and off broadcasts, a motion-check alarm and a MyTimer sleep timer move the service
 * between active and sleep. onCreate must restore preferences before anything reads the state, and
 * the timers it creates drive periodic saving and the daily roll-over, which writes the previous
 * day's steps and walk time to the Log.Daily provider and resets today's baselines. Bound clients
 * reach the i-prefixed methods through LocalBinder, and the home-screen widget is redrawn whenever
 * the counts or the state change.
 */
package jp.gr.java_conf.kino.walkroid.service;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v7.app.NotificationCompat;
import android.widget.RemoteViews;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import jp.gr.java_conf.kino.walkroid.MainActivity;
import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.models.LogData;
import jp.gr.java_conf.kino.walkroid.others.Constants;
import jp.gr.java_conf.kino.walkroid.others.MyLog;
import jp.gr.java_conf.kino.walkroid.others.MyTimer;
import jp.gr.java_conf.kino.walkroid.others.MyUtils;
import jp.gr.java_conf.kino.walkroid.others.Parameters;
import jp.gr.java_conf.kino.walkroid.providers.Log;
import jp.gr.java_conf.kino.walkroid.receivers.AlarmReceiver;
import jp.gr.java_conf.kino.walkroid.widgets.StepsAppWidgetProvider;

public final class StepCounterService extends Service {

    private static final String TAG = "StepCounterService";
    /**
     * Notification ID passed to startForeground, which requires a non-zero ID.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Step detection engine; it holds the total step count and total walk time, which this service
     * only reads, restores and persists.
     */
    private final CountingSteps countingSteps;
    private final SensorEventListener accelerationListener;
    private final BroadcastReceiver screenOnReceiver;
    private final BroadcastReceiver screenOffReceiver;
    private final BroadcastReceiver checkMotionReceiver;
    private final BroadcastReceiver requestStepCountReceiver;
    private Sensor accelerationSensor;
    private SensorManager sensorManager;
    private IBinder binder;
    /**
     * Current state, one of Constants ACTIVE_STATE, SLEEP_STATE or STOP_STATE as stored by
     * setState; the transitions test it, and updateWidgets uses it to pick the text color.
     */
    private int counterState;
    private PowerManager.WakeLock wakelock;
    /**
     * One MyTimer drives the save, sleep and log listeners added in onCreate; onDestroy stops it.
     */
    private MyTimer timer;
    private MyTimer.TimerInterface sleepTimer;
    /**
     * The prev* fields hold the values last written to or read from SharedPreferences, so
     * savePreferences can write only the keys whose value changed and skip apply when none did.
     */
    private long prevSavedCount;
    private long prevTodaysStartCount;
    private long prevWalkTime;
    private long prevTodaysWalkTimeOffset;
    private int prevLastSavedDate;
    private int prevState;
    /**
     * Set only after all four receivers are registered in onCreate, so onDestroy skips
     * unregistering when onCreate took the no-sensor path.
     */
    private boolean isRegisterReceivers = false;
    /**
     * With power saving on, the accelerometer listener is unregistered while sleeping; with it
     * off, the listener stays registered in sleep state and only the wake lock and the state
     * change.
     */
    private boolean powerSaving = true;
    private boolean delayCounting = true;
    private boolean foregroundService = true;
    /**
     * PendingIntent of the repeating restart alarm, kept so that cancelAlarmToRestartService can
     * cancel that same alarm; it is null while this instance has set no restart alarm.
     */
    private PendingIntent sender = null;

    public StepCounterService() {

        countingSteps = new CountingSteps();

        // Each sensor sample goes straight to CountingSteps together with the sleep timer, so all
        // step detection happens there.
        accelerationListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                long curTime = event.timestamp;//[ns]
                float accX = event.values[0];
                float accY = event.values[1];
                float accZ = event.values[2];
                countingSteps.action(curTime, accX, accY, accZ, sleepTimer);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        // Today's baselines start at zero and are replaced by restorePreferences in onCreate; a
        // lastSavedDate of 0 means no day is recorded yet, which saveTodaysSteps handles as a
        // special case.
        todaysStartCount = 0;
        todaysWalkTimeOffset = 0;
        lastSavedDate = 0;

        // Counter that spaces out the periodic debug log in saveTodaysSteps.
        debug_count = 0;

        /**
         * Start the sleep timer if the screen goes off
         */
        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyLog.d(TAG, "SCREEN OFF");
                // Persists the counts first, then arms the sleep timer with the full PERIOD_SLEEP,
                // so the service falls asleep only after that delay has passed with the screen
                // still off.
                savePreferences();
                // if the screen goes off, the service also gets to sleep.
                sleepTimer.reset(Constants.PERIOD_SLEEP); // for status recovering
                sleepTimer.enable();
            }
        };
        /**
         * Wake up if the screen goes on
         */
        screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyLog.d(TAG, "SCREEN ON");
                // if the screen goes on, the service also wakes up.
                sleepTimer.disable();
                sleepTimer.reset(Constants.PERIOD_SLEEP); // for status recovering
                wakeUp();
                savePreferences();
            }
        };

        /**
         * Wake up from sleep, if there is intent
         */
        checkMotionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // wake up from sleep when there is intent
                if (intent.getAction().equals(Constants.ACTION_CHECK_MOTION)) {
                    MyLog.d(TAG, "StepCounterService.checkMotionReceiver is called");
                    if (getState() == Constants.SLEEP_STATE) {
                        sleepTimer.disable();

                        MyLog.d(TAG, "checkMotionReceiver: wakeUp for checking motion");
                        wakeUp();

                        // Set the timer to detect no motion
                        sleepTimer.reset(Constants.DURATION_CHECK_MOTION);
                        sleepTimer.enable();
                    }
                }
            }
        };

        /* request step count */
        requestStepCountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver is registered without a permission, so any sender of this action
                // can force a widget redraw with the current count.
                if (intent.getAction().equals(Constants.ACTION_REQUEST_STEP_COUNT)) {
                    MyLog.d(TAG, "StepCounterService.requestStepCountReceiver is called");
                    // update widgets
                    updateWidgets();
                }
            }
        };
    }

    @Override
    public void onCreate() {
        // restorePreferences must run first, because the state, the counters and the power-saving
        // flag it loads are read by every later step, including the day roll-over check, which can
        // then log a day change that happened while the service was not running.
        MyLog.d(TAG, "StepCounterService#onCreate is called");

        /* restore preferences */
        restorePreferences();

        /* set the alarm to make sure the service restarts if necessary */
        int state = getState();
        // Only a counter that was running (active or sleeping) gets the restart alarm; a stopped
        // one is not restarted.
        if ((state == Constants.ACTIVE_STATE) || (state == Constants.SLEEP_STATE)) {
            setAlarmToRestartService();
        }

        /* save the step count, ONLY FOR FIRST TIME */
        saveTodaysSteps();

        /* use a sensor manager */
        MyLog.d(TAG, "StepCounterService#onCreate: start to get the sensor manager");
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        MyLog.d(TAG, "StepCounterService#onCreate: got the sensor manager");

        /* get an acceleration sensor */
        accelerationSensor = findAccelerationSensor(sensorManager);
        // Without an accelerometer the service undoes the restart alarm and any foreground state
        // that restorePreferences set, then stops itself; binder stays null, so onBind returns
        // null.
        if (accelerationSensor == null) {
            MyLog.w(TAG, "StepCounterService#onCreate: no acceleration sensor. stop service");
            cancelAlarmToRestartService();
            stopForeground(true);
            stopSelf(); // failed
        } else {
            MyLog.d(TAG, "StepCounterService#onCreate: found acceleration sensor");

            /* create a binder */
            binder = new LocalBinder();

            /* set listener for updating widgets */
            countingSteps.addOnStepCountsChangedListener(new CountingSteps.OnStepCountsChangedListener() {
                @Override
                public void onStepCountsChanged(long stepCounts) {
                    updateWidgets();
                }
            });

            /* set the wakelock */
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off, so samples keep
            // arriving in active state; it is acquired and released only through setWakeLock.
            wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

            /* restore previous state */
            if (state == Constants.SLEEP_STATE) {
                MyLog.d(TAG, "StepCounterService#onCreate: last state is SLEEP");
                if (!powerSaving) registerAccelerationListener();
                setMotionCheck();

            } else if (state == Constants.ACTIVE_STATE) {
                MyLog.d(TAG, "StepCounterService#onCreate: last state is ACTIVE");
                registerAccelerationListener();
                setWakeLock(true);
            } else {
                MyLog.d(TAG, "StepCounterService#onCreate: last state is STOP");
            }
            /* update widgets */
            updateWidgets();

            /* Register broadcast receivers */
            IntentFilter offFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenOffReceiver, offFilter);
            IntentFilter onFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenOnReceiver, onFilter);
            IntentFilter checkMotionFilter = new IntentFilter(Constants.ACTION_CHECK_MOTION);
            registerReceiver(checkMotionReceiver, checkMotionFilter);
            IntentFilter requestStepCountFilter = new IntentFilter(Constants.ACTION_REQUEST_STEP_COUNT);
            registerReceiver(requestStepCountReceiver, requestStepCountFilter);
            isRegisterReceivers = true;

            timer = new MyTimer();
            // Periodic save; because savePreferences writes only changed values, most ticks cause
            // no disk write.
            MyTimer.TimerInterface saveTimer = timer.addMyTimerListener(new Runnable() {
                @Override
                public void run() {
                    MyLog.d(TAG, "save timer listener is called");
                    savePreferences();
                }
            }, true, Constants.PERIOD_SAVING_PREFS); // every 1min
            saveTimer.enable();
            // The sleep timer is created but not enabled here: the screen-off receiver, the motion
            // check and setSleepTimerIfScreenOff arm it, and when it fires the service goes to
            // sleep and the new state is saved.
            sleepTimer = timer.addMyTimerListener(new Runnable() {
                @Override
                public void run() {
                    MyLog.d(TAG, "sleep timer listener is called");
                    goSleep();
                    savePreferences();
                }
            }, false, Constants.PERIOD_SLEEP);
            // Periodic roll-over check; saveTodaysSteps does real work only when the packed date
            // differs from lastSavedDate.
            MyTimer.TimerInterface logTimer = timer.addMyTimerListener(new Runnable() {
                @Override
                public void run() {
                    MyLog.d(TAG, "log timer listener is called");
                    saveTodaysSteps();
                }
            }, true, Constants.PERIOD_LOG); // every 1min
            logTimer.enable();

            /* if screen is off, start sleep timer */
            setSleepTimerIfScreenOff();
        }
    }

    /**
     * Set a repeating alarm to make sure the service restarts
     */
    private void setAlarmToRestartService() {
        // The alarm first fires PERIOD_START_SERVICE seconds from now, then repeats at that
        // interval and wakes the device; ELAPSED_REALTIME_WAKEUP counts time since boot, not wall
        // time. The same intent and request code 0 give the same PendingIntent, so each call, such
        // as the one from goActive, replaces the earlier alarm.
        MyLog.w(TAG, "setAlarmToRestartService");
        Intent intent = new Intent(this, AlarmReceiver.class);
        sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Constants hold seconds and AlarmManager expects milliseconds; for example, 60 s would
        // put the first alarm 60000 ms after the current elapsed time.
        long firstTime = SystemClock.elapsedRealtime() + Constants.PERIOD_START_SERVICE * 1000;
        // execute desired operation every minute
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, Constants.PERIOD_START_SERVICE * 1000, sender);
    }

    /**
     * Cancel the alarm to restart the service
     */
    private void cancelAlarmToRestartService() {
        MyLog.w(TAG, "cancelAlarmToRestartService");
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Only an alarm set through this instance can be cancelled here; when sender is null,
        // nothing is cancelled.
        if (sender != null) {
            am.cancel(sender);
        }
        sender = null;
    }

    /**
     * If state is active but screen is off, start sleep timer
     */
    private void setSleepTimerIfScreenOff() {
        // Only an active counter needs this check: it covers a start with the screen already off,
        // when no screen-off broadcast will come. If isScreenOn is missing or cannot be invoked,
        // the screen is treated as on and no timer is armed.
        if (getState() == Constants.ACTIVE_STATE) {
            /* check screen status */
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            Method myIsScreenOn = null;
            try {
                myIsScreenOn = pm.getClass().getMethod("isScreenOn");

                MyLog.d(TAG, "StepCounterService#checkScreenOff: Found isScreenOn.");

            } catch (NoSuchMethodException nsme) {

                MyLog.d(TAG, "StepCounterService#checkScreenOff: No isScreenOn.");
                return; // finish
            }
            Boolean isScreenOn = null;
            try {
                isScreenOn = (Boolean) myIsScreenOn.invoke(pm);
            } catch (InvocationTargetException ite) {
                /* Should not happen. */
                MyLog.w(TAG, "StepCounterService#checkScreenOff: Unable to invoke method" + ite);
            } catch (IllegalAccessException iae) {
                /* Should not happen. */
                MyLog.w(TAG, "StepCounterService#checkScreenOff: Unable to invoke method" + iae);
            }

            /* If the screen is off, then go to sleep */
            if ((isScreenOn != null) && !isScreenOn) {
                MyLog.d(TAG, "StepCounterService#checkScreenOff: Screen is OFF, set sleep timer");
                sleepTimer.reset(Constants.PERIOD_SLEEP); // for status recovering
                sleepTimer.enable();
            } else {
                MyLog.d(TAG, "StepCounterService#checkScreenOff: Screen is ON.");
            }
        }
    }

    /**
     * Redraws every StepsAppWidgetProvider instance with today's count and distance; it returns
     * early without building views when no widget is placed or AppWidgetManager throws.
     */
    private void updateWidgets() {
        /* update step count */
        int stepCounts = (int) iGetTodaysCount();
        MyLog.d(TAG, "updateWidgets. step count: " + stepCounts);
        ComponentName cn = new ComponentName(this, StepsAppWidgetProvider.class);
        AppWidgetManager awm;
        try {
            awm = AppWidgetManager.getInstance(this);
            int[] ids = awm.getAppWidgetIds(cn);
            if (ids.length <= 0) { //no widget is active
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        RemoteViews caView = new RemoteViews(getPackageName(), R.layout.widget_layout);

        /* change text color */
        int n = getState();
        int color;
        // Only active state uses widget_text_walk; sleep and stop both use widget_text_stop.
        if (n == Constants.ACTIVE_STATE)
            color = getResources().getColor(R.color.widget_text_walk);
        else
            color = getResources().getColor(R.color.widget_text_stop);
        caView.setTextColor(R.id.widget_steps_view, color);
        caView.setTextColor(R.id.widget_steps_unit_view, color);
        caView.setTextColor(R.id.widget_dist_view, color);
        caView.setTextColor(R.id.widget_dist_unit_view, color);

        /* calculate a distance */
        float step_dist = Parameters.getInstance(this).getStepDistByKMorMile();
        // Distance is today's steps times the per-step distance, in the unit from getDistUnit,
        // shown with two decimals; for example, 1234 steps at 0.0007 per step give 0.8638,
        // displayed as 0.86.
        float dist = stepCounts * step_dist;
        String stepStr = String.format("%d", stepCounts);
        String distStr = String.format("%.2f", dist);
        String my_dist_unit = Parameters.getInstance(this).getDistUnit();

        caView.setTextViewText(R.id.widget_steps_view, stepStr);
        caView.setTextViewText(R.id.widget_dist_view, distStr);
        caView.setTextViewText(R.id.widget_dist_unit_view, my_dist_unit);

        /* set action to open main activity when the widget is clicked */
        Intent intent = new Intent(this, MainActivity.class);
        // With request code 0 and an unchanged intent, each redraw reuses the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        caView.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

        /* push */
        AppWidgetManager.getInstance(this).updateAppWidget(cn, caView);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after it is killed and call this
        // again with a null intent, by which time onCreate has restored everything. Each start,
        // whatever its source, runs the day roll-over check and a save.
        MyLog.w(TAG, "StepCounterService.onStartCommand is called, startId=" + startId);
        if (intent == null) {
            MyLog.w(TAG, "StepCounterService.onStartCommand:Intent is null. So service must have killed and recreated.");
            /* recreation is already done in onCreate() so nothing to do here */
        }
        /* save the step count */
        saveTodaysSteps();
        savePreferences();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Timers stop first, so no save, sleep or log callback runs during teardown.
        // savePreferences runs before goStop, so the persisted state is still the pre-stop state
        // and a recreated service restores it, while goStop still cancels the restart alarm,
        // removes the notification and unregisters the sensor.
        MyLog.d(TAG, "StepCounterService.onDestroy is called");

        /* stop timer */
        if (timer != null) timer.stop();

        /* save preferences */
        savePreferences();

        /* Unregister broadcast receivers */
        if (isRegisterReceivers) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, hence the flag check above.
            unregisterReceiver(screenOffReceiver);
            unregisterReceiver(screenOnReceiver);
            unregisterReceiver(checkMotionReceiver);
            unregisterReceiver(requestStepCountReceiver);
        }

        /* stop service */
        goStop();
    }

    /**
     * Restore preferences
     */
    private void restorePreferences() {
        // Each restored value is also copied into its prev* field, so the next savePreferences
        // does not rewrite values that were just read; missing keys default to zero, and the state
        // defaults to Constants.DEF_STATE.
        Parameters params = Parameters.getInstance(this);

        /* set power saving and delay counting */
        powerSaving = params.isPowerSaving();
        delayCounting = params.isDelayCounting();
        countingSteps.setDelayCounting(delayCounting);

        /* restore step count */
        long cnt = getSharedPreferences(Constants.PERSISTENT_DATA, MODE_PRIVATE).getLong(Constants.PERSISTENT_TOTAL_STEP_COUNT, 0);
        setTotalStepCount(cnt);
        prevSavedCount = cnt;
        cnt = getSharedPreferences(Constants.PERSISTENT_DATA, MODE_PRIVATE).getLong(Constants.PERSISTENT_TODAYS_START_COUNT, 0);
        setTodaysStartCount(cnt);
        prevTodaysStartCount = cnt;
        cnt = getSharedPreferences(Constants.PERSISTENT_DATA, MODE_PRIVATE).getLong(Constants.PERSISTENT_TOTAL_WALK_TIME, 0);
        setTotalWalkTime(cnt);
        prevWalkTime = cnt;
        cnt = getSharedPreferences(Constants.PERSISTENT_DATA, MODE_PRIVATE).getLong(Constants.PERSISTENT_TODAYS_WALK_TIME_OFFSET, 0);
        setTodaysWalkTimeOffset(cnt);
        prevTodaysWalkTimeOffset = cnt;
        cnt = getSharedPreferences(Constants.PERSISTENT_DATA, MODE_PRIVATE).getInt(Constants.PERSISTENT_LAST_SAVED_DATE, 0);
        setLastSavedDate((int) cnt);
        prevLastSavedDate = (int) cnt;

        /* restore state */
        prevState = getSharedPreferences(Constants.PERSISTENT_DATA, MODE_PRIVATE).getInt(Constants.PERSISTENT_STATE, Constants.DEF_STATE);

        setState(prevState);

        /* restore foreground service */
        foregroundService = params.isForegroundService();
        // This needs the state set just above: when the counter is stopped or the setting is off,
        // the service stays in the background.
        setForegroundService();
    }

    /**
     * Save preferences if necessary
     */
    private void savePreferences() {
        // Reads the six values from CountingSteps and the service fields, compares each with its
        // prev* copy, and puts only the differing ones into a single editor; apply writes
        // asynchronously and runs only if at least one key changed. For example, if only the total
        // step count changed since the last save, exactly one putLong is applied.
        long currentSavedCount = getTotalStepCount();
        long currentTodaysStartCount = getTodaysStartCount();
        long currentWalkTime = getTotalWalkTime();
        long currentTodaysWalkTimeOffset = getTodaysWalkTimeOffset();
        int currentLastSavedDate = getLastSavedDate();
        int currentState = getState();
        boolean updated = false;

        MyLog.d(TAG, "savePreferences");

        SharedPreferences.Editor editor = getSharedPreferences(Constants.PERSISTENT_DATA, MODE_PRIVATE).edit();

        if (currentSavedCount != prevSavedCount) {
            editor.putLong(Constants.PERSISTENT_TOTAL_STEP_COUNT, currentSavedCount);
            prevSavedCount = currentSavedCount;
            updated = true;
        }

        if (currentTodaysStartCount != prevTodaysStartCount) {
            editor.putLong(Constants.PERSISTENT_TODAYS_START_COUNT, currentTodaysStartCount);
            prevTodaysStartCount = currentTodaysStartCount;
            updated = true;
        }

        if (currentWalkTime != prevWalkTime) {
            editor.putLong(Constants.PERSISTENT_TOTAL_WALK_TIME, currentWalkTime);
            prevWalkTime = currentWalkTime;
            updated = true;
        }

        if (currentTodaysWalkTimeOffset != prevTodaysWalkTimeOffset) {
            editor.putLong(Constants.PERSISTENT_TODAYS_WALK_TIME_OFFSET, currentTodaysWalkTimeOffset);
            prevTodaysWalkTimeOffset = currentTodaysWalkTimeOffset;
            updated = true;
        }

        if (currentLastSavedDate != prevLastSavedDate) {
            editor.putInt(Constants.PERSISTENT_LAST_SAVED_DATE, currentLastSavedDate);
            prevLastSavedDate = currentLastSavedDate;
            updated = true;
        }

        if (currentState != prevState) {
            editor.putInt(Constants.PERSISTENT_STATE, currentState);
            prevState = currentState;
            updated = true;
        }

        if (updated) editor.apply();
    }

    @Override
    public IBinder onBind(Intent intent) {
        MyLog.d(TAG, "StepCounterService.onBind is called");
        // binder is null when onCreate found no accelerometer, so a bind then gets no interface.
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        MyLog.d(TAG, "StepCounterService.onRebind is called");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        MyLog.d(TAG, "StepCounterService.onUnbind is called");
        // Counts are persisted when a client unbinds.
        savePreferences();
        return false;//onRebind is NOT called
    }

    /**
     * Set service state to active/sleep/stop state
     *
     * @param s : If s is 0, go to active state. If s is 1, then go to sleep state.
     *          : If s is 2, then go to stop state.
     */
    private void setState(int s) {
        // Only the log uses a readable name; any value that is neither active nor sleep is logged
        // as Stop but stored unchanged.
        String str;
        if (s == Constants.ACTIVE_STATE)
            str = "Active";
        else if (s == Constants.SLEEP_STATE)
            str = "Sleep";
        else
            str = "Stop";

        MyLog.d(TAG, "StepCounterService.setState to " + str);
        counterState = s;
    }

    /**
     * Returns the current state.
     */
    private int getState() {
        return counterState;
    }

    /**
     * Acquires or releases the CPU wake lock.
     */
    private void setWakeLock(boolean b) {
        // PowerManager wake locks are reference-counted by default, so each acquire needs one
        // matching release; the transitions keep that pairing by acquiring only on entering active
        // and releasing only on leaving it. A null lock, left when onCreate found no sensor, makes
        // both branches do nothing.
        if (b) {
            MyLog.d(TAG, "StepCounterService.setWakeLock: on");
            if (wakelock != null) wakelock.acquire(); // lock CPU
        } else {
            MyLog.d(TAG, "StepCounterService.setWakeLock: off");
            if (wakelock != null) wakelock.release(); // unlock CPU
        }
    }

    /**
     * The acceleration listener is registered.
     */
    private void registerAccelerationListener() {
        MyLog.d(TAG, "StepCounterService.registerAccelerationListener is called");
        // SENSOR_DELAY_GAME requests a faster rate than the normal and UI delays; a false return
        // from registerListener is only logged.
        if ((sensorManager != null) && (
                sensorManager.registerListener(accelerationListener, accelerationSensor, SensorManager.SENSOR_DELAY_GAME) == false))
            MyLog.d(TAG, "StepCounterService.registerAccelerationListener: Could NOT register the acceleration listener.");
    }

    /**
     * The listener is unregistered.
     */
    private void unregisterAccelerationListener() {
        MyLog.d(TAG, "StepCounterService.unregisterAccelerationListener is called");
        // Removes the listener from every sensor it is registered with.
        if (sensorManager != null) sensorManager.unregisterListener(accelerationListener);
    }

    /**
     * Wakeup from sleep state
     */
    private void wakeUp() {
        // Only sleep changes here. With power saving, goSleep unregistered the sensor, so it is
        // registered again; without it, the listener is still registered. The wake lock is taken
        // before the state becomes active.
        if (getState() == Constants.SLEEP_STATE) {
            MyLog.d(TAG, "StepCounterService.wakeUp: the service is going to wakeup.");
            if (powerSaving) registerAccelerationListener();
            setWakeLock(true);
            setState(Constants.ACTIVE_STATE);
            updateWidgets();
        }
    }

    /**
     * Go to sleep state
     */
    private void goSleep() {
        // Only active changes here; the motion-check alarm is scheduled so the sleeping service is
        // woken again later, and the wake lock is released after the state is already sleep.
        if (getState() == Constants.ACTIVE_STATE) {
            MyLog.d(TAG, "StepCounterService.goSleep: the service is going to sleep.");
            if (powerSaving) unregisterAccelerationListener();
            setMotionCheck();
            setState(Constants.SLEEP_STATE);
            setWakeLock(false);
            updateWidgets();
        }
    }

    /**
     * Go to active state
     */
    private void goActive() {
        // Works from sleep or stop. Unlike wakeUp, it registers the sensor whatever the
        // power-saving setting is, and it also restores the foreground notification and the
        // restart alarm that goStop removed.
        if (getState() != Constants.ACTIVE_STATE) {
            setWakeLock(true);
            MyLog.d(TAG, "StepCounterService.goActive: the service is going to active. cur state = " + getState());
            registerAccelerationListener();
            setState(Constants.ACTIVE_STATE);
            updateWidgets();
            setForegroundService();
            setAlarmToRestartService();
        }
    }

    /**
     * Go to stop state
     */
    private void goStop() {
        // Leaves active or sleep state; in stop state nothing changes. The wake lock is held only
        // in active state, so only there is it released.
        if (getState() != Constants.STOP_STATE) {
            MyLog.d(TAG, "StepCounterService.goStop: the service is going to stop.");
            unregisterAccelerationListener();
            if (getState() == Constants.ACTIVE_STATE) setWakeLock(false);
            setState(Constants.STOP_STATE);
            updateWidgets();
            setForegroundService();
            cancelAlarmToRestartService();
        }
    }

    /**
     * Set an alarm manager for checking motion
     */
    private void setMotionCheck() {
        // Set an alarm manager for checking motion
        Intent intent = new Intent(Constants.ACTION_CHECK_MOTION);
        // A local PendingIntent, separate from the sender field, so the restart alarm is left
        // untouched.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // PERIOD_CHECK_MOTION is 59 s. Together with the one-second sleep timer set in
        // checkMotionReceiver, a sleeping service is woken, checked and sent back to sleep by
        // goSleep, which schedules the next check, about once a minute. The same action and
        // request code give the same PendingIntent, so a new call replaces a pending check instead
        // of adding one.
        long time = System.currentTimeMillis() + Constants.PERIOD_CHECK_MOTION * 1000;
        am.set(AlarmManager.RTC_WAKEUP, time, sender);
        MyLog.d(TAG, "StepCounterService.setMotionCheck: Set AlarmManager for checking motion at " + time);
    }

    /**
     * Returns the accelerometer if available.
     */
    private Sensor findAccelerationSensor(SensorManager sm) {
        // Returns the first TYPE_ACCELEROMETER sensor in the full list, or null when the device
        // has none, which sends onCreate down its stop path.
        Sensor acc = null;
        // Find acceleration sensor
        List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_ALL);
        for (Sensor s : sensors) {
            if (s.getType() == Sensor.TYPE_ACCELEROMETER) {
                acc = s;
                break;
            }
        }
        return acc;
    }

    //-------------------------------------------------------------
    // External interface
    //-------------------------------------------------------------

    /**
     * The binder for binding the service to the activity
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the running service itself, so a client in the same process calls its i-prefixed
         * methods directly.
         */
        public StepCounterService getService() {
            return StepCounterService.this;
        }
    }

    //===========================================================================
    // Step Counting Operation

    /**
     * Returns the step count
     */
    private long getTotalStepCount() {
        return countingSteps.getTotalStepCount();
    }

    /**
     * Sets a step count
     */
    private void setTotalStepCount(long c) {
        countingSteps.setTotalStepCount(c);
    }

    /**
     * Total step count at the start of the current day; today's count is the total minus this
     * value.
     */
    private long todaysStartCount;

    /**
     * Sets todays start count
     */
    private void setTodaysStartCount(long c) {
        // The widgets are redrawn because today's count depends on this baseline.
        todaysStartCount = c;
        /* update widgets */
        updateWidgets();
    }

    /**
     * Gets todays start count
     */
    private long getTodaysStartCount() {
        return todaysStartCount;
    }

    /**
     * Gets total walk time
     */
    private long getTotalWalkTime() {
        return countingSteps.getTotalWalkTime();
    }

    /**
     * Sets total walk time
     */
    private void setTotalWalkTime(long t) {
        countingSteps.setTotalWalkTime(t);
    }

    /**
     * Sets todays walk time offset
     */
    private void setTodaysWalkTimeOffset(long t) {
        todaysWalkTimeOffset = t;
    }

    /**
     * Gets todays walk time offset
     */
    private long getTodaysWalkTimeOffset() {
        return todaysWalkTimeOffset;
    }

    /**
     * Returns the step count
     */
    public long iGetTotalStepCount() {
        return getTotalStepCount();
    }

    /**
     * Total walk time at the start of the current day, subtracted from the total to give today's
     * walk time.
     */
    private long todaysWalkTimeOffset;

    /**
     * Returns todays step count
     */
    public long iGetTodaysCount() {
        // For example, a total of 12500 and a start of 10000 give 2500 steps today.
        return getTotalStepCount() - getTodaysStartCount();
    }

    /**
     * Returns the current state.
     */
    public int iGetState() {
        // This getter has side effects: while the state is sleep and the keyguard is not shown,
        // the app counts as in use, so the service disables the sleep timer, wakes up and saves
        // the new state before returning it.
        if (getState() == Constants.SLEEP_STATE) {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (!km.inKeyguardRestrictedInputMode()) {
                MyLog.d(TAG, "StepCounterService#iGetState: keyguard screen is NOT showing.");
                MyLog.d(TAG, "StepCounterService#iGetState: state is sleep while app is running. change it to active");

				/* the app is in use, so the service wakes up. */
                sleepTimer.disable();
                sleepTimer.reset(Constants.PERIOD_SLEEP); // for status recovering
                wakeUp();
                savePreferences();
            } else {
                MyLog.d(TAG, "StepCounterService#iGetState: keyguard screen is showing.");
            }
        }
        return getState();
    }

    /**
     * Turn off the step counter.
     */
    public void iTurnOff() {
        // iTurnOff and iTurnOn each save right after their transition, so the new state is
        // persisted at once rather than at the next save tick.
        MyLog.d(TAG, "StepCounterService.iTurnOff is called");
        goStop();
        savePreferences();
    }

    /**
     * Turn on the step counter.
     */
    public void iTurnOn() {
        MyLog.d(TAG, "StepCounterService.iTurnOn is called");
        goActive();
        savePreferences();
    }

    /**
     * Manual data saving
     */
    public void iSaveStepCount() {
        savePreferences();
    }

    /**
     * Add a listener called when step counts changed
     */
    public void iAddOnStepCountsChangedListener(CountingSteps.OnStepCountsChangedListener l) {
        countingSteps.addOnStepCountsChangedListener(l);
    }

    /**
     * Remove a listener called when step counts changed
     */
    public void iRemoveOnStepCountsChangedListener(CountingSteps.OnStepCountsChangedListener l) {
        countingSteps.removeOnStepCountsChangedListener(l);
    }

    public void iAddOnAccDataChangedListener(CountingSteps.OnAccDataChangedListener l) {
        countingSteps.addOnAccDataChangedListener(l);
    }

    public void iRemoveOnAccDataChangedListener(CountingSteps.OnAccDataChangedListener l) {
        countingSteps.removeOnAccDataChangedListener(l);
    }

    /**
     * Set PowerSaving
     */
    public void iSetPowerSaving(boolean b) {
        // Only a sleeping service needs its registration changed now, because in active state the
        // listener must stay registered and in stop state none is registered; passing the current
        // value does nothing.
        MyLog.d(TAG, "StepCounterService#iSetPowerSaving: PowerSaving: " + powerSaving + " -> " + b);
        if (powerSaving != b) {
            powerSaving = b;
            if (getState() == Constants.SLEEP_STATE) {
                if (powerSaving) {
                    MyLog.d(TAG, "StepCounterService#iSetPowerSaving: Now sleeping and do PowerSaving, unreg acc");
                    unregisterAccelerationListener();
                } else {
                    MyLog.d(TAG, "StepCounterService#iSetPowerSaving: Now sleeping and quit PowerSaving, reg acc");
                    registerAccelerationListener();
                }
            }
        }
    }

    /**
     * Set DelayCounting
     */
    public void iSetDelayCounting(boolean b) {
        // The flag is stored both here and in CountingSteps.
        MyLog.d(TAG, "StepCounterService#iSetDelayCounting: DelayCounting: " + b);
        delayCounting = b;
        countingSteps.setDelayCounting(delayCounting);
    }

    /**
     * Set Foreground Service
     */
    public void iSetForegroundService(boolean b) {
        MyLog.d(TAG, "StepCounterService#iSetForegroundService: Foreground Service: " + b);
        // Takes effect at once: the notification appears or disappears according to this flag and
        // the current state.
        foregroundService = b;
        setForegroundService();
    }

    private void setForegroundService() {
        int state = getState();
        // Calling startForeground again with the same ID updates the existing notification, so
        // each state transition can call this without creating a second one.
        if (foregroundService && (state != Constants.STOP_STATE)) {
            /* Set foreground service. */
            Intent i = new Intent(this, MainActivity.class);
            // FLAG_UPDATE_CURRENT keeps a single PendingIntent for MainActivity and refreshes it
            // on each call.
            PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder b = new NotificationCompat.Builder(this);
            Notification n = b.setContentIntent(pi)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_statusbar)
                    .setColor(getResources().getColor(R.color.notification_panel))
                    .build();
            startForeground(NOTIFICATION_ID, n);
        } else
            stopForeground(true);
    }


    /**
     * Returns the step filter type
     */
    public int iGetFilterType() {
        return countingSteps.getFilterType();
    }

    /**
     * Returns the step period
     */
    public long iGetStepPeriod() {
        return countingSteps.getStepPeriod();
    }

    /**
     * Returns the average step period
     */
    public long iGetAvgStepPeriod() {
        return countingSteps.getAvgStepPeriod();
    }

    /**
     * Returns the sampling period
     */
    public long iGetSamplingPeriod() {
        return countingSteps.getSamplingPeriod();
    }

    /**
     * Set the sampling period
     */
    public void iSetSamplingPeriod(long t) {
        countingSteps.setSamplingPeriod(t);
    }

    /**
     * Update App Widget if necessary
     */
    public void iUpdateWidget() {
        MyLog.d(TAG, "iUpdateWidget");
        updateWidgets();
    }

    /**
     * Returns the total walk time
     */
    public long iGetTotalWalkTime() {
        return getTotalWalkTime();
    }

    /**
     * Returns todays walk time
     */
    public long iGetTodaysWalkTime() {
        // For example, with the nanosecond unit, a total of 5.0e12 ns and an offset of 3.2e12 ns
        // give 1.8e12 ns, which saveTodaysSteps turns into 1800 s.
        return getTotalWalkTime() - getTodaysWalkTimeOffset();
    }    //[nsec]

    //===========================================================================
    // Todays Steps

    private int lastSavedDate;

    /**
     * Returns the last date when steps were saved
     */
    private int getLastSavedDate() {
        // Packed date as built in saveTodaysSteps; zero means no day is recorded yet.
        return lastSavedDate;
    }

    /**
     * Set the last date when steps were saved
     */
    private void setLastSavedDate(int d) {
        MyLog.d(TAG, "StepCounterService.setLastSavedDate: " + d);
        lastSavedDate = d;
    }

    private int debug_count;

    /**
     * Save todays steps
     */
    private void saveTodaysSteps() {
        MyLog.d(TAG, "StepCounterService.saveTodaysSteps is called");
        Calendar cal = Calendar.getInstance();
        // Packs the date into one int as YEAR*100000 + MONTH*1000 + DAY_OF_MONTH*10 + DAY_OF_WEEK,
        // where Calendar.MONTH counts from 0 and DAY_OF_WEEK runs from 1 to 7; for example, year
        // Y, MONTH 2, day 15 and weekday 6 give Y*100000 + 2156.
        int cur_date = cal.get(Calendar.YEAR) * 100000 + cal.get(Calendar.MONTH) * 1000 + cal.get(Calendar.DAY_OF_MONTH) * 10 + cal.get(Calendar.DAY_OF_WEEK);
        // The first call with no recorded day only records today, so no empty day is logged.
        if (getLastSavedDate() == 0) setLastSavedDate(cur_date);
        // Any difference counts as a new day, including a clock set backwards; the counts
        // accumulated since the last baseline are then logged under the previous date.
        if (getLastSavedDate() != cur_date) {
            MyLog.d(TAG, "StepCounterService.saveTodaysSteps: todays steps is going to be saved. Last saved date = " + getLastSavedDate() + ", cur date = " + cur_date);
            int tmp = getLastSavedDate();
            // Decoding the example Y*100000 + 2156: tmp becomes 2156, the month is 2 + 1 = 3, tmp
            // becomes 156 and the date is 15; the weekday digit is dropped because addTodaysData
            // fills DOW from LogData.
            int prev_year = tmp / 100000;
            tmp = tmp % 100000;
            int prev_month = tmp / 1000 + 1;
            tmp = tmp % 1000;
            int prev_date = tmp / 10;
            // lastSavedDate moves to today before logging, so the next call on the same day finds
            // no change.
            setLastSavedDate(cur_date);
            // Both values are read before the baselines are reset below; the walk time is
            // converted from nanoseconds to whole seconds, dropping any remainder.
            int todays_steps = (int) iGetTodaysCount();
            int todays_walk_time = (int) (iGetTodaysWalkTime() / 1000000000L);
            addTodaysData(prev_year, prev_month, prev_date, todays_steps, todays_walk_time);

            /* database backup */
            MyUtils.backup(this);

            /* start counting for new day */
            MyLog.d(TAG, "Old today's total count = " + getTodaysStartCount());
            // The new baselines are the current totals, so today's count and walk time start again
            // from zero.
            setTodaysStartCount(getTotalStepCount());
            MyLog.d(TAG, "New today's total count = " + getTodaysStartCount());
            setTodaysWalkTimeOffset(getTotalWalkTime());

            /* save persistent data if updated */
            savePreferences();
        }
        // debug_count is tested before it is incremented, so after the first log a new one appears
        // on every 61st call.
        if (60 < debug_count) { // 60 -> once every hour
            MyLog.d(TAG, "StepCounterService.saveTodaysSteps is called. total = " + getTotalStepCount() + ", today's start = " + getTodaysStartCount() + ", prev date = " + getLastSavedDate() + ", cur date = " + cur_date);
            debug_count = 0;
        }
        debug_count++;
    }

    /** Add 1day steps to Data base */
    private void addTodaysData(int y, int m, int d, int steps, int walktime) {
        // The LogData is built only to supply dow() for the DOW column; its ID of -1 is not
        // stored.
        LogData new_log = new LogData(-1, // ID is unknown
                y, m, d,
                steps, walktime);
        ContentValues values = new ContentValues();
        values.put(Log.Daily.YEAR, y);
        values.put(Log.Daily.MONTH, m);
        values.put(Log.Daily.DATE, d);
        values.put(Log.Daily.DOW, Integer.valueOf(new_log.dow()));
        values.put(Log.Daily.STEPS, steps);
        values.put(Log.Daily.WALK_TIME, walktime);
        // Inserts one row for each logged day through the Log.Daily content provider; the returned
        // URI is only logged.
        Uri uri = getContentResolver().insert(Log.Daily.CONTENT_URI, values);
        MyLog.d(TAG, "addTodaysData. uri:" + uri);
    }
}
