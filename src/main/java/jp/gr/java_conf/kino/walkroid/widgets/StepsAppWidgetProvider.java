/*
 * Widget provider whose updates start the step counter service, log the widget ids and broadcast a
 * step count request instead of drawing views here.
 */
package jp.gr.java_conf.kino.walkroid.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import jp.gr.java_conf.kino.walkroid.others.Constants;
import jp.gr.java_conf.kino.walkroid.others.MyLog;
import jp.gr.java_conf.kino.walkroid.service.StepCounterService;

public class StepsAppWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "StepsAppWidgetProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An empty id array still starts the service and sends the broadcast; only the logging
        // loop is skipped.
        int num = appWidgetIds.length;
        MyLog.d(TAG, "onUpdate. num ids = " + num);

        MyLog.d(TAG, "onUpdate. start StepCounterService");
        // Started on every update, before the request below is broadcast.
        context.startService(new Intent(context, StepCounterService.class));

        // Only logs the ids; no widget views are updated here.
        for (int i = 0; i < num; i++) {
            int appWidgetId = appWidgetIds[i];
            MyLog.d(TAG, "StepsWidget.onUpdate: appWidgetId = " + appWidgetId);
        }

        // Ask the service to broadcast the current step count so widgets refresh
        Intent intent = new Intent(Constants.ACTION_REQUEST_STEP_COUNT);
        context.sendBroadcast(intent);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
