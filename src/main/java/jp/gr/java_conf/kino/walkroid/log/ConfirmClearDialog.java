package jp.gr.java_conf.kino.walkroid.log;

import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.others.ConfirmDialog;

/**
 * Asks before the whole log is cleared; OK reports to LogFragment.
 */
public class ConfirmClearDialog extends ConfirmDialog {
    @Override
    protected int getMessageId() {
        return R.string.confirm_clear_log;
    }
}
