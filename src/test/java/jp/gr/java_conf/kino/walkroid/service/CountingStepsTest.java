/*
 * Feeds synthetic vertical acceleration straight into CountingSteps, without the service, to check
 * when its step and walk-time totals grow. Cases cover delay counting that holds a walk's steps
 * until it lasts long enough, pauses that end a walk, samples dropped for their timing, and noise
 * that blocks counting. Times are in nanoseconds, and chained swing calls each start from the time
 * the previous one returned.
 */
package jp.gr.java_conf.kino.walkroid.service;

import org.junit.Before;
import org.junit.Test;

import jp.gr.java_conf.kino.walkroid.AppTest;
import jp.gr.java_conf.kino.walkroid.others.MyTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CountingStepsTest extends AppTest {
    /**
     * One millisecond in nanoseconds, the unit of sample times.
     */
    private static final long MS = 1000000L;

    private CountingSteps counter(boolean delayCounting) {
        CountingSteps cs = new CountingSteps();
        cs.setDelayCounting(delayCounting);
        return cs;
    }

    private MyTimer.TimerInterface sleepTimer;

    @Before
    public void makeSleepTimer() {
        // Built anew before each test, and every sample is handed this timer.
        sleepTimer = new MyTimer().addMyTimerListener(null, false, 600);
    }

    private Accelerometer to(final CountingSteps cs) {
        // Only the z axis is fed; x and y stay 0.
        return (t, z) -> cs.action(t, 0, 0, z, sleepTimer);
    }

    /** Walks for walk1 seconds, stands still for pause seconds, then walks for walk2 seconds. */
    private CountingSteps walk(CountingSteps cs, double walk1, double pause, double walk2) {
        // Each phase samples every 20 ms from where the previous one ended, and the pause passes 0
        // where the walks pass 3.
        long t = swing(to(cs), 0, walk1, 20 * MS, 3, 2);
        t = swing(to(cs), t, pause, 20 * MS, 0, 2);
        swing(to(cs), t, walk2, 20 * MS, 3, 2);
        return cs;
    }

    @Test
    public void delayCountingHoldsStepsUntilTheWalkLastsOverTwoSeconds() {
        CountingSteps now = walk(counter(false), 1.9, 0, 0);
        CountingSteps delayed = walk(counter(true), 1.9, 0, 0);
        assertTrue(now.getTotalStepCount() > 0);
        // A 1.9 s walk is not over two seconds, so delayed counting drops its held steps; a 4 s
        // walk gets its held steps and time back, matching immediate counting.
        assertEquals(0, delayed.getTotalStepCount());

        now = walk(counter(false), 4, 0, 0);
        delayed = walk(counter(true), 4, 0, 0);
        assertEquals(now.getTotalStepCount(), delayed.getTotalStepCount());
        assertEquals(now.getTotalWalkTime(), delayed.getTotalWalkTime());
    }

    @Test
    public void stepsUnderAFifthOfASecondApartEndATentativeWalkUncounted() {
        CountingSteps cs = counter(true);
        long t = swing(to(cs), 0, 1.9, 20 * MS, 3, 2);
        // After 1.9 s of tentative walking, this faster, larger swing must not confirm the walk.
        swing(to(cs), t, 1, 20 * MS, 20, 6);
        assertEquals(0, cs.getTotalStepCount());
    }

    @Test
    public void aPauseOverTwoSecondsEndsAWalkAndOverOneAndAHalfATentativeOne() {
        CountingSteps shortPause = walk(counter(false), 3, 1, 2);
        CountingSteps longPause = walk(counter(false), 3, 3, 2);
        // A 1 s pause and a 3 s pause give the same steps; only the walk time differs.
        assertEquals(shortPause.getTotalStepCount(), longPause.getTotalStepCount());
        // Only a walk that goes on counts the pause as walking time.
        assertTrue(shortPause.getTotalWalkTime() - longPause.getTotalWalkTime() > 1000 * MS);

        // With delayed counting, 1 s and 1.5 s of walking around a 0.8 s pause count, but a 2 s
        // pause ends the tentative walk and 1.5 s alone is not enough.
        assertTrue(walk(counter(true), 1, 0.8, 1.5).getTotalStepCount() > 0);
        assertEquals(0, walk(counter(true), 1, 2, 1.5).getTotalStepCount());
    }

    @Test
    public void samplesTooCloseAfterALongGapOrBackwardsAreDropped() {
        // The filter follows the average interval of the samples it takes: over 27 ms is type 1,
        // over 37 ms type 2.
        final CountingSteps close = counter(false);
        swing((t, z) -> {
            to(close).sample(t, z);
            // With samples 30 ms apart, the extra sample 5 ms after each is dropped, so the
            // average interval stays 30 ms: type 1.
            to(close).sample(t + 5 * MS, -50);
        }, 0, 20, 30 * MS, 3, 2);
        assertEquals(1, close.getFilterType());

        final CountingSteps backwards = counter(false);
        swing((t, z) -> {
            to(backwards).sample(t, z);
            // The sample 10 ms back restarts the interval, so the next real one comes 40 ms later,
            // over 37 ms: type 2.
            to(backwards).sample(t - 10 * MS, -50);
        }, 0, 20, 30 * MS, 3, 2);
        // Each sample back in time restarts the interval from it.
        assertEquals(2, backwards.getFilterType());

        CountingSteps gaps = counter(false);
        // Samples 600 ms apart leave type 0. The next call continues at 120 s with 400 ms spacing
        // and reaches type 2.
        swing(to(gaps), 0, 120, 600 * MS, 3, 0.1);
        assertEquals(0, gaps.getFilterType());
        swing(to(gaps), 120 * 1000 * MS, 120, 400 * MS, 3, 0.1);
        assertEquals(2, gaps.getFilterType());
    }

    @Test
    public void highFrequencyNoiseClosesTheGate() {
        final CountingSteps walk = counter(false);
        swing(to(walk), 0, 5, 20 * MS, 3, 2);
        assertTrue(walk.getTotalStepCount() > 0);

        final CountingSteps noisy = counter(false);
        final Accelerometer phone = to(noisy);
        // t advances 20 ms per sample, so the offset flips between +6 and -6 on every sample. This
        // rides on the same 5 s swing that counts steps above.
        swing((t, z) -> phone.sample(t, z + ((t / (20 * MS)) % 2 == 0 ? 6 : -6)), 0, 5, 20 * MS, 3, 2);
        assertEquals(0, noisy.getTotalStepCount());
    }
}
