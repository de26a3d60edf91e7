/*
 * Opens MainActivity on its settings tab and checks that settings reach the rest of the app. A
 * unit change relabels and rescales the settings, steps and log tabs; a typed step length is saved
 * when the tab changes or refused with a toast. The check boxes update both Parameters and the
 * running StepCounterService, whose private flags are read by reflection, and the how-to-use link
 * opens a view intent.
 */
package jp.gr.java_conf.kino.walkroid.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import jp.gr.java_conf.kino.walkroid.AppTest;
import jp.gr.java_conf.kino.walkroid.MainActivity;
import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.log.LogFragment;
import jp.gr.java_conf.kino.walkroid.others.Parameters;
import jp.gr.java_conf.kino.walkroid.service.StepCounterService;
import jp.gr.java_conf.kino.walkroid.steps.StepsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsFragmentTest extends AppTest {
    /**
     * Set by open(), which every test calls first.
     */
    private MainActivity activity;
    private ViewPager pager;
    private View settings;

    /** Opens the settings tab of an app installed before (km, 75 cm). */
    private void open() {
        // A saved VersionNumber marks an earlier install, so the app keeps km with a 75 cm step
        // instead of new-install defaults that follow the locale.
        app.getSharedPreferences("WalkroidPersistentData", Context.MODE_PRIVATE).edit()
                .putInt("VersionNumber", 16).commit();
        activity = launch();
        pager = (ViewPager) activity.findViewById(R.id.container);
        // Tab index 2 is the settings page; idling lets it attach before its view is read.
        showTab(2);
        settings = fragment(activity, SettingsFragment.class).getView();
    }

    private void showTab(int tab) {
        pager.setCurrentItem(tab);
        idle();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        settings.findViewById(id).performClick();
        idle();
    }

    /**
     * Reads a private boolean of the running service, so launch must already have started it.
     */
    private boolean serviceField(String name) throws Exception {
        Field field = StepCounterService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(service.get());
    }

    @Test
    public void mileConvertsTheStepLengthAndRelabelsEveryDistance() throws Exception {
        // One logged day of 10000 steps, which at 75 cm is 7.50 km.
        addDay(2026, 12, 16, 10000, 3600);
        open();
        View log = fragment(activity, LogFragment.class).getView();
        // The test waits until the log tab shows the total before reading any other log figure.
        waitUntil(() -> text(log, R.id.log_total_steps).equals("10,000"));
        assertEquals("7.50", text(log, R.id.log_total_dist));
        assertEquals("75.0", text(settings, R.id.settings_step_dist));
        assertEquals("Step length (cm)", text(settings, R.id.settings_step_dist_title));

        click(R.id.radio_button_dist_unit_mile);
        // 75 cm / 2.54 = 29.53 inches, shown with one decimal as 29.5.
        assertEquals("29.5", text(settings, R.id.settings_step_dist));
        assertEquals("Step length (inch)", text(settings, R.id.settings_step_dist_title));
        View steps = fragment(activity, StepsFragment.class).getView();
        assertEquals("mile", text(steps.findViewById(R.id.today_pane), R.id.dist_unit));
        assertEquals("mile", text(steps.findViewById(R.id.trip_pane), R.id.dist_unit));
        assertEquals("mile", text(log, R.id.log_dist_unit));
        // 10000 steps × 75 cm = 7.5 km, about 4.66 miles, so the total is recomputed, not just
        // relabelled.
        assertEquals("4.66", text(log, R.id.log_total_dist));

        click(R.id.radio_button_dist_unit_km);
        // Converting back lands exactly on 75.0, not the 74.9 that 29.5 × 2.54 would give, so the
        // stored length is not the rounded display value.
        assertEquals("75.0", text(settings, R.id.settings_step_dist));
        assertEquals("7.50", text(log, R.id.log_total_dist));
    }

    @Test
    public void aTypedStepLengthIsSavedOnTabChangeAndAnInvalidOneIsRefused() {
        open();
        ((TextView) settings.findViewById(R.id.settings_step_dist)).setText("80.04");
        // Leaving the tab saves the typed value, kept to one decimal: 80.04 becomes 80.0.
        showTab(0);
        assertEquals(80.0f, Parameters.getInstance(app).getStepDist(), 0f);

        showTab(2);
        settings = fragment(activity, SettingsFragment.class).getView();
        ((TextView) settings.findViewById(R.id.settings_step_dist)).setText("");
        // An empty field is refused: a toast shows and the saved 80.0 stays.
        showTab(1);
        assertEquals(app.getString(R.string.invalid_step_dist), ShadowToast.getTextOfLatestToast());
        assertEquals(80.0f, Parameters.getInstance(app).getStepDist(), 0f);
    }

    @Test
    public void checkBoxesReachParametersAndTheService() throws Exception {
        open();
        Parameters params = Parameters.getInstance(app);
        // By default the service runs in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // Power saving starts on, so the first click turns it off; only turning it on shows the
        // alert dialog.
        click(R.id.setting_power_savings_checkbox);
        assertEquals(false, params.isPowerSaving());
        assertEquals(false, serviceField("powerSaving"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PowerSavingsAlertDialog"));
        click(R.id.setting_power_savings_checkbox);
        assertEquals(true, params.isPowerSaving() && serviceField("powerSaving"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PowerSavingsAlertDialog"));

        click(R.id.setting_delay_counting_checkbox);
        assertEquals(true, params.isDelayCounting() && serviceField("delayCounting"));

        // Unchecking foreground service takes the running service out of the foreground at once.
        click(R.id.setting_foreground_service);
        assertEquals(false, params.isForegroundService());
        assertEquals(false, serviceField("foregroundService"));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void howToUseOpensTheWebSite() {
        open();
        // The link sends a VIEW intent for the how-to-use URL taken from resources.
        click(R.id.link_how_to_use);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(app.getString(R.string.url_how_to_use_web_site)), view.getData());
    }
}
