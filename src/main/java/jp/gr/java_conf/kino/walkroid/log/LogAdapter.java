/*
 * Fills list rows from a cursor over daily log records. newView inflates a row and caches its four
 * TextViews in a ViewHolder tag, and bindView reads month, date, steps and walk time from the
 * cursor's current row into those views. Distance is not read from the cursor but computed as
 * steps times the per-step distance held in Parameters.
 */
package jp.gr.java_conf.kino.walkroid.log;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.others.MyUtils;
import jp.gr.java_conf.kino.walkroid.others.Parameters;
import jp.gr.java_conf.kino.walkroid.providers.Log;

class LogAdapter extends CursorAdapter {
    private LayoutInflater inflater;

    public LogAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent; the ViewHolder tag lets bindView fill recycled rows without
        // repeated findViewById lookups.
        View view = inflater.inflate(R.layout.log_item, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.date = (TextView) view.findViewById(R.id.log_date);
        viewHolder.steps = (TextView) view.findViewById(R.id.log_steps);
        viewHolder.dist = (TextView) view.findViewById(R.id.log_dist);
        viewHolder.walkTime = (TextView) view.findViewById(R.id.log_walk_time);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        int month = cursor.getInt(cursor.getColumnIndex(Log.Daily.MONTH));
        int dayOfMonth = cursor.getInt(cursor.getColumnIndex(Log.Daily.DATE));
        // Month and day are passed as format arguments to the log_date_format string resource.
        String date = context.getString(R.string.log_date_format, month, dayOfMonth);
        viewHolder.date.setText(date);

        int steps = cursor.getInt(cursor.getColumnIndex(Log.Daily.STEPS));
        viewHolder.steps.setText(String.format("%,d", steps));

        Parameters prm = Parameters.getInstance(context);
        float stepDist = prm.getStepDistByKMorMile();
        // e.g. a per-step distance of 0.0007 with 10000 steps gives 7, shown as 7.00 by the
        // two-decimal format below.
        float dist = stepDist * steps;
        String distStr = String.format("%,.2f", dist);
        viewHolder.dist.setText(distStr);

        int walkTime = cursor.getInt(cursor.getColumnIndex(Log.Daily.WALK_TIME));
        String walkTimeStr;
        // A negative walk time shows the no_data string instead of a formatted duration.
        if (walkTime >= 0) {
            walkTimeStr = MyUtils.formatSecToHM(walkTime);
        } else {
            walkTimeStr = context.getString(R.string.no_data);
        }
        viewHolder.walkTime.setText(walkTimeStr);
    }

    private static class ViewHolder {
        TextView date, steps, dist, walkTime;
    }
}
