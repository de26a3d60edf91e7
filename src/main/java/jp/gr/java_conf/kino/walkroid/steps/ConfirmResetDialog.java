package jp.gr.java_conf.kino.walkroid.steps;

import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.others.ConfirmDialog;

/**
 * Asks before the current trip is set to zero; OK reports to StepsFragment.
 */
public class ConfirmResetDialog extends ConfirmDialog {
    @Override
    protected int getMessageId() {
        return R.string.confirm_reset_trip;
    }
}
