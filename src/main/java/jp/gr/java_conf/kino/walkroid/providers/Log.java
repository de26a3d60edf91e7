/*
 * Contract constants for the content provider of daily walking records: the authority, the daily
 * table's URI and MIME types, and its column names.
 */
package jp.gr.java_conf.kino.walkroid.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Log {
    public static final String AUTHORITY = "jp.gr.java_conf.kino.walkroid.log";

    // daily database
    public static final class Daily implements BaseColumns {
        public static final String PATH = "daily";

        // style of URI
        // "content://jp.gr.java_conf.kino.walkroid.log/daily"
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/" + PATH);

        // URI type format
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.jp.gr.java_conf.kino.walkroid." + PATH;
        /**
         * The item type is for a single row; CONTENT_TYPE is for a set of rows.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.jp.gr.java_conf.kino.walkroid." + PATH;

        // Column names
        public static final String YEAR = "year";
        public static final String MONTH = "month";
        public static final String DATE = "date";
        public static final String DOW = "day_of_week";
        public static final String STEPS = "steps";
        public static final String WALK_TIME = "walk_time";
        /**
         * These are SQL aggregate expressions, not stored columns; they sum the steps and
         * walk_time values over the rows a query selects.
         */
        public static final String TOTAL_STEPS = "sum(" + STEPS + ")";
        public static final String TOTAL_WALK_TIME = "sum(" + WALK_TIME + ")";
    }
}
