/*
 * Turns timestamped accelerometer samples into step counts and walking time. action drops samples
 * that come too soon, go back in time or follow a long gap. It removes a slowly tracked gravity
 * estimate, takes the motion along gravity and smooths it with a ring-buffer FIR kernel chosen
 * from the average sampling interval. A step is a negative swing past an adaptive threshold
 * followed by a positive one. Samples that pass the noise gate go to the current CountingState as
 * count or notCount, and the states update this object's counters through its setters and replace
 * themselves via changeState. Listeners get the filtered signal for each processed sample and the
 * new total on each increment.
 */
package jp.gr.java_conf.kino.walkroid.service;

import java.util.ArrayList;

import jp.gr.java_conf.kino.walkroid.others.Constants;
import jp.gr.java_conf.kino.walkroid.others.MyLog;
import jp.gr.java_conf.kino.walkroid.others.MyTimer;

public final class CountingSteps {
    /**
     * Floor for the swing amplitude. Comparisons are made on squared values, so the floor acts as
     * 0.49.
     */
    private static final float THRESHOLD_MIN = 0.7f;

    /**
     * With accMeanSqrValue 4 (RMS 2), the threshold amplitude is 2 * 0.5 = 1.0.
     */
    private static final float THR_COEF = 0.5f;
    private static final float GRAVITY_COEF = 0.98f;
    private static final float ACC_SQR_COEF = 0.01f;

    /**
     * AVG_STEP_PERIOD_COEF weights the newest period in the states' running average. The periods
     * below are in nanoseconds: a 0.5 s seed, a 1 s cap per step and a 0.2 s minimum in TranState.
     */
    public static final float AVG_STEP_PERIOD_COEF = 0.05f;
    public static final long INIT_STEP_PERIOD = 500000000L;
    public static final long MAX_STEP_PERIOD = 1000000000L;
    public static final long MIN_STEP_PERIOD = 200000000L;

    /**
     * These are limits on the average interval, in ns, between filter types 0 and 1 (25 ms) and
     * between types 1 and 2 (35 ms). With THR_HYSTERESIS, switching up needs 2 ms more and
     * switching down 2 ms less.
     */
    private static final long THR_DT_FILT_0_1 = 25000000L;
    private static final long THR_DT_FILT_1_2 = 35000000L;

    private static final long THR_HYSTERESIS = 2000000L;

    private static final float AVG_DT_COEF = 0.005f;

    private static final int PERIOD_CALC_ABSGRAV = 100;

    /**
     * The noise gate needs the filtered RMS to be at least 3.6 times the high-pass RMS; it checks
     * this on mean squares, as 12.96.
     */
    private static final float HF_NOISE_COEF = 3.6f;
    private static final float HF_SQR_COEF = 0.04f;
    private float hfMeanSqrValue;  // change by action()
    private float accMeanSqrValue;  // change by action()

    /**
     * A gap over 0.5 s is taken as a resume after sleep, and that sample is skipped.
     */
    private static final long MAX_DT = 500000000L;
    private static final long MIN_DT = 15000000L;

    // member variable
    private final ArrayList<OnAccDataChangedListener> accDataChangedListeners =
                                                                            new ArrayList<>();

    private final ArrayList<OnStepCountsChangedListener> stepCountsChangedListeners =
                                                                            new ArrayList<>();

    /**
     * Set by a negative swing past the threshold and cleared by a count, so each count needs a
     * fresh negative swing first.
     */
    private boolean isThresholdPos = false;  // change by action()

    private long curTime = -1;  // init value is invalid value
    private long firstStepTime = -1;  // init value is invalid value
    private long lastStepTime = -1;  // init value is invalid value
    /**
     * Steps pending in TranState, added to totalCount only when the walk is confirmed.
     */
    private long tranCount = 0;
    private long totalCount = 0;  // change by setTotalStepCount(), incTotalCount()
    private long totalWalkTime = 0;
    private long stepPeriod = 0;
    private long avgStepPeriod = MAX_STEP_PERIOD;
    private long prevTime = -1;
    /**
     * Starts at 0 and rises slowly, so filter type 0 is used at first whatever the real sampling
     * rate is.
     */
    private long avgdt = 0;
    private CountingState state = IdleState.getInstance();
    private long min_dt = MIN_DT;  // minimum sampling interval in ns
    private boolean initGravity = false;  // change by action()

    private final float[] gravity = new float[3];  // change by action()
    private final float[] motion = new float[3];  // change by action()

    private int counterCalcAbsGrav = 0;  // change by action()
    /**
     * Stays zero until the first gravity magnitude is computed, or when that magnitude is zero.
     * calcMotionValue then sums the motion components instead of projecting them.
     */
    private float invAbsGravity = 0.0f;  // change by action()
    /**
     * Triangular kernels whose weights each sum to 1, so a constant input passes unchanged. Type 0
     * has 11 taps, type 1 has 7 and type 2 has 5.
     */
    private final float[] FILT_COEF0 = {
            1.0f / 36.0f, 2.0f / 36.0f, 3.0f / 36.0f, 4.0f / 36.0f, 5.0f / 36.0f, 6.0f / 36.0f,
            5.0f / 36.0f, 4.0f / 36.0f, 3.0f / 36.0f, 2.0f / 36.0f, 1.0f / 36.0f};
    private final float[] FILT_COEF1 = {
            1.0f / 16.0f, 2.0f / 16.0f, 3.0f / 16.0f, 4.0f / 16.0f,
            3.0f / 16.0f, 2.0f / 16.0f, 1.0f / 16.0f};
    private final float[] FILT_COEF2 = {
            2.0f / 18.0f, 4.0f / 18.0f, 6.0f / 18.0f, 4.0f / 18.0f, 2.0f / 18.0f};
    private float[] filt_coef;  // change by selectFilter()
    private int filt_type;  // change by selectFilter()
    /**
     * The alternating signs sum to 0, so a constant input yields 0 and only fast sample-to-sample
     * changes remain. Every filter type uses this kernel.
     */
    private final float[] HP_FILT_COEF0 = {
            -1.0f / 36.0f, 2.0f / 36.0f, -3.0f / 36.0f, 4.0f / 36.0f, -5.0f / 36.0f, 6.0f / 36.0f,
            -5.0f / 36.0f, 4.0f / 36.0f, -3.0f / 36.0f, 2.0f / 36.0f, -1.0f / 36.0f};
    private float[] hp_filt_coef;
    /**
     * Ring buffer sized to the longest kernel, 11 slots. The newest sample sits just before
     * next_data_pos.
     */
    private final float[] rawData;
    private int next_data_pos;  // change by pushData()

    /**
     * When true, IdleState opens a tentative walk in TranState instead of counting the first step
     * at once.
     */
    private boolean delayCounting;

    // Constructor
    public CountingSteps() {
        filt_type = 0;
        filt_coef = FILT_COEF0;

        hp_filt_coef = HP_FILT_COEF0;
        rawData = new float[Math.max(Math.max(FILT_COEF0.length, FILT_COEF1.length),
                Math.max(FILT_COEF2.length, HP_FILT_COEF0.length))];
        next_data_pos = 0;
    }

    /**
     * Called for each processed sample, before the noise gate. It receives the filtered value, the
     * threshold as an amplitude, the filtered RMS and 3.6 times the high-pass RMS.
     */
    public interface OnAccDataChangedListener {
        void onAccDataChanged(
                float lpfAccValue, float thresholdValue, float accRMSValue, float hfRMSValue);
    }

    public void addOnAccDataChangedListener(OnAccDataChangedListener l) {
        accDataChangedListeners.add(l);
        MyLog.d(Constants.TAG, "CountingSteps#addOnAccDataChangedListener: " + l
                            + "\nnum of listeners = " + accDataChangedListeners.size());
    }

    public void removeOnAccDataChangedListener(OnAccDataChangedListener l) {
        boolean res = accDataChangedListeners.remove(l);
        MyLog.d(Constants.TAG, "CountingSteps#removeOnAccDataChangedListener: " + l
                            + "\nres = " + res
                            + "\nnum of listeners = " + accDataChangedListeners.size());
    }

    public interface OnStepCountsChangedListener {
        void onStepCountsChanged(long totalStepCount);
    }

    public void addOnStepCountsChangedListener(OnStepCountsChangedListener l) {
        stepCountsChangedListeners.add(l);
        MyLog.w(Constants.TAG, "num stepCountsChangedListeners = "
                            + stepCountsChangedListeners.size());
    }

    public void removeOnStepCountsChangedListener(OnStepCountsChangedListener l) {
        stepCountsChangedListeners.remove(l);
    }

    /**
     * Called by the states from count or notCount. The new state handles the next sample.
     */
    public void changeState(CountingState s) {
        state = s;
    }

    public void action(long t, float ax, float ay, float az, MyTimer.TimerInterface sleepTimer) {
        // On the first call dt is 0, which is below min_dt, so that sample only seeds prevTime.
        if (prevTime < 0) {  // prevTime is negative only first time
            prevTime = t;
        }

        curTime = t;
        long dt = curTime - prevTime;
        // When time goes backward, prevTime is resynced and the sample is dropped.
        if (dt < 0) {  // something wrong
            MyLog.e(Constants.TAG, "CountingSteps#action: dt is negative value: curTime = "
                    + curTime + ", prevTime = " + prevTime + ", dt = " + dt + ", something wrong");
            prevTime = curTime;
            return;
        }

        // prevTime is not advanced here, so a burst is thinned: with samples every 5 ms and min_dt
        // 15 ms, every third sample is accepted.
        if (dt < min_dt) {
            // Ignore for too short timing (duplication ? bug ?)
            return;
        }

        // Advanced before the MAX_DT check so that the next sample is timed from this one.
        prevTime = curTime;  // For next callback

        if (dt > MAX_DT) {  // 長時間スリープ後の起動対応
            // long time sleep, skip this sample
            return;
        }

        // Example: avgdt 20 ms and dt 40 ms give 20 * 0.995 + 40 * 0.005 = 20.1 ms.
        avgdt = (long) (avgdt * (1.0f - AVG_DT_COEF) + dt * AVG_DT_COEF);
        float val = calcMotionValue(ax, ay, az);

        selectFilter(avgdt, dt);

        // Pushed before filtering, so both filters include this sample.
        pushData(val);
        float lpf_val = lp_filter();
        float hpf_val = hp_filter();
        float squared_val = lpf_val * lpf_val;

        accMeanSqrValue =
                        accMeanSqrValue * (1.0f - ACC_SQR_COEF) + ACC_SQR_COEF * squared_val;
        // This is a squared threshold. accMeanSqrValue 4 gives max(1.0, 0.49) = 1.0, so |lpf_val|
        // must exceed 1.0. Below an accMeanSqrValue of 1.96, the floor of 0.49 applies.
        float threshold =
                        Math.max(accMeanSqrValue * THR_COEF * THR_COEF, THRESHOLD_MIN * THRESHOLD_MIN);

        hfMeanSqrValue =
                        hfMeanSqrValue * (1.0f - HF_SQR_COEF) + HF_SQR_COEF * hpf_val * hpf_val;

        // send changed Acceleration data to the event listener
        for (OnAccDataChangedListener listener : accDataChangedListeners) {
            float accRMSValue = (float)Math.sqrt(accMeanSqrValue);
            float hfRMSValue = (float)Math.sqrt(hfMeanSqrValue);
            listener.onAccDataChanged(lpf_val, (float)Math.sqrt(threshold),
                                                            accRMSValue, HF_NOISE_COEF * hfRMSValue);

        }

        // The gate applies only to filter type 0. A gated sample reaches no state, so the RunState
        // and TranState timeouts are not checked on it.
        if (filt_type == 0 && accMeanSqrValue < hfMeanSqrValue * HF_NOISE_COEF * HF_NOISE_COEF) {
            // This filter is to remove high frequency noise. This is not required move counting.
            return;
        } else if (isThresholdPos && 0 < lpf_val && threshold < squared_val) {
            // Reset on every counted step, before the state handles it.
            sleepTimer.reset(Constants.PERIOD_SLEEP);
            isThresholdPos = false;  // be requie nagative count for next
            // Count processing
            state.count(this);
        } else if (!isThresholdPos && lpf_val < 0 && threshold < squared_val) {
            // A negative swing only arms the next count and is reported to the state as a
            // non-step.
            isThresholdPos = true;  // ready for next count
            // not count processing
            state.notCount(this);
        } else {
            // not count processing
            state.notCount(this);
        }
    }

    /**
     * Gravity is a low-pass of the raw axes that takes 2% of each new sample. The result is the
     * dot product of (raw minus gravity) with gravity, divided by the gravity magnitude, which is
     * the motion along gravity.
     */
    private float calcMotionValue(float ax, float ay, float az) {
        if (initGravity) {
            gravity[0] = gravity[0] * GRAVITY_COEF + ax * (1.0f - GRAVITY_COEF);
            gravity[1] = gravity[1] * GRAVITY_COEF + ay * (1.0f - GRAVITY_COEF);
            gravity[2] = gravity[2] * GRAVITY_COEF + az * (1.0f - GRAVITY_COEF);
        } else {
            gravity[0] = ax;
            gravity[1] = ay;
            gravity[2] = az;
            initGravity = true;
        }

        // The counter first equals 100 on the 101st call, so the first 100 samples use the
        // fallback sum. After that the magnitude is refreshed every 100 calls.
        if (counterCalcAbsGrav == PERIOD_CALC_ABSGRAV) {
            float absGravity =
                    gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2];
            absGravity = (float) Math.sqrt(absGravity);
            if (absGravity != 0.0f) {
                invAbsGravity = 1.0f / absGravity;
            } else {
                invAbsGravity = 0.0f;
            }
            counterCalcAbsGrav = 0;
        }
        counterCalcAbsGrav++;

        motion[0] = ax - gravity[0];
        motion[1] = ay - gravity[1];
        motion[2] = az - gravity[2];

        float val;
        if (invAbsGravity != 0.0f) {
            // component of the motion along the gravity direction
            val = (motion[0] * gravity[0]) + (motion[1] * gravity[1]) + (motion[2] * gravity[2]);
            val *= invAbsGravity;
        } else {
            val = motion[0] + motion[1] + motion[2];
        }
        return val;
    }

    private void pushData(float data) {
        rawData[next_data_pos] = data;
        next_data_pos++;
        if (rawData.length <= next_data_pos) {
            next_data_pos = 0;
        }
    }

    /**
     * Weights the newest filt_coef.length samples, oldest first. Example: with next_data_pos 3 and
     * 7 taps, reading starts at 3 - 7 + 11 = 7 and covers slots 7..10, then 0..2. Slots not yet
     * written still hold 0.
     */
    private float lp_filter() {
        float val = 0;
        int data_pos = next_data_pos - filt_coef.length;
        if (data_pos < 0) {
            data_pos += rawData.length;
        }
        for (float coef : filt_coef) {
            val += rawData[data_pos] * coef;
            data_pos++;
            if (rawData.length <= data_pos) {
                data_pos = 0;
            }
        }
        return val;
    }

    /**
     * Walks the buffer the same way as lp_filter. The 11-tap kernel spans the whole buffer.
     */
    private float hp_filter() {
        float val = 0;
        int data_pos = next_data_pos - hp_filt_coef.length;
        if (data_pos < 0) {
            data_pos += rawData.length;
        }
        for (float coef : hp_filt_coef) {
            val += rawData[data_pos] * coef;
            data_pos++;
            if (rawData.length <= data_pos) {
                data_pos = 0;
            }
        }
        return val;
    }

    /**
     * Changes the filter type by at most one step per call, based on the average interval dt;
     * cur_dt is only logged. It moves from 0 to 1 above 27 ms, from 1 to 0 below 23 ms, from 1 to
     * 2 above 37 ms and from 2 to 1 below 33 ms, so going from 0 to 2 takes two calls.
     */
    private void selectFilter(long dt, long cur_dt) {
        switch (filt_type) {
            case 0:
                if (THR_DT_FILT_0_1 + THR_HYSTERESIS < dt) {
                    filt_type = 1;
                    filt_coef = FILT_COEF1;
                    MyLog.d(Constants.TAG, "filter was changed to type 0 to 1, avg dt = "
                                        + dt / 1000L / 1000L + ", cur dt = "
                                        + cur_dt / 1000L / 1000L);
                    hp_filt_coef = HP_FILT_COEF0;
                }
                break;
            case 1:
                if (dt < THR_DT_FILT_0_1 - THR_HYSTERESIS) {
                    filt_type = 0;
                    filt_coef = FILT_COEF0;
                    MyLog.d(Constants.TAG, "filter was changed to type 1 to 0, avg dt = "
                                        + dt / 1000L / 1000L + ", cur dt = "
                                        + cur_dt / 1000L / 1000L);
                    hp_filt_coef = HP_FILT_COEF0;
                } else if (THR_DT_FILT_1_2 + THR_HYSTERESIS < dt) {
                    filt_type = 2;
                    filt_coef = FILT_COEF2;
                    MyLog.d(Constants.TAG, "filter was changed to type 1 to 2, avg dt = "
                                        + dt / 1000L / 1000L + ", cur dt = "
                                        + cur_dt / 1000L / 1000L);
                    hp_filt_coef = HP_FILT_COEF0;
                }
                break;
            default:
                if (dt < THR_DT_FILT_1_2 - THR_HYSTERESIS) {
                    filt_type = 1;
                    filt_coef = FILT_COEF1;
                    MyLog.d(Constants.TAG, "filter was changed to type 2 to 1, avg dt = "
                                        + dt / 1000L / 1000L + ", cur dt = "
                                        + cur_dt / 1000L / 1000L);
                    hp_filt_coef = HP_FILT_COEF0;
                }
                break;
        }
    }

    public int getFilterType() {
        return filt_type;
    }

    public long getTotalStepCount() {
        return totalCount;
    }

    /**
     * Unlike incTotalCount, this notifies no step listener.
     */
    public void setTotalStepCount(long c) {
        totalCount = c;
    }

    public long getCurTime() {
        return curTime;
    }

    public long getFirstStepTime() {
        return firstStepTime;
    }

    public void setFirstStepTime(long t) {
        firstStepTime = t;
    }

    public long getLastStepTime() {
        return lastStepTime;
    }

    public void setLastStepTime(long t) {
        lastStepTime = t;
    }

    public long getTranCount() {
        return tranCount;
    }

    public void setTranCount(long c) {
        tranCount = c;
    }

    public void incTranCount() {
        tranCount++;
    }

    public long getStepPeriod() {
        return stepPeriod;
    }

    public void setStepPeriod(long p) {
        stepPeriod = p;
    }

    public long getAvgStepPeriod() {
        return avgStepPeriod;
    }

    public void setAvgStepPeriod(long p) {
        avgStepPeriod = p;
    }

    public void incTotalCount() {
        incTotalCount(1);
    }

    /**
     * Listeners get the new total once per call, so a batch from TranState produces a single
     * notification.
     */
    public void incTotalCount(long c) {
        totalCount += c;
        for (OnStepCountsChangedListener listener : stepCountsChangedListeners) {
            listener.onStepCountsChanged(totalCount);
        }
    }

    public long getTotalWalkTime() {
        return totalWalkTime;
    }

    public void setTotalWalkTime(long t) {
        totalWalkTime = t;
    }

    public void incTotalWalkTime(long t) {
        totalWalkTime += t;
    }

    /**
     * Returns milliseconds, truncated from the nanosecond min_dt: the default of 15,000,000 ns
     * reads as 15.
     */
    public long getSamplingPeriod() {
        return min_dt / 1000L / 1000L;
    }

    /**
     * Takes milliseconds: 20 becomes 20,000,000 ns, the shortest gap that action accepts.
     */
    public void setSamplingPeriod(long t) {
        min_dt = t * 1000L * 1000L;
    }

    public boolean getDelayCounting() {
        return delayCounting;
    }

    public void setDelayCounting(boolean b) {
        delayCounting = b;
    }
}
