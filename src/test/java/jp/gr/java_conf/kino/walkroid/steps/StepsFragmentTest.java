/*
 * Launches MainActivity, walks with AppTest's synthetic accelerometer and checks the steps tab.
 * The today and trip panes show the same count, distance and unit while the trip has run as long
 * as the day. The select button cycles the trips, and clear asks for confirmation and then zeroes
 * only the trip. The start/stop button turns sensor listening, the foreground notification and the
 * meter colour off and on.
 */
package jp.gr.java_conf.kino.walkroid.steps;

import android.content.DialogInterface;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import jp.gr.java_conf.kino.walkroid.AppTest;
import jp.gr.java_conf.kino.walkroid.MainActivity;
import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.service.StepCounterService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StepsFragmentTest extends AppTest {
    private MainActivity activity;
    private View steps;

    /**
     * No VersionNumber is saved, so the app starts as a new install with locale defaults.
     */
    private void open() {
        activity = launch();
        steps = fragment(activity, StepsFragment.class).getView();
    }

    private String text(int paneId, int id) {
        return ((TextView) steps.findViewById(paneId).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) steps.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        steps.findViewById(id).performClick();
        idle();
    }

    @Test
    public void metersShowTodaysAndTheTripsStepsDistanceAndWalkTime() {
        open();
        walk(0, 5, 3);
        StepCounterService s = service.get();
        long count = s.iGetTodaysCount();
        assertTrue(count > 0);

        // A new install in Locale.US counts in miles with a 30 inch step.
        String dist = String.format("%.2f", count * 30 * 0.0000157828282f);
        // 0.0000157828282 is miles per inch (1/63360), so 100 steps × 30 in = 3000 in ≈ 0.047 mi,
        // shown as 0.05; %05d pads the count to five digits, as 00100.
        for (int pane : new int[]{R.id.today_pane, R.id.trip_pane}) {
            assertEquals(String.format("%05d", count), text(pane, R.id.steps_meter));
            assertEquals(dist, text(pane, R.id.dist_meter));
            assertEquals("mile", text(pane, R.id.dist_unit));
        }
        // The titles are drawn at each step, before that step's time is added.
        String title = text(R.id.today_meter_title);
        // The bracketed walk time is HH:MM:SS and lies between 1 and 4 s here, because the last
        // step's time is not yet drawn.
        assertTrue(title, title.matches("Today \\(00:00:0[1-4]\\)"));
        // substring(6) drops "Today ", so the trip title must carry the same bracketed time.
        assertEquals("Trip 1 " + title.substring(6), text(R.id.trip_meter_title));
    }

    @Test
    public void selectCyclesTheTripsAndClearSetsTheTripToZero() {
        open();
        walk(0, 5, 3);
        String today = text(R.id.today_pane, R.id.steps_meter);

        // Select goes from Trip 1 to Trip 2 and then back to Trip 1.
        click(R.id.select_button);
        assertTrue(text(R.id.trip_meter_title).startsWith("Trip 2 "));
        click(R.id.select_button);
        assertTrue(text(R.id.trip_meter_title).startsWith("Trip 1 "));

        click(R.id.clear_button);
        // Cancelling the dialog leaves the trip untouched, so its count still equals today's.
        click(dialog(activity, "ConfirmResetDialog"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(today, text(R.id.trip_pane, R.id.steps_meter));
        click(R.id.clear_button);
        click(dialog(activity, "ConfirmResetDialog"), DialogInterface.BUTTON_POSITIVE);
        // Confirming zeroes the trip's steps and time while today's count stays.
        assertEquals("00000", text(R.id.trip_pane, R.id.steps_meter));
        assertEquals("Trip 1 (00:00:00)", text(R.id.trip_meter_title));
        assertEquals(today, text(R.id.today_pane, R.id.steps_meter));
    }

    @Test
    public void startStopTurnsTheCounterOffAndOn() {
        open();
        // The sensor manager is kept to check its listeners after each click.
        SensorManager sm = (SensorManager) app.getSystemService(SensorManager.class);
        TextView meter = (TextView) steps.findViewById(R.id.today_pane).findViewById(R.id.steps_meter);
        assertEquals("Stop", text(R.id.start_stop_button));
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);

        // Stop unregisters from the sensor, ends foreground mode and recolours the meter with
        // steps_meter_color_stop; a second click restores all three.
        click(R.id.start_stop_button);
        assertEquals("Start", text(R.id.start_stop_button));
        assertEquals(app.getResources().getColor(R.color.steps_meter_color_stop), meter.getCurrentTextColor());
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        click(R.id.start_stop_button);
        assertEquals("Stop", text(R.id.start_stop_button));
        assertEquals(app.getResources().getColor(R.color.steps_meter_color_walk), meter.getCurrentTextColor());
        assertFalse(shadowOf(sm).getListeners().isEmpty());
        assertFalse(shadowOf(service.get()).isForegroundStopped());
    }
}
