/*
 * Shows a fixed screen that renders the permission description string resource as formatted text
 * in the layout's description view.
 */
package jp.gr.java_conf.kino.walkroid.ui.backup;

import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.gr.java_conf.kino.walkroid.R;

import kotlin.jvm.internal.Intrinsics;

import text.HtmlFormat;

public final class PermissionDescriptionFragment extends Fragment {
    public PermissionDescriptionFragment() {
        super(R.layout.fragment_permission_description);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");

        TextView textView = view.findViewById(R.id.description);
        String content = getString(R.string.permission_description);
        // The resource holds markup, so it is turned into a Spanned and appears styled rather than
        // as literal tags.
        Spanned spanned = HtmlFormat.fromHtml(content);
        textView.setText(spanned);
    }
}
