/*
 * Pins the text MyUtils gives for durations: hours keep counting past 24 instead of wrapping, and
 * a negative value becomes a dash.
 */
package jp.gr.java_conf.kino.walkroid.others;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MyUtilsTest {
    @Test
    public void timesAreShownInHoursThatDoNotWrapAndNegativeAsADash() {
        assertEquals("01:02:05", MyUtils.formatSecToHMS(3725));
        assertEquals("25:00:00", MyUtils.formatSecToHMS(90000));
        assertEquals("-", MyUtils.formatSecToHMS(-1));
        // Nanoseconds are cut to whole seconds.
        assertEquals("01:02:05", MyUtils.formatNanoSecToHMS(3725999999999L));
    }

    @Test
    public void hoursAndMinutesRoundToTheNearestMinute() {
        // 89 s is 1 min 29 s, short of the half minute, so it rounds down to 00:01; 90 s is
        // exactly half and rounds up to 00:02.
        assertEquals("00:01", MyUtils.formatSecToHM(89));
        assertEquals("00:02", MyUtils.formatSecToHM(90));
        assertEquals("25:00", MyUtils.formatSecToHM(90000));
        assertEquals("-", MyUtils.formatSecToHM(-5));
    }
}
