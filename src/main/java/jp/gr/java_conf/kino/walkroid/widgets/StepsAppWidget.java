/*
 * App widget provider that starts StepCounterService on each widget update, tagging the start
 * intent with a "launcher" extra naming this widget.
 */
package jp.gr.java_conf.kino.walkroid.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import jp.gr.java_conf.kino.walkroid.service.StepCounterService;

public final class StepsAppWidget extends AppWidgetProvider {

    /**
     * No views are sent to appWidgetManager here, and a null context skips the update entirely.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // StepCounterServiceを起動する
        if (context != null) {
            Intent intent = new Intent(context, StepCounterService.class);
            // Any exception from starting the service is caught and dropped, so a failed start
            // ends the update silently.
            try {
                intent.putExtra("launcher", "StepsAppWidget");
                context.startService(intent);
            } catch (Exception ignored) {
            }
        }
    }
}
