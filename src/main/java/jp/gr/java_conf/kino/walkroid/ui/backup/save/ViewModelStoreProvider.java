/*
 * c() returns the ViewModelStore of the owner that FragmentViewModelLazyKt.a yields from the
 * shared owner value. That is the same owner CreationExtrasProvider asks for its extras.
 */
package jp.gr.java_conf.kino.walkroid.ui.backup.save;

import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.ViewModelStore;

import b8.a_2;

import c8.k_2;

import s7.e_2;

final class ViewModelStoreProvider extends k_2 implements a_2 {
    private final e_2 owner;
    @Override
    public Object c() {
        ViewModelStore store = FragmentViewModelLazyKt.a(owner).getViewModelStore();
        return store;
    }
    ViewModelStoreProvider(e_2 owner) {
        super(0);
        this.owner = owner;
    }
}
