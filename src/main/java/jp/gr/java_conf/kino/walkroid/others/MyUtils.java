/*
 * Groups file and formatting helpers: the CSV export path, H:M:S text for durations, and copying
 * the log database to and from backup files. Backups go to the internal files directory under the
 * database file name, optionally with a timestamp suffix, and may also be copied into the app
 * folder on external storage. restore and doesDbBackupFileExist search the same places in the same
 * order: the internal copy, then the external copy, then an older-format backup file in the
 * external folder.
 */
package jp.gr.java_conf.kino.walkroid.others;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.models.LogDatabase;
import jp.gr.java_conf.kino.walkroid.permission.PermissionUtils;

public class MyUtils {
    private static final String TAG = "MyUtils";

    private MyUtils() {
    }

    /** CSVファイルのパスを返す（キャッシュディレクトリ内）*/
    public static File getCSVFileName(Context context) {
        // Returns null when the external cache directory is unavailable, so callers must check
        // before writing.
        String fname = context.getResources().getString(R.string.csv_file_name);
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            return null;
        }
        return new File(dir, fname);
    }

    public static String formatNanoSecToHMS(long nsec) {
        // Keeps whole seconds, truncating the rest: 3,725,000,000,000 ns gives 3725 s.
        int s = (int) (nsec / (1000 * 1000 * 1000));
        return formatSecToHMS(s);
    }

    /**
     * Example: 3725 s gives m=62 and s=5, then h=1 and m=2, so "01:02:05". Hours are not wrapped
     * at 24, and negative input yields "-".
     */
    public static String formatSecToHMS(int s) {
        String str;
        if (s < 0) {
            str = "-";
        } else {
            int m = s / 60;
            s = s % 60;
            int h = m / 60;
            m = m % 60;
            str = String.format("%02d:%02d:%02d", h, m, s);
        }
        return str;
    }

    public static String formatSecToHM(int s) {
        String str;
        if (s < 0) {
            str = "-";
        } else {
            // Adds half a minute before dividing, which rounds to the nearest minute: 89 s gives
            // (89+30)/60 = 1, so "00:01", while 90 s gives "00:02".
            int m = (s + (60 / 2)) / 60;
            int h = m / 60;
            m = m % 60;
            str = String.format("%02d:%02d", h, m);
        }
        return str;
    }

    /**
     * ウォークロイド用のサブディレクトリを取得（なければ作成）
     * @return ディレクトリ。取得できなければnull。
     */
    public static File getWalkroidDirInExtStorage(Context context) {
        File sdcard = Environment.getExternalStorageDirectory();
        // The folder is named by the app_name string resource. Null is returned only when the
        // folder is missing and mkdirs fails.
        File dir = new File(sdcard, context.getString(R.string.app_name));
        if (!dir.exists()) {
            MyLog.i(TAG, "No log dir, make " + dir);
            if (!dir.mkdirs()) {
                MyLog.w(TAG, "Could NOT make dir " + dir);
                dir = null;
            }
        }
        return dir;
    }

    public static boolean backup(Context context) {
        return backup(context, null, true);
    }

    /**
     * Copies the database into the internal files directory. When toExternal is set and write
     * permission is granted, it also copies it into the external app directory. A non-empty
     * timeStamp is appended after the delimiter. Returns true when the database file exists and
     * its internal copy succeeded; a failed external copy is only printed.
     */
    public static boolean backup(Context context, String timeStamp, boolean toExternal) {
        boolean isCompleted = false;
        File dbFile = context.getDatabasePath(LogDatabase.DATABASE_NAME);
        if (dbFile.exists()) {
            String name = dbFile.getName();
            // A timestamped name keeps earlier backups; backups named only after the database
            // overwrite one another.
            if (!TextUtils.isEmpty(timeStamp)) {
                name += context.getString(R.string.timestamp_delimiter) + timeStamp;
            }
            File bkFile = getDbBackupFile(context, name );
            isCompleted = copyFile(dbFile, bkFile);
            if (toExternal) {
                int permissionCheck = PermissionUtils.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    File extBkFile = new File(getWalkroidDirInExtStorage(context), bkFile.getName());
                    copyFile(dbFile, extBkFile);
                }
            }
        }
        return isCompleted;
    }

    /**
     * Does nothing and returns false when the live database file does not exist yet. Otherwise it
     * copies the first backup found over the database and returns the copy result. If only the
     * old-format file is found, it returns true as soon as the migration task starts, before any
     * data is moved.
     */
    public static boolean restore(Context context) {
        boolean isCompleted = false;
        File dbFile = context.getDatabasePath(LogDatabase.DATABASE_NAME);
        if (dbFile.exists()) {
            File bkFile = getDbBackupFile(context, dbFile.getName());
            if (!bkFile.exists()) {
                int permissionCheck = PermissionUtils.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Without external write permission the external folder is not searched at all.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    return isCompleted;
                }

                bkFile = new File(getWalkroidDirInExtStorage(context), dbFile.getName());
                if (!bkFile.exists()) {
                    final String oldBackupName = context.getString(R.string.backup_file_name);
                    bkFile = new File(getWalkroidDirInExtStorage(context), oldBackupName);
                    if (bkFile.exists()) {
                        // 旧形式のバックアップファイルから非同期でデータを移行する。
                        RestoreFromOldBackupFileAsyncTask task = new RestoreFromOldBackupFileAsyncTask(context);
                        task.execute(bkFile);
                        isCompleted = true;
                    }
                    return isCompleted;
                }
            }
            // Reached with bkFile set to the internal or external copy; copyFile overwrites the
            // database file in place.
            isCompleted = copyFile(bkFile, dbFile);
        }
        return isCompleted;
    }

    /**
     * Copies the given file over the database without checking that either exists. Returns
     * whether the copy succeeded.
     */
    public static boolean restore(Context context, File bkFile) {
        File dbFile = context.getDatabasePath(LogDatabase.DATABASE_NAME);
        return copyFile(bkFile, dbFile);
    }

    private static File getDbBackupDir(Context context) {
        // 内部ストレージに保存する。
        return context.getFilesDir();
    }

    private static File getDbBackupFile(Context context, String dbFileName) {
        File bkDir = getDbBackupDir(context);
        return new File(bkDir, dbFileName);
    }

    /**
     * Truncates output and copies in 1024-byte chunks until read reports the end of the stream.
     * output is closed inside the try, so a failing close returns false rather than happening
     * after true is returned. The finally block closes both streams again, which has no effect on
     * streams already closed.
     */
    private static boolean copyFile(File input, File output) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(input);
            outputStream = new FileOutputStream(output);
            byte[] buffer = new byte[1024];
            int size;
            while ((size = inputStream.read(buffer)) > 0){
                outputStream.write(buffer, 0, size);
            }
            outputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(outputStream);
            closeQuietly(inputStream);
        }
    }

    /**
     * Closes c unless it is null; a failure to close is only printed.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true if any of the three places restore searches holds a file. Without write
     * permission only the internal copy counts.
     */
    public static boolean doesDbBackupFileExist(Context context) {
        boolean doesExist = false;
        File dbFile = context.getDatabasePath(LogDatabase.DATABASE_NAME);
        File bkFile = getDbBackupFile(context, dbFile.getName());
        if (!bkFile.exists()) {
            int permissionCheck = PermissionUtils.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return doesExist;
            }
            bkFile = new File(getWalkroidDirInExtStorage(context), dbFile.getName());
            if (!bkFile.exists()) {
                final String oldBackupName = context.getString(R.string.backup_file_name);
                bkFile = new File(getWalkroidDirInExtStorage(context), oldBackupName);
                if (bkFile.exists()) {
                    doesExist = true;
                }
                return doesExist;
            }
        }
        doesExist = true;
        return doesExist;
    }

    public static List<File> getBackupFiles(Context context) {
        List<File> fileList = null;
        File bkDir = getDbBackupDir(context);
        if (bkDir != null) {
            File[] fileArray = bkDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // The database name is used as a regular-expression prefix, so this matches
                    // the plain backup and every timestamped one in the internal files directory.
                    return name.matches(LogDatabase.DATABASE_NAME + ".*");
                }
            });
            // listFiles returns null on an I/O error, and in that case null, not an empty list, is
            // returned. The order of the files is not defined.
            if (fileArray != null) {
                fileList = new ArrayList<>();
                for (File f : fileArray) {
                    fileList.add(f);
                }
            }
        }
        return fileList;
    }
}
