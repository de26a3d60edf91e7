/*
 * c() casts whatever the wrapped provider returns to ViewModelStoreOwner. With FragmentProvider
 * that value is the fragment itself; any value that is not a store owner would throw
 * ClassCastException.
 */
package jp.gr.java_conf.kino.walkroid.ui.backup.save;

import androidx.lifecycle.ViewModelStoreOwner;

import b8.a_2;

import c8.k_2;

final class StoreOwnerProvider extends k_2 implements a_2 {
    @Override
    public Object c() {
        return (ViewModelStoreOwner) fragmentProvider.c();
    }
    private final a_2 fragmentProvider;
    StoreOwnerProvider(a_2 fragmentProvider) {
        super(0);
        this.fragmentProvider = fragmentProvider;
    }
}
