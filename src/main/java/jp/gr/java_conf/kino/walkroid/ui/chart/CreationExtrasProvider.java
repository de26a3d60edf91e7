/*
 * Produces creation extras for ChartViewModel. c() resolves the shared owner through
 * FragmentViewModelLazyKt.a and, when that owner implements HasDefaultViewModelProviderFactory,
 * hands back its default creation extras. Any other owner, or a null result, gives i1.a_2.a_3.b.
 */
package jp.gr.java_conf.kino.walkroid.ui.chart;

import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelStoreOwner;

import b8.a_2;

import c8.k_2;

import s7.e_2;

final class CreationExtrasProvider extends k_2 implements a_2 {
    /**
     * ChartFragment passes the same owner value to ViewModelStoreProvider, so the extras and the
     * store always come from one owner.
     */
    private final e_2 owner;
    @Override
    public Object c() {
        ViewModelStoreOwner storeOwner = FragmentViewModelLazyKt.a(owner);
        HasDefaultViewModelProviderFactory hasDefaultViewModelProviderFactory;
        if (storeOwner instanceof HasDefaultViewModelProviderFactory) {
            hasDefaultViewModelProviderFactory = (HasDefaultViewModelProviderFactory) storeOwner;
        } else {
            hasDefaultViewModelProviderFactory = null;
        }
        i1.a_2 extras = hasDefaultViewModelProviderFactory != null ? hasDefaultViewModelProviderFactory.getDefaultViewModelCreationExtras() : null;
        // Falls back to empty extras when the owner supplies none.
        return extras == null ? i1.a_2.a_3.b : extras;
    }
    CreationExtrasProvider(e_2 owner) {
        super(0);
        this.owner = owner;
    }
}
