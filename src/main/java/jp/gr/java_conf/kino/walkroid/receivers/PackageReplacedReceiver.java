/*
 * Restarts the step counter service when a package-replaced broadcast names this app's own
 * package, so counting resumes after the app is updated.
 */
package jp.gr.java_conf.kino.walkroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.gr.java_conf.kino.walkroid.others.MyLog;
import jp.gr.java_conf.kino.walkroid.service.StepCounterService;

public class PackageReplacedReceiver extends BroadcastReceiver {
    private static final String TAG = "PackageReplacedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        MyLog.d(TAG, "onReceive");

        // If the updated app is this package
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)
                && intent.getDataString().equals("package:jp.gr.java_conf.kino.walkroid")) {
            // Matching requires the exact data string "package:" followed by this app's package
            // name.
            MyLog.d(TAG, "ACTION_PACKAGE_REPLACED");
            Intent homeIntent = new Intent(context, StepCounterService.class);
            context.startService(homeIntent);
        }
    }
}
