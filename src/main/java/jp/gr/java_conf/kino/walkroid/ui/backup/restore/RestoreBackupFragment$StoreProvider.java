package jp.gr.java_conf.kino.walkroid.ui.backup.restore;

import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.ViewModelStore;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RestoreBackupFragment$StoreProvider extends Lambda implements Function0 {
    public final Lazy ownerLazy;

    public RestoreBackupFragment$StoreProvider(Lazy ownerLazy) {
        super(0);
        this.ownerLazy = ownerLazy;
    }

    @Override
    public final Object invoke() {
        // Resolving the lazy invokes the owner producer only on first use. Later calls reuse the
        // same owner. The check throws if the owner returns a null store.
        ViewModelStore viewModelStore = FragmentViewModelLazyKt.ownerOf(this.ownerLazy).getViewModelStore();
        Intrinsics.checkNotNullExpressionValue(viewModelStore, "owner.viewModelStore");
        return viewModelStore;
    }
}
