/*
 * c() returns the fragment it was built with on every call, and StoreOwnerProvider casts that
 * fragment to a store owner.
 */
package jp.gr.java_conf.kino.walkroid.ui.backup.save;

import androidx.fragment.app.Fragment;

import b8.a_2;

import c8.k_2;

final class FragmentProvider extends k_2 implements a_2 {
    private final Fragment fragment;
    @Override
    public Object c() {
        return fragment;
    }
    FragmentProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }
}
