/*
 * Edits one daily walking-log row in a dialog. onCreate copies the row's id, date, steps and walk
 * time from the fragment arguments into both a current set of fields and a prev snapshot.
 * onCreateDialog inflates the form and fills it, and the date and time pickers then overwrite the
 * current fields as the user picks. Pressing confirm parses the typed steps and calls updateLog,
 * which sends only the columns that differ from the snapshot to that row in the content provider.
 * Months are held 1-based in the fields and shifted to the 0-based form the calendar and picker
 * classes use, and walk time is kept in seconds.
 */
package jp.gr.java_conf.kino.walkroid.log;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;

import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.others.MyLog;
import jp.gr.java_conf.kino.walkroid.others.MyUtils;
import jp.gr.java_conf.kino.walkroid.providers.Log;

public class EditLogItemDialog extends DialogFragment {
    static final String KEY_ID = "id";
    static final String KEY_YEAR = "year";
    static final String KEY_MONTH = "month";
    static final String KEY_DATE = "date";
    static final String KEY_STEPS = "steps";
    static final String KEY_WALKTIME = "walk_time";
    private static final String TAG = "EditLogItemDialog";
    /**
     * -1 means no row; updateLog writes only when id is positive, so a missing id argument makes
     * confirm a no-op.
     */
    private long id = -1;
    /**
     * Snapshot of the argument values that updateLog compares against to build a partial update;
     * both sets stay 0 when the fragment has no arguments and are -1 for any missing key.
     */
    private int prevYear, prevMonth, prevDate, prevSteps, prevWalkTime;
    /**
     * Current edited values; month is 1-based, walkTime is in seconds, and a negative walkTime
     * opens the picker at 0:00.
     */
    private int year, month, date, steps, walkTime;
    private Button dateView;
    private EditText stepsView;
    private Button walkTimeView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            id = args.getLong(KEY_ID, -1);
            year = prevYear = args.getInt(KEY_YEAR, -1);
            month = prevMonth = args.getInt(KEY_MONTH, -1);
            date = prevDate = args.getInt(KEY_DATE, -1);
            steps = prevSteps = args.getInt(KEY_STEPS, -1);
            walkTime = prevWalkTime = args.getInt(KEY_WALKTIME, -1);
        }

        MyLog.d(TAG, "onCreate. id=" + id);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // title
        builder.setTitle(R.string.log_edit_item_dialog_title);

        // view
        View view = getActivity().getLayoutInflater().inflate(R.layout.edit_log_item_dialog, null);
        builder.setView(view);
        setupView(view);

        // confirm button
        builder.setPositiveButton(R.string.confirm_set,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // NumberFormat follows the default locale, so grouped input such as 1,234
                        // is accepted and a fractional value is truncated by intValue; on
                        // ParseException only the toast is shown, so any date or time picked in
                        // the dialog is not written either.
                        try {
                            String str = stepsView.getText().toString();
                            NumberFormat nf = NumberFormat.getInstance();
                            Number n = nf.parse(str);
                            steps = n.intValue();
                            updateLog();
                        } catch (ParseException e) {
                            MyLog.e(TAG, "parse error of steps");
                            MyLog.e(TAG, e.toString());
                            Toast toast = Toast.makeText(EditLogItemDialog.this.getActivity(), R.string.invalid_steps, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });

        // cancel button
        builder.setNegativeButton(R.string.confirm_cancel, null);

        return builder.create();
    }

    /**
     * Puts only the columns whose value changed since onCreate, e.g. picking a new date but
     * keeping steps and time puts just YEAR, MONTH and DATE; the update targets CONTENT_URI with
     * the id appended and runs only if something changed and id > 0.
     */
    private void updateLog() {
        boolean dirty = false;
        ContentValues values = new ContentValues();
        if (prevYear != year) {
            values.put(Log.Daily.YEAR, year);
            dirty = true;
        }
        if (prevMonth != month) {
            values.put(Log.Daily.MONTH, month);
            dirty = true;
        }
        if (prevDate != date) {
            values.put(Log.Daily.DATE, date);
            dirty = true;
        }
        if (prevSteps != steps) {
            values.put(Log.Daily.STEPS, steps);
            dirty = true;
        }
        if (prevWalkTime != walkTime) {
            values.put(Log.Daily.WALK_TIME, walkTime);
            dirty = true;
        }
        if (dirty && 0 < id) {
            Uri uri = ContentUris.withAppendedId(Log.Daily.CONTENT_URI, id);
            getActivity().getContentResolver().update(uri, values, null, null);
        }
    }

    /**
     * Must run before initView and addListeners, which both use the view fields assigned here.
     */
    private void setupView(View parent) {
        dateView = (Button) parent.findViewById(R.id.edit_log_item_date);
        stepsView = (EditText) parent.findViewById(R.id.edit_log_item_steps);
        walkTimeView = (Button) parent.findViewById(R.id.edit_log_item_walk_time);

        initView();

        addListeners();
    }

    private void initView() {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        // GregorianCalendar takes a 0-based month, so stored month 3 (March) becomes 2.
        GregorianCalendar gcal = new GregorianCalendar(year, month - 1, date);
        Date d = gcal.getTime();
        String dateStr = df.format(d);
        dateView.setText(dateStr);

        String stepsStr = "" + steps;
        stepsView.setText(stepsStr);

        String walkTimeStr = MyUtils.formatSecToHM(walkTime);
        walkTimeView.setText(walkTimeStr);

    }

    private void addListeners() {
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.OnDateSetListener dateSetListener =
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                                EditLogItemDialog.this.year = year;
                                month = monthOfYear + 1;
                                date = dayOfMonth;

                                GregorianCalendar gcal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                                Date date = gcal.getTime();
                                String dateStr = df.format(date);
                                dateView.setText(dateStr);
                            }
                        };

                // Opens on the current values, turning the stored 1-based month back into the
                // picker's 0-based month.
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        getActivity(), dateSetListener, year, month - 1, date);

                datePickerDialog.show();
            }
        });

        walkTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.OnTimeSetListener timeSetListener =
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Converts the picked hours and minutes to seconds, e.g. 1:15
                                // gives (15 + 60) * 60 = 4500.
                                walkTime = (minute + hourOfDay * 60) * 60;

                                String walkTimeStr = MyUtils.formatSecToHM(walkTime);
                                walkTimeView.setText(walkTimeStr);
                            }
                        };


                int walkTimeSec = walkTime;
                int walkTimeHour, walkTimeMinute;
                if (walkTimeSec < 0) {
                    walkTimeHour = 0;
                    walkTimeMinute = 0;
                } else {
                    walkTimeSec += 30;  // 四捨五入
                    // Adding 30 s before the division rounds to the nearest minute, e.g. 4529 s
                    // becomes 4559 / 60 = 75 minutes, shown as 1 hour 15 minutes.
                    int m = walkTimeSec / 60;
                    walkTimeHour = m / 60;
                    walkTimeMinute = m % 60;
                }

                // The final true selects the 24-hour picker layout.
                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        getActivity(), timeSetListener, walkTimeHour, walkTimeMinute, true);
                timePickerDialog.setTitle(R.string.log_walk_time_picker_dialog_title);
                timePickerDialog.show();
            }
        });
    }
}
