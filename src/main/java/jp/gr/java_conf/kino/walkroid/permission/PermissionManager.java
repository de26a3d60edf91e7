/*
 * Keeps one process-wide list of listeners and relays a permission change, given as an int, to
 * each of them in the order they were added. getInstance creates the instance on its first call.
 * add and remove edit the shared list, and notifyPermissionChanged calls each listener registered
 * at that moment.
 */
package jp.gr.java_conf.kino.walkroid.permission;

import java.util.ArrayList;
import java.util.List;

import jp.gr.java_conf.kino.walkroid.others.MyLog;

public class PermissionManager {
    private static final String TAG = "PermissionManager";

    private static PermissionManager permissionManager;

    private List<PermissionChangedListener> permissionChangedListeners;

    private PermissionManager() {
        permissionChangedListeners = new ArrayList<>();
    }

    /**
     * Duplicates are not checked, so a listener added twice is notified twice; remove drops only
     * its first occurrence.
     */
    public void addPermissionChangedListener(PermissionChangedListener l) {
        MyLog.d(TAG,"addPermissionChangedListener: "+ l);
        permissionChangedListeners.add(l);
    }

    public void removePermissionChangedListener(PermissionChangedListener l) {
        MyLog.d(TAG,"removePermissionChangedListener: "+ l);
        permissionChangedListeners.remove(l);
    }

    public static PermissionManager getInstance() {
        if (permissionManager == null) {
            permissionManager = new PermissionManager();
        }

        return permissionManager;
    }

    public void notifyPermissionChanged(int permission) {
        for (PermissionChangedListener l : permissionChangedListeners) {
            l.permissionChanged(permission);
        }
    }

    public interface PermissionChangedListener {
        void permissionChanged(int permission);
    }
}
