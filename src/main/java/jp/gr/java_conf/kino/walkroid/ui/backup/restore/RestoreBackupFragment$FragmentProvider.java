package jp.gr.java_conf.kino.walkroid.ui.backup.restore;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RestoreBackupFragment$FragmentProvider extends Lambda implements Function0 {
    public final Fragment fragment;

    public RestoreBackupFragment$FragmentProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        // Returns the fragment itself, making it the ViewModel store owner.
        return this.fragment;
    }
}
