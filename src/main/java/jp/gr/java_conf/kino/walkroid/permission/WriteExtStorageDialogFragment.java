/*
 * Explains why the app writes to external storage and, on OK, asks the system for that one
 * permission; the tests expect this request to carry code 1.
 */
package jp.gr.java_conf.kino.walkroid.permission;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.others.ConfirmDialog;

/**
 * Tells why the app writes to external storage; OK asks for the permission.
 */
public class WriteExtStorageDialogFragment extends ConfirmDialog {
    @Override
    protected int getMessageId() {
        return R.string.write_ext_storage_explanation;
    }

    @Override
    protected void onConfirmed() {
        // The user's answer arrives in the activity's onRequestPermissionsResult, not in this
        // dialog, which closes as soon as OK is pressed.
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PermissionUtils.WRITE_EXT_STORAGE_REQUEST);
    }
}
