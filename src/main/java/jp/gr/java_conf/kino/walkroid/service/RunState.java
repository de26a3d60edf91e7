/*
 * State for a confirmed walk. Each step adds one to the total, adds the gap since the previous
 * step to the walk time and updates the average step period. More than 2 s without a step returns
 * to IdleState.
 */
package jp.gr.java_conf.kino.walkroid.service;

final class RunState implements CountingState {
    private static final RunState singleton = new RunState();

    private static final long RUN2STOP_TIME = 2000000000L;  // 2.0sec

    private RunState() {
    }

    static CountingState getInstance() {
        return singleton;
    }

    @Override
    public void count(CountingSteps cs) {
        long curTime = cs.getCurTime();

        long period = curTime - cs.getLastStepTime();
        // The period is capped at 1 s for the average. Example: an average of 500 ms and a 600 ms
        // period give 500 * 0.95 + 600 * 0.05 = 505 ms.
        if (period > CountingSteps.MAX_STEP_PERIOD) period = CountingSteps.MAX_STEP_PERIOD;
        cs.setStepPeriod(period);
        long avg = cs.getAvgStepPeriod();
        avg = (long) (avg * (1.0f - CountingSteps.AVG_STEP_PERIOD_COEF)
                      + period * CountingSteps.AVG_STEP_PERIOD_COEF);
        cs.setAvgStepPeriod(avg);

        cs.incTotalCount();

        // Walk time uses the uncapped gap, so a 1.5 s gap adds 1.5 s even though the period was
        // capped at 1 s.
        long walkTime = curTime - cs.getLastStepTime();  // previous time is lastStepTime
        cs.incTotalWalkTime(walkTime);

        cs.setLastStepTime(curTime);
    }

    @Override
    public void notCount(CountingSteps cs) {
        long curTime = cs.getCurTime();
        long lastStepTime = cs.getLastStepTime();
        long period = curTime - lastStepTime;

        if (period > RUN2STOP_TIME) {  // no step for a while, back to idle
            cs.changeState(IdleState.getInstance());
        } else if (period < 0) {
            cs.setLastStepTime(curTime);
        }
    }

    @Override
    public String toString() {
        return "count state";
    }
}
