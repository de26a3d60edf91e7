package jp.gr.java_conf.kino.walkroid.others;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import jp.gr.java_conf.kino.walkroid.R;

/**
 * Shows the notes of the versions since the previous one, given as the "message" argument.
 */
public class WhatsNewDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.whats_new_title);
        builder.setMessage(getArguments().getString("message"));
        builder.setPositiveButton(R.string.confirm_ok, null);
        return builder.create();
    }
}
