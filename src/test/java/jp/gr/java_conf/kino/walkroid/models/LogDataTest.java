package jp.gr.java_conf.kino.walkroid.models;

import org.junit.Test;

import jp.gr.java_conf.kino.walkroid.AppTest;

import static org.junit.Assert.assertEquals;

public class LogDataTest extends AppTest {
    @Test
    public void weekOfYearAndDayOfWeekFollowTheDate() {
        // Thursday 17 December 2026, in week 51 of a year whose weeks start on Sunday (Locale.US).
        LogData d = new LogData(1, 2026, 12, 17, 5000, 60);
        assertEquals(51, d.woy());
        assertEquals(5, d.dow());

        // 30 February rolls over to Monday 2 March, and the date stays as given.
        d.setDate(2026, 2, 30);
        assertEquals(10, d.woy());
        assertEquals(2, d.dow());
        assertEquals(30, d.date());
        assertEquals(5000, d.steps());
    }
}
