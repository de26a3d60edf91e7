/*
 * Backup-saving screen. The constructor wires a ViewModelLazy for SaveBackupViewModel and
 * registers an activity-result launcher before the fragment is attached. F passes the key "req key
 * confirm dialog", this fragment and a ConfirmDialogResultListener to c0 on whatever j() returns.
 * U fills two description texts from string resources, attaches click listeners to the permission
 * link and the save button, and starts four collectors against the view lifecycle owner. The view
 * model is built only on the first getViewModel call, and because its factory calls
 * requireContext, that call needs an attached fragment.
 */
package jp.gr.java_conf.kino.walkroid.ui.backup.save;

import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.fragment.app.n_2;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.ViewModelLazy;

import b8.a_2;

import c.d_2;

import c8.t_2;

import d3.y_2;

import jp.gr.java_conf.kino.walkroid.R;

import result.BackupLaunchResultCallback;

import s7.e_2;

import savebackup.ConfirmDialogResultListener;
import savebackup.PermissionDescriptionClickListener;
import savebackup.SaveBackupMessageCollector;
import savebackup.SaveBackupResultCollector;
import savebackup.SaveBackupStateCollector;
import savebackup.SaveBackupViewModel;
import savebackup.SaveBackupViewUpdater;
import savebackup.SaveButtonClickListener;

public final class SaveBackupFragment extends Fragment {
    public SaveBackupFragment() {
        super(R.layout.fragment_save_backup);
        // The factory calls requireContext(), which would fail here in the constructor, but
        // createViewModelLazy holds the producer until the lazy is first read.
        final a_2 factoryProducer = new ViewModelFactoryProducer(this);
        final a_2 ownerProducer = new FragmentProvider(this);
        // One lazily resolved owner shared by the store and extras producers.
        final e_2 ownerLazy = y_2.a(3, new StoreOwnerProvider(ownerProducer));
        this.viewModel = (ViewModelLazy) FragmentViewModelLazyKt.createViewModelLazy(
                this,
                t_2.a(SaveBackupViewModel.class),
                new ViewModelStoreProvider(ownerLazy),
                new CreationExtrasProvider(ownerLazy),
                factoryProducer
        );
        // registerForActivityResult must be called before the fragment reaches the created state,
        // so the launcher is registered here rather than in U. BackupLaunchResultCallback receives
        // the outcome along with this fragment.
        this.permissionLauncher = (n_2) registerForActivityResult(
                new d_2(),
                new BackupLaunchResultCallback(this)
        );
    }
    public final n_2 permissionLauncher;
    public final ViewModelLazy viewModel;
    /**
     * The first call resolves the lazy and builds SaveBackupViewModel through
     * ViewModelFactoryProducer if the store holds none; later calls return the instance already in
     * the store.
     */
    public final SaveBackupViewModel getViewModel() {
        return (SaveBackupViewModel) viewModel.getValue();
    }
    @Override
    public void F(Bundle savedInstanceState) {
        super.F(savedInstanceState);
        j().c0("req key confirm dialog", this, new ConfirmDialogResultListener(this));
    }
    @Override
    public void U(View view) {
        // Each description string goes through l0.b_2.a, and the TextView gets the returned
        // Spanned rather than the raw resource string.
        TextView descriptionTextView1 = view.findViewById(R.id.save_backup_description1);
        String htmlContent1 = getString(R.string.save_backup_description1);
        Spanned content1 = l0.b_2.a(htmlContent1);
        descriptionTextView1.setText(content1);
        TextView linkToPermissionDescription = view.findViewById(R.id.link_to_permission_description);
        linkToPermissionDescription.setOnClickListener(new PermissionDescriptionClickListener(this));
        Button executeSaveButton = view.findViewById(R.id.save_backup_button);
        executeSaveButton.setOnClickListener(new SaveButtonClickListener(this));
        TextView descriptionTextView2 = view.findViewById(R.id.save_backup_description2);
        String htmlContent2 = getString(R.string.save_backup_description2);
        Spanned content2 = l0.b_2.a(htmlContent2);
        descriptionTextView2.setText(content2);
        // Each collector runs in the view lifecycle scope.
        d.g_2.d(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), null, 0, new SaveBackupStateCollector(this, null), 3);
        d.g_2.d(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), null, 0, new SaveBackupMessageCollector(this, null), 3);
        // Unlike the other collectors, which receive only the fragment, SaveBackupViewUpdater also
        // receives the root view.
        d.g_2.d(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), null, 0, new SaveBackupViewUpdater(
                this,
                view,
                null
        ), 3);
        d.g_2.d(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), null, 0, new SaveBackupResultCollector(
                this,
                null
        ), 3);
    }
}
