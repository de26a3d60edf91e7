/*
 * Dialog for adding one daily record by hand. Its date button, step-count field and walk-time
 * button start at today, 0 and 0:00. The date and time buttons open platform pickers whose
 * callbacks update both the fields and the button text. Confirming parses the step text with the
 * default locale's NumberFormat and inserts year, month, date, steps and walk time as a new row
 * through the content resolver. If parsing fails, a centred toast is shown and nothing is
 * inserted; cancel simply closes the dialog.
 */
package jp.gr.java_conf.kino.walkroid.log;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.others.MyLog;
import jp.gr.java_conf.kino.walkroid.others.MyUtils;
import jp.gr.java_conf.kino.walkroid.providers.Log;

public class AddLogItemDialog extends DialogFragment {
    private static final String TAG = "AddLogItemDialog";

    private long id = -1;

    /**
     * The month is kept 1-based for storage; the date picker takes and returns 0-based months,
     * hence the +1 and -1 around it.
     */
    private int year, month, date;
    private Button dateView;

    private int steps;
    private EditText stepsView;

    /**
     * Set only to 0 or from the time picker in whole minutes, so it is always a multiple of 60.
     */
    private int walkTime; // in second
    private Button walkTimeView;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.log_add_new_item_dialog_title);

        // Inflated with a null parent because the AlertDialog supplies its own container for the
        // view.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.add_log_item_dialog, null);
        builder.setView(view);

        setupView(view);

        builder.setPositiveButton(R.string.confirm_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    final String str = stepsView.getText().toString();
                    final NumberFormat nf = NumberFormat.getInstance();
                    // NumberFormat parses from the start of the text and stops at the first
                    // character it cannot use, and intValue drops decimals. With a US locale,
                    // 1,234 gives 1234, 12.7 gives 12, and an empty field throws ParseException.
                    final Number n = nf.parse(str);
                    steps = n.intValue();
                    // The row is inserted only after the steps parse; the dialog closes either
                    // way.
                    insertLog();
                } catch (ParseException e) {
                    MyLog.e(TAG, "parse error of steps");
                    MyLog.e(TAG, e.toString());
                    final Toast toast = Toast.makeText(getActivity(),
                            R.string.invalid_steps,
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        builder.setNegativeButton(R.string.confirm_cancel, null);

        return builder.create();
    }

    /**
     * Writes the current field values as one row into Log.Daily; the returned row URI is only
     * logged.
     */
    private void insertLog() {
        ContentValues values = new ContentValues();
        values.put(Log.Daily.YEAR, year);
        values.put(Log.Daily.MONTH, month);
        values.put(Log.Daily.DATE, date);
        values.put(Log.Daily.STEPS, steps);
        values.put(Log.Daily.WALK_TIME, walkTime);

        final Uri uri = getActivity().getContentResolver().insert(Log.Daily.CONTENT_URI, values);
        MyLog.d(TAG, "insertLog. uri:" + uri);
    }

    private void setupView(View parent) {
        dateView = (Button) parent.findViewById(R.id.edit_log_item_date);
        stepsView = (EditText) parent.findViewById(R.id.edit_log_item_steps);
        walkTimeView = (Button) parent.findViewById(R.id.edit_log_item_walk_time);

        initView();
        addListeners();
    }

    /**
     * Resets the fields to today, 0 steps and 0 seconds; the date text uses the locale's short
     * date format.
     */
    private void initView() {
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        date = calendar.get(Calendar.DAY_OF_MONTH);

        final DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        final Date d = calendar.getTime();
        final String dateStr = df.format(d);

        dateView.setText(dateStr);

        steps = 0;
        stepsView.setText("" + steps);

        walkTime = 0;
        final String walkTimeStr = MyUtils.formatSecToHM(walkTime);
        walkTimeView.setText(walkTimeStr);
    }

    private void addListeners() {
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener's year parameter shadows the field, so the field is set through
                // AddLogItemDialog.this; the local Date below likewise shadows the date field, but
                // only inside this method.
                DatePickerDialog.OnDateSetListener dateSetListener =
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                AddLogItemDialog.this.year = year;
                                month = monthOfYear + 1;
                                date = dayOfMonth;
                                final GregorianCalendar gcal = new GregorianCalendar(
                                        year, monthOfYear, dayOfMonth);
                                final DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                                final Date date = gcal.getTime();
                                final String dateStr = df.format(date);
                                dateView.setText(dateStr);
                            }
                        };

                // The picker opens on the currently chosen date, turning the stored 1-based month
                // back into a 0-based one.
                final DatePickerDialog datePickerDialog =
                        new DatePickerDialog(getActivity(), dateSetListener, year, month - 1, date);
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
                                // Picker hours and minutes become seconds: 1 h 25 min gives (60 +
                                // 25) * 60 = 5100.
                                walkTime = (hourOfDay * 60 + minute) * 60;
                                final String walkTimeStr = MyUtils.formatSecToHM(walkTime);
                                walkTimeView.setText(walkTimeStr);
                            }
                        };

                int hour, minute;
                // Converts seconds back into the picker's hour and minute, rounding to the nearest
                // minute: 5100 s gives (5100 + 30) / 60 = 85 min, that is 1 h 25 min. A negative
                // value opens the picker at 0:00.
                if (walkTime < 0) {
                    hour = minute = 0;
                } else {
                    final int min = (walkTime + 30) / 60;
                    hour = min / 60;
                    minute = min % 60;
                }
                final TimePickerDialog timePickerDialog =
                        new TimePickerDialog(getActivity(), timeSetListener, hour, minute, true);
                timePickerDialog.setTitle(R.string.log_walk_time_picker_dialog_title);
                timePickerDialog.show();

            }
        });
    }
}
