package jp.gr.java_conf.kino.walkroid.others;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import jp.gr.java_conf.kino.walkroid.R;

/**
 * Asks the user to confirm the subclass's message. OK calls onConfirmed, which by default reports
 * RESULT_OK to the target fragment's onActivityResult with the target request code. Cancel does
 * nothing.
 */
public abstract class ConfirmDialog extends DialogFragment {

    protected abstract int getMessageId();

    protected void onConfirmed() {
        Fragment fragment = getTargetFragment();
        if (fragment != null) {
            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getMessageId());
        builder.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onConfirmed();
            }
        });
        builder.setNegativeButton(R.string.confirm_cancel, null);
        return builder.create();
    }
}
