package jp.gr.java_conf.kino.walkroid.log;

import android.content.ContentUris;

import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.others.ConfirmDialog;
import jp.gr.java_conf.kino.walkroid.providers.Log;

/**
 * Asks before one day is deleted; OK deletes the row whose id is the "id" argument.
 */
public class ConfirmDeleteLogItemDialog extends ConfirmDialog {
    @Override
    protected int getMessageId() {
        return R.string.confirm_delete_log_item;
    }

    @Override
    protected void onConfirmed() {
        long id = getArguments().getLong("id");
        getActivity().getContentResolver().delete(
                ContentUris.withAppendedId(Log.Daily.CONTENT_URI, id), null, null);
    }
}
