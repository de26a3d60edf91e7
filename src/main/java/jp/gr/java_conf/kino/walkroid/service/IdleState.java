/*
 * Stateless singleton for when no walk is in progress. Non-step samples are ignored. A step sets
 * the first and last step times, then either counts at once and switches to RunState, or holds the
 * step as tranCount 1 in TranState when delayed counting is on.
 */
package jp.gr.java_conf.kino.walkroid.service;

final class IdleState implements CountingState {
    private static final IdleState singleton = new IdleState();

    private IdleState() {
    }

    static CountingState getInstance() {
        return singleton;
    }

    @Override
    public void count(CountingSteps cs) {
        long t = cs.getCurTime();
        cs.setFirstStepTime(t);
        cs.setLastStepTime(t);
        if (cs.getDelayCounting()) {
            cs.setTranCount(1);
            cs.changeState(TranState.getInstance());
        } else {
            cs.incTotalCount();
            cs.changeState(RunState.getInstance());
        }
        // reset the average step period for a new walk
        cs.setAvgStepPeriod(CountingSteps.INIT_STEP_PERIOD);
    }

    @Override
    public void notCount(CountingSteps cs) {
        // do nothing
    }

    @Override
    public String toString() {
        return "idle state";
    }
}
