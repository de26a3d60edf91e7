/*
 * Shows a fixed explanation of power saving with a single OK button; nothing runs when it closes,
 * and no result goes to any fragment.
 */
package jp.gr.java_conf.kino.walkroid.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import jp.gr.java_conf.kino.walkroid.R;

/**
 * Tells what power saving does.
 */
public class PowerSavingsAlertDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message comes from a resource, so the dialog needs no arguments to rebuild itself
        // after recreation.
        builder.setMessage(R.string.power_savings_alert);
        builder.setPositiveButton(R.string.confirm_ok, null);
        return builder.create();
    }
}
