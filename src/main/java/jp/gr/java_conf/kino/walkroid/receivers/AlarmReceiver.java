/*
 * On each broadcast it receives, starts the step counter service and then holds a partial wake
 * lock for a set time, so the CPU stays on while the service starts.
 */
package jp.gr.java_conf.kino.walkroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import jp.gr.java_conf.kino.walkroid.others.Constants;
import jp.gr.java_conf.kino.walkroid.others.MyLog;
import jp.gr.java_conf.kino.walkroid.service.StepCounterService;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // EXTRA_ALARM_COUNT is read only for this log line, and 0 is shown when the extra is
        // absent.
        MyLog.d(TAG, "onReceive. EXTRA_ALARM_COUNT:" +
                                intent.getIntExtra(Intent.EXTRA_ALARM_COUNT, 0));

        Intent stepCounterIntent = new Intent(context, StepCounterService.class);
        // startService runs the Service firstly OnCreate, then OnStartCommand.
        context.startService(stepCounterIntent);

        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // keep the CPU on for a short while so that the service can start.
        PowerManager.WakeLock wakeLock =
                powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // The lock is released by this timeout. The constant is taken as seconds and multiplied by
        // 1000, because acquire takes milliseconds.
        wakeLock.acquire(Constants.PERIOD_START_SERVICE_WAKELOCK * 1000);
    }
}
