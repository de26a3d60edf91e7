package jp.gr.java_conf.kino.walkroid.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import jp.gr.java_conf.kino.walkroid.others.MyLog;

public class PermissionUtils {
    private static final String TAG = "PermissionUtils";

    // Request code for the external storage permission request
    public static final int WRITE_EXT_STORAGE_REQUEST = 1;

    // 戻り値はPERMISSION_GRANTEDまたはPERMISSION_DENIED
    static public int checkSelfPermission(Context context, String capability) {
        // The platform result is returned unchanged unless the read-storage override below
        // applies.
        int permission = ContextCompat.checkSelfPermission(context, capability);

        if (capability.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // On this sdk version, since READ_EXTERNAL_STORAGE is over allowed permission,
                // Even if READ_EXTERNAL_STORAGE is denied, treated as permission is granted.
                permission = PackageManager.PERMISSION_GRANTED;
            }
        }
        return permission;
    }

    // 連続拒否の場合や許可されていない場合は説明ダイアログを表示する
    static public void requestWriteExtStoragePermission(AppCompatActivity activity) {
        // This is true when the user has already refused once. In that case the explanation dialog
        // is shown instead of the system prompt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            MyLog.d(TAG, "required permission explanation");
            FragmentManager fragmentManager =  activity.getSupportFragmentManager();
            WriteExtStorageDialogFragment dialog = new WriteExtStorageDialogFragment();
            dialog.show(fragmentManager, "writeExtStorageDialogTag");
        } else {
            // The registered callback is called with the user's response.
            MyLog.d(TAG, "no explanation needed");
            // The answer reaches the activity's onRequestPermissionsResult with
            // WRITE_EXT_STORAGE_REQUEST as the request code, so the activity must handle that
            // code.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_EXT_STORAGE_REQUEST);  // will later call onRequestPermissionsResult
        }
    }
}
