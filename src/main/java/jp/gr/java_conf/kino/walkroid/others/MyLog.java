/*
 * Offers tag-and-message logging entry points whose bodies are empty, so calling them produces no
 * output. The private save helper appends one timestamped UTF-8 line to debug_log2.txt in a
 * Walkroid folder on external storage, creating the folder first.
 */
package jp.gr.java_conf.kino.walkroid.others;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public final class MyLog {
    private static final String TAG = "MyLog";

    public static void e(String tag, String msg) {}

    public static void w(String tag, String msg) {}

    public static void i(String tag, String msg) {}

    public static void d(String tag, String msg) {}

    /**
     * Returns without writing if the folder cannot be created. Any exception during the write ends
     * it without a report. Opening with the append flag set to true keeps the earlier lines.
     */
    private static void save(String s) {
        File sdcard = Environment.getExternalStorageDirectory();
        File dir = new File(sdcard, "Walkroid");
        File file = new File(dir, "debug_log2.txt");
        if (!dir.exists()) {
            Log.d(TAG, "No dir, make " + dir);
            if (!dir.mkdirs()) {
                Log.d(TAG, "Could NOT make dir " + dir);
                return;
            }
        }

        try {
            //BufferedWriterを作成
            FileOutputStream fos = new FileOutputStream(file, true);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter bw = new BufferedWriter(osw);
            Calendar cal = Calendar.getInstance();
            String str = cal.getTime().toString() + ": " + s + "\n";
            bw.write(str);
            bw.flush();
            bw.close();
        } catch (Exception e) {
        }
    }

}
