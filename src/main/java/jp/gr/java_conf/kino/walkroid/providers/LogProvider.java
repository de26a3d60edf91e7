/*
 * Exposes the daily log table through a content provider with two URI forms: the whole table, or
 * one row by its numeric id. Each operation first resolves the URI through match, which throws on
 * anything else. where and whereArgs then turn a row URI into an extra _id condition, so query,
 * update and delete share one path. Every write notifies the table URI, and every cursor returned
 * here watches that same URI.
 */
package jp.gr.java_conf.kino.walkroid.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import jp.gr.java_conf.kino.walkroid.models.LogDatabase;

/**
 * Serves the daily log table of LogDatabase: Log.Daily.CONTENT_URI is the whole table and
 * CONTENT_URI/# one row. Cursors watch CONTENT_URI and every change notifies it, so loaders on
 * the log reload by themselves.
 */
public class LogProvider extends ContentProvider {
    /**
     * The codes uriMatcher returns; DAILY_ID is the CONTENT_URI/# form.
     */
    private static final int DAILY = 1;
    private static final int DAILY_ID = 2;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(Log.AUTHORITY, Log.Daily.PATH, DAILY);
        // # matches digits only, so a row URI whose last segment is not numeric gets NO_MATCH and
        // is rejected in match.
        uriMatcher.addURI(Log.AUTHORITY, Log.Daily.PATH + "/#", DAILY_ID);
    }

    private LogDatabase database;

    /**
     * Runs on the main thread, before any query, so the loaders' threads share one LogDatabase.
     */
    @Override
    public boolean onCreate() {
        database = LogDatabase.getInstance(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Any matched URI that is not DAILY must be DAILY_ID; an unknown one throws in match
        // instead of yielding a type.
        return match(uri) == DAILY ? Log.Daily.CONTENT_TYPE : Log.Daily.CONTENT_ITEM_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = getDatabase().query(LogDatabase.TABLE_NAME, projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Even a one-row query watches the table URI, so a change to any row of the log makes this
        // cursor requery.
        cursor.setNotificationUri(getContext().getContentResolver(), Log.Daily.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the table URI accepts inserts. An unknown URI has already thrown inside match, so a
        // row URI is the only case rejected here.
        if (match(uri) != DAILY) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // insertOrThrow throws SQLException on failure instead of returning -1, so a failed insert
        // sends no notification and returns no row URI.
        long id = getDatabase().insertOrThrow(LogDatabase.TABLE_NAME, null, values);
        notifyChange();
        return ContentUris.withAppendedId(Log.Daily.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = getDatabase().update(LogDatabase.TABLE_NAME, values,
                where(uri, selection), whereArgs(uri, selectionArgs));
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = getDatabase().delete(LogDatabase.TABLE_NAME,
                where(uri, selection), whereArgs(uri, selectionArgs));
        notifyChange();
        return count;
    }

    private SQLiteDatabase getDatabase() {
        return database.getWritableDatabase();
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Log.Daily.CONTENT_URI, null);
    }

    private static int match(Uri uri) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /**
     * A single-row URI adds "_id=?" to the caller's selection; its id goes into whereArgs.
     */
    private static String where(Uri uri, String selection) {
        // For CONTENT_URI/7 with selection "steps>?", this gives "(steps>?) AND (_id=?)"; with a
        // null selection it gives just "_id=?".
        return match(uri) == DAILY ? selection
                : DatabaseUtils.concatenateWhere(selection, Log.Daily._ID + "=?");
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        // The id goes last, after the caller's arguments, to match the position of the appended
        // "_id=?". For the example above, args ["0"] become ["0","7"], and null args become ["7"].
        return match(uri) == DAILY ? selectionArgs
                : DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{uri.getLastPathSegment()});
    }
}
