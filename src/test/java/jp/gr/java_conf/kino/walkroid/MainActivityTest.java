/*
 * Drives MainActivity through its launch under Robolectric. The tests cover the tabs it builds,
 * the step counter service it starts and the ad view it drops. They also cover the storage
 * permission request and how its answer reaches the log tab. The last tests check the stored
 * settings it migrates on a first run or an update. Each test launches a fresh activity, and the
 * preference tests seed and read back the same preferences file the app keeps its counts and
 * version number in.
 */
package jp.gr.java_conf.kino.walkroid;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.TextView;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import jp.gr.java_conf.kino.walkroid.log.LogFragment;
import jp.gr.java_conf.kino.walkroid.others.Parameters;
import jp.gr.java_conf.kino.walkroid.service.StepCounterService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    @Test
    public void launchShowsThreeTabsStartsTheServiceAndRemovesTheAd() {
        MainActivity activity = launch();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.tab_steps), tabs.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.tab_log), tabs.getTabAt(1).getText());
        assertEquals(activity.getString(R.string.tab_settings), tabs.getTabAt(2).getText());

        // The first service the launch started must be the step counter.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StepCounterService.class.getName(), started.getComponent().getClassName());
        assertNull(activity.findViewById(R.id.adView));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aTallScreenWithoutPlayServicesRemovesTheAd() {
        // The same removal is expected under a 360 by 640 dp screen qualifier.
        assertNull(launch().findViewById(R.id.adView));
    }

    @Test
    public void aFreshStartAsksForStorageAndTheAnswerReachesTheLogTab() throws Exception {
        // An old backup file is placed in external storage before launch, so the log tab has
        // something to find once it may read storage.
        File dir = new File(Environment.getExternalStorageDirectory(), "Walkroid");
        dir.mkdirs();
        new File(dir, "walkroid_backup.csv").createNewFile();
        MainActivity activity = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 is the code onRequestPermissionsResult is called with below.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Only with the permission is the old backup in external storage seen.
        View restore = fragment(activity, LogFragment.class).getView().findViewById(R.id.log_restore_button);
        // Waiting for the log list's cursor makes the disabled check meaningful: it runs after the
        // log has loaded, not before.
        waitUntil(() -> ((CursorAdapter) fragment(activity, LogFragment.class).getListAdapter()).getCursor() != null);
        assertFalse(restore.isEnabled());
        // Granting the permission is not enough by itself; the result callback is also delivered,
        // with the code and permissions of the request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(restore.isEnabled());
    }

    @Test
    public void whenARationaleIsDueTheExplanationAsksOnOk() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        MainActivity activity = launch();
        // With a rationale due, the launch shows an explanation dialog instead of asking at once.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        click(dialog(activity, "writeExtStorageDialogTag"), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    /**
     * The preferences file the launch reads counts, step length and the version number from.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("WalkroidPersistentData", Context.MODE_PRIVATE);
    }

    @Test
    public void aNewInstallInTheUsCountsInMilesWithAThirtyInchStep() {
        launch();
        // A new install is expected to get unit id 2 and a step length of 30, and to store version
        // number 16, the same number each update test below expects.
        assertEquals(2, Parameters.getInstance(app).getDistUnitId());
        assertEquals(30f, Parameters.getInstance(app).getStepDist(), 0f);
        assertEquals(16, prefs().getInt("VersionNumber", -1));
    }

    @Test
    public void anUpdateFromVersion3MovesTheOldStepLength() {
        // Version 3 kept the step length as an int under StepDist. The launch must copy it to the
        // float key and remove the old key.
        prefs().edit().putInt("VersionNumber", 3).putLong("TotalStepCount", 100)
                .putInt("StepDist", 70).commit();
        launch();
        assertEquals(70f, prefs().getFloat("StepDistFloat", 0), 0f);
        assertFalse(prefs().contains("StepDist"));
        assertEquals(16, prefs().getInt("VersionNumber", -1));
    }

    @Test
    public void anUpdateFrom15TurnsDelayCountingOnAndTellsWhatIsNew() {
        // Starting from version 15, the launch turns delay counting on and keeps the 75 step
        // length rather than a new install's 30. It also shows the what's-new entry at index 16 in
        // a dialog.
        prefs().edit().putInt("VersionNumber", 15).putLong("TotalStepCount", 100).commit();
        MainActivity activity = launch();
        assertTrue(Parameters.getInstance(app).isDelayCounting());
        assertEquals(75f, Parameters.getInstance(app).getStepDist(), 0f);
        TextView message = (TextView) dialog(activity, "WhatsNewDialogTag").findViewById(android.R.id.message);
        assertEquals(activity.getResources().getStringArray(R.array.whats_new_array)[16], message.getText().toString());
    }
}
