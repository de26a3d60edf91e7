/*
 * Starts the step counter service once the device has finished booting. A broadcast with any other
 * action is only logged. The action is compared with ACTION_BOOT_COMPLETED.
 */
package jp.gr.java_conf.kino.walkroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.gr.java_conf.kino.walkroid.others.MyLog;
import jp.gr.java_conf.kino.walkroid.service.StepCounterService;

public class BootUpReceiver extends BroadcastReceiver {
    private static final String TAG = "BootUpReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        MyLog.d(TAG, "onReceive");

        // If ACTION_BOOT_COMPLETED is received
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            MyLog.d(TAG, "start StepCounterService");
            Intent calIntent = new Intent(context, StepCounterService.class);
            context.startService(calIntent);
        }
    }
}
