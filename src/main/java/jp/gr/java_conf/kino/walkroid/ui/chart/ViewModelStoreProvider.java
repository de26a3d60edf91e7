/*
 * c() reads the ViewModelStore from the owner that FragmentViewModelLazyKt.a yields for the shared
 * owner value. That owner is the same one CreationExtrasProvider reads its extras from.
 */
package jp.gr.java_conf.kino.walkroid.ui.chart;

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
