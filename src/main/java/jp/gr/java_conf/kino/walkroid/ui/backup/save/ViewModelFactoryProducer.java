/*
 * Builds a new SaveBackupViewModelFactory from the fragment's context on every c() call.
 * requireContext throws IllegalStateException if the fragment is not attached.
 */
package jp.gr.java_conf.kino.walkroid.ui.backup.save;

import b8.a_2;

import c8.k_2;

import savebackup.SaveBackupViewModelFactory;

final class ViewModelFactoryProducer extends k_2 implements a_2 {
    private final SaveBackupFragment fragment;
    @Override
    public Object c() {
        return new SaveBackupViewModelFactory(fragment.requireContext());
    }
    ViewModelFactoryProducer(SaveBackupFragment fragment) {
        super(0);
        this.fragment = fragment;
    }
}
