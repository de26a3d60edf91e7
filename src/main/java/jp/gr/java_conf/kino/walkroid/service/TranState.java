/*
 * State for a tentative walk. Steps build up in tranCount and are added to the total only once the
 * walk has lasted over 2 s since its first step; the state then switches to RunState. A step less
 * than 0.2 s after the previous one, or 1.5 s without a step, returns to IdleState, and the
 * pending steps are not added.
 */
package jp.gr.java_conf.kino.walkroid.service;

final class TranState implements CountingState {
    private static final TranState singleton = new TranState();

    private static final long RUN_TIME = 2000000000L;  // 2.0sec
    private static final long TRAN2STOP_TIME = 1500000000L;  // 1.5sec

    private TranState() {
    }

    static CountingState getInstance() {
        return singleton;
    }

    @Override
    public void count(CountingSteps cs) {
        long curTime = cs.getCurTime();  // current time
        long period = curTime - cs.getLastStepTime();
        if (period > CountingSteps.MAX_STEP_PERIOD) period = CountingSteps.MAX_STEP_PERIOD;
        cs.setStepPeriod(period);
        long avg = cs.getAvgStepPeriod();
        avg = (long) (avg * (1.0f - CountingSteps.AVG_STEP_PERIOD_COEF)
                      + period * CountingSteps.AVG_STEP_PERIOD_COEF);
        cs.setAvgStepPeriod(avg);
        // A step sooner than the minimum period is noise: the tentative walk ends uncounted.
        if (period < CountingSteps.MIN_STEP_PERIOD) {  // under value to return IDLE state
            cs.changeState(IdleState.getInstance());  // 移動しない
            return;
        }

        cs.incTranCount();
        cs.setLastStepTime(curTime);
        long firstStepTime = cs.getFirstStepTime();
        long walkTime = curTime - firstStepTime;
        // Example: with steps at 0, 0.5, ..., 2.5 s, IdleState sets tranCount to 1 and each later
        // step adds 1. At 2.0 s the walk time is not over 2 s, but at 2.5 s it is, so 6 steps and
        // 2.5 s of walk time are added.
        if (walkTime > RUN_TIME) {
            cs.incTotalCount(cs.getTranCount());
            cs.incTotalWalkTime(walkTime);
            cs.changeState(RunState.getInstance());  // 一定時間以上歩けば、歩数に加算されるし、stateはRUNになる
        } else if (walkTime < 0) {
            cs.setFirstStepTime(curTime);
        }
    }

    @Override
    public void notCount(CountingSteps cs) {
        long curTime = cs.getCurTime();  // current time
        long lastStepTime = cs.getLastStepTime();
        long period = curTime - lastStepTime;

        if (period > TRAN2STOP_TIME) {  // 一定時間以上歩かなければstateはIDLEになる
            cs.changeState(IdleState.getInstance());
        } else if (period < 0) {  // この状況がありなのかわからないが、一応対処
            cs.setLastStepTime(curTime);
        }
    }

    @Override
    public String toString() {
        return "tran state";
    }
}
