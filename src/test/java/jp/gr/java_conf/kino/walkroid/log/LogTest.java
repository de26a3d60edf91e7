/*
 * Exercises the log tab against the content provider: how days are listed and totalled, and how
 * they are edited through the context menu. It also covers sending by mail, clearing with a backup
 * and restoring, merging a CSV file the app is opened with, and reading an old database. Days are
 * seeded before launch. openLog or launchWithCsv then keep the activity and its LogFragment in
 * fields, and rows and totals read back the text the list and footer show, so assertions compare
 * plain strings. Expected distances follow from a new install's defaults of miles and a 30 inch
 * step: steps times 30, divided by 63,360 inches to the mile.
 */
package jp.gr.java_conf.kino.walkroid.log;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.gr.java_conf.kino.walkroid.AppTest;
import jp.gr.java_conf.kino.walkroid.MainActivity;
import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.others.MyUtils;
import jp.gr.java_conf.kino.walkroid.providers.Log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogTest extends AppTest {
    /**
     * Set by openLog or launchWithCsv; each helper below reads these two fields.
     */
    private MainActivity activity;
    private LogFragment log;

    /** Launches the app and opens the log tab, once its list holds the given number of rows. */
    private void openLog(final int rows) throws InterruptedException {
        activity = launch();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        log = fragment(activity, LogFragment.class);
        // The list fills asynchronously, and waiting for the exact row count keeps a test from
        // reading a half-filled list; openLog(0) waits only for the adapter to exist.
        waitUntil(() -> log.getListAdapter() != null && log.getListAdapter().getCount() == rows);
    }

    /** Each row as "date steps dist walkTime", as the list shows it. */
    private List<String> rows() {
        ListView list = log.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built straight from the adapter with no recycled view, so every row
            // is read whether or not it is on screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.log_date) + " " + text(row, R.id.log_steps) + " "
                    + text(row, R.id.log_dist) + " " + text(row, R.id.log_walk_time));
        }
        return rows;
    }

    private String totals() {
        View v = log.getView();
        return text(v, R.id.log_total_steps) + " " + text(v, R.id.log_total_dist) + " "
                + text(v, R.id.log_dist_unit) + " " + text(v, R.id.log_total_time);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void chooseFromContextMenu(int itemId, final int position) {
        // Stands in for a long press on a list row: the menu info carries the row position and
        // nothing else, with no view and an id of 0.
        activity.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        idle();
    }

    @Test
    public void listShowsOneRowADayNewestFirstWithTotals() throws Exception {
        // The days are added out of order; the list is expected newest first.
        addDay(2026, 12, 14, 8000, 3600);
        // A walk time of -1 shows as No data and adds nothing to the total time.
        addDay(2026, 12, 16, 12000, -1);
        addDay(2026, 12, 15, 10000, 5400);
        openLog(3);

        // A new install in Locale.US counts in miles with a 30 inch step.
        assertEquals("[12/16 12,000 5.68 No data, 12/15 10,000 4.73 01:30, 12/14 8,000 3.79 01:00]",
                rows().toString());
        // 30,000 steps gives 900,000 / 63,360 = 14.20 miles; the time is 3,600 + 5,400 = 9,000 s,
        // shown as 02:30.
        assertEquals("30,000 14.20 mile 02:30", totals());
    }

    /**
     * Types the steps into the edit or add dialog, then confirms it.
     */
    private void setSteps(AlertDialog dialog, String steps) {
        ((TextView) dialog.findViewById(R.id.edit_log_item_steps)).setText(steps);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void addEditAndDeleteADayFromTheContextMenu() throws Exception {
        addDay(2026, 12, 10, 8000, 3600);
        addDay(2026, 12, 11, 9000, 3600);
        openLog(2);

        // Edit the newest row; steps that do not parse change nothing.
        chooseFromContextMenu(R.id.log_item_edit, 0);
        // Blank steps bring the invalid-steps toast and leave the row unchanged.
        setSteps(dialog(activity, "EditLogItemDialogTag"), "");
        assertEquals(activity.getString(R.string.invalid_steps), ShadowToast.getTextOfLatestToast());
        chooseFromContextMenu(R.id.log_item_edit, 0);
        // Steps written with a grouping comma are accepted; row 0 is 12/11, the newest day.
        setSteps(dialog(activity, "EditLogItemDialogTag"), "9,500");
        waitUntil(() -> rows().get(0).startsWith("12/11 9,500 "));

        // Position 1 is 12/10 because the list is newest first, so only 9,500 remains in the
        // total.
        chooseFromContextMenu(R.id.log_item_delete, 1);
        click(dialog(activity, "ConfirmDeleteLogItemDialogTag"), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> rows().size() == 1);
        assertEquals("9,500", text(log.getView(), R.id.log_total_steps));

        // A new day starts at today with the steps typed.
        chooseFromContextMenu(R.id.log_item_add, 0);
        setSteps(dialog(activity, "AddLogItemDialogTag"), "1234");
        waitUntil(() -> rows().size() == 2);
        java.util.Calendar today = java.util.Calendar.getInstance();
        // The expected prefix is today's month/day without padding, then the steps. Adding 7, the
        // length of " 1,234 ", to indexOf keeps the text up to and including it, so the distance
        // and time after it are not compared.
        assertEquals((today.get(java.util.Calendar.MONTH) + 1) + "/" + today.get(java.util.Calendar.DAY_OF_MONTH)
                + " 1,234 ", rows().get(0).substring(0, rows().get(0).indexOf(" 1,234 ") + 7));
    }

    @Test
    public void sendMailsTheLogAsTextAndAsACsvFile() throws Exception {
        addDay(2026, 12, 10, 8000, 3600);
        addDay(2026, 12, 11, 9000, -1);
        openLog(2);

        log.getView().findViewById(R.id.log_send_button).performClick();
        // The send button starts a chooser that wraps the ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Walkroid log", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String[] body = send.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        // Four lines: a header, the total, then one line per day, newest first.
        assertEquals(4, body.length);
        assertTrue(body[0].startsWith("Date") && body[0].contains("Steps"));
        // 17,000 steps at 30 inches is 510,000 / 63,360 = 8.05 miles.
        assertTrue(body[1].startsWith("Total") && body[1].contains("17,000") && body[1].contains("8.05"));
        assertTrue(body[2].contains("9,000") && body[3].contains("8,000") && body[3].endsWith("01:00"));
        Uri csv = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attached CSV lists days oldest first and quotes the header and distance fields. It
        // names the unit in the header and keeps the raw -1 for a day with no walk time; 9,000
        // steps is 4.26 miles.
        assertEquals("\"Year\",\"Month\",\"Day\",\"Steps\",\"mile\",\"Walk time (s)\"\n"
                        + "2026,12,10,8000,\"3.79\",3600\n2026,12,11,9000,\"4.26\",-1\n",
                new String(Files.readAllBytes(new File(csv.getPath()).toPath()), "UTF-8"));
    }

    @Test
    public void clearBacksUpAndEmptiesTheLogAndRestoreBringsItBack() throws Exception {
        addDay(2026, 12, 10, 8000, 3600);
        addDay(2026, 12, 11, 9000, 1800);
        openLog(2);
        View restore = log.getView().findViewById(R.id.log_restore_button);
        // No backup exists yet, so restore starts disabled.
        assertFalse(restore.isEnabled());

        // A backup that cannot be written (here a folder stands at its path) keeps the log.
        File backup = new File(app.getFilesDir(), "walkroid_MyLog.db");
        // A directory at the backup path makes writing the backup fail, and the clear must then
        // leave both rows.
        backup.mkdirs();
        log.getView().findViewById(R.id.log_clear_button).performClick();
        click(dialog(activity, "ConfirmClearDialog"), DialogInterface.BUTTON_POSITIVE);
        // Counted at the provider, so the check does not depend on when the list reloads.
        Cursor c = app.getContentResolver().query(Log.Daily.CONTENT_URI, null, null, null, null);
        assertEquals(2, c.getCount());
        c.close();
        // Removing the directory lets the second clear write its backup.
        backup.delete();

        log.getView().findViewById(R.id.log_clear_button).performClick();
        click(dialog(activity, "ConfirmClearDialog"), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> rows().isEmpty());
        // After a clear that wrote its backup, the file exists and restore is enabled.
        assertTrue(backup.isFile());
        assertTrue(restore.isEnabled());

        restore.performClick();
        waitUntil(() -> rows().size() == 2);
        // The restored days add up to 8,000 + 9,000.
        assertEquals("17,000", text(log.getView(), R.id.log_total_steps));
    }

    @Test
    public void restoreReadsTheOldFormatBackupFile() throws Exception {
        // Granted before launch; per MainActivityTest, the external backup is seen only with this
        // permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "Walkroid");
        dir.mkdirs();
        Files.write(new File(dir, "walkroid_backup.csv").toPath(),
                "2026,11,1,1,5000,1800\n2026,11,2,2,6000\n".getBytes("UTF-8"));
        openLog(0);

        View restore = log.getView().findViewById(R.id.log_restore_button);
        // The external backup by itself enables restore while the log is empty.
        assertTrue(restore.isEnabled());
        restore.performClick();
        waitUntil(() -> rows().size() == 2);
        assertEquals("[11/2 6,000 2.84 No data, 11/1 5,000 2.37 00:30]", rows().toString());
    }

    @Test
    public void longPressRestoresTheChosenBackup() throws Exception {
        addDay(2026, 12, 10, 8000, 3600);
        // A backup under a timestamp label is taken while the log holds only 12/10. The plain
        // backup(app) after the next day gives the other entry, labelled Before clear.
        MyUtils.backup(app, "20261210-220000", false);
        addDay(2026, 12, 11, 9000, 1800);
        MyUtils.backup(app);
        openLog(2);

        log.getView().findViewById(R.id.log_restore_button).performLongClick();
        AlertDialog chooser = dialog(activity, "SelectBackupFileDialogTag");
        ListView items = chooser.getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(items.getItemAtPosition(i).toString());
        }
        // Compared as sets, so the chooser's order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("Before clear", "20261210-220000")), new HashSet<>(labels));
        int stamped = labels.indexOf("20261210-220000");
        // Choosing the stamped entry brings back the one-day log from before 12/11 was added.
        items.performItemClick(items.getAdapter().getView(stamped, null, items), stamped, stamped);
        waitUntil(() -> rows().size() == 1);
        assertEquals("12/10 8,000 3.79 01:00", rows().get(0));
    }

    private File writeCsv(String rows) throws Exception {
        File csv = new File(app.getExternalCacheDir(), "walkroid_log.csv");
        // The header names km, but the list is expected in miles recomputed from the steps, not
        // from this column.
        Files.write(csv.toPath(), ("\"Year\",\"Month\",\"Day\",\"Steps\",\"km\",\"Walk time (s)\"\n" + rows)
                .getBytes("UTF-8"));
        return csv;
    }

    private void launchWithCsv(File csv) {
        // The service is started first. setup then takes the activity through its start-up
        // lifecycle with a view intent for the CSV file as its launch intent.
        startService();
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(csv))).setup().get();
        log = fragment(activity, LogFragment.class);
    }

    @Test
    public void aCsvFileMergesIntoTheLogOnTheLogTab() throws Exception {
        addDay(2026, 12, 1, 3000, 60);
        addDay(2026, 12, 2, 2000, 60);
        addDay(2026, 12, 4, 6000, 60);
        // For a day in both, the larger step count is expected with its walk time. 12/1 takes the
        // file's 5,000 and 120 s, 12/2 keeps 2,000 and 60 s over the file's 0, and 12/4 keeps
        // 6,000 over 1,000. 12/3 comes only from the file.
        launchWithCsv(writeCsv("2026,12,1,5000,\"3.75\",120\n2026,12,2,0,\"0.00\",0\n"
                + "2026,12,3,4000,\"3.00\",240\n2026,12,4,1000,\"0.75\",30\n"));

        // Opening with a CSV file switches the pager to the log tab.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
        waitUntil(() -> log.getListAdapter() != null && rows().size() == 4);
        assertEquals("[12/4 6,000 2.84 00:01, 12/3 4,000 1.89 00:04, 12/2 2,000 0.95 00:01, "
                + "12/1 5,000 2.37 00:02]", rows().toString());
    }

    @Test
    public void aMalformedCsvFileShowsTheFailure() throws Exception {
        // A row cut short and holding a non-number; the failure toast is waited for rather than
        // checked at once.
        launchWithCsv(writeCsv("2026,12,x\n"));
        waitUntil(() -> activity.getString(R.string.restoring_from_csv_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aVersion1DatabaseOpensWithItsRowsAndNoWalkTime() {
        // The old database is written at the provider's file path before anything queries it.
        File file = app.getDatabasePath("walkroid_MyLog.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("create table steps_table (_id integer primary key autoincrement, year integer, "
                + "month integer, date integer, day_of_week integer, steps integer)");
        v1.execSQL("insert into steps_table (year, month, date, day_of_week, steps) values (2012, 5, 1, 3, 4000)");
        v1.execSQL("insert into steps_table (year, month, date, day_of_week, steps) values (2012, 5, 2, 4, 5000)");
        // The version number marks the file as the old schema, which has no walk_time column.
        v1.setVersion(1);
        v1.close();

        Cursor c = app.getContentResolver().query(Log.Daily.CONTENT_URI,
                new String[]{"date", "steps", "walk_time"}, null, null, "date");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // Rows keep their date and steps and read back a walk_time of -1, the value the list shows
        // as No data.
        assertEquals("1 4000 -1", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2));
        c.moveToNext();
        assertEquals("2 5000 -1", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2));
        c.close();
    }
}
