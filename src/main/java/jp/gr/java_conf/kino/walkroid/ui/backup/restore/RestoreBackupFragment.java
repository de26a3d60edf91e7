/*
 * Drives the restore-backup screen, using a RestoreBackupViewModel scoped to this fragment that is
 * built lazily by a RestoreViewModelFactory from the context and the shared Container. The
 * constructor also registers a launcher that uses DocumentContract, and its result goes to
 * RestoreResultCallback. onCreate listens for the confirm dialog's fragment result. onViewCreated
 * wires the radio group, permission link and restore button to their listeners and starts five
 * coroutines on the view's lifecycle scope; these observe selection, state, messages, progress and
 * events. The nested Function0 classes hand the fragment, its store and its creation extras to the
 * view-model lazy.
 */
package jp.gr.java_conf.kino.walkroid.ui.backup.restore;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.ViewModelLazy;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;

import callback.ConfirmResultListener;
import callback.RestoreResultCallback;

import contract.DocumentContract;

import coroutines.Launcher;

import data.Container;

import jp.gr.java_conf.kino.walkroid.R;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import restore.CheckedChangeListener;
import restore.ObserveEventsJob;
import restore.ObserveMessageJob;
import restore.ObserveProgressJob;
import restore.ObserveSelectionJob;
import restore.ObserveStateJob;
import restore.OpenPermissionListener;
import restore.RestoreBackupViewModel;
import restore.RestoreClickListener;
import restore.RestoreViewModelFactory;

import util.Lazies;

public final class RestoreBackupFragment extends Fragment {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Built on the first getValue call, normally through getViewModel, not at construction.
     */
    public final ViewModelLazy viewModel;
    public final ActivityResultLauncher<?> restoreLauncher;
    /**
     * Set in onViewCreated; null until the view exists.
     */
    public RadioGroup radioGroup;

    public RestoreBackupFragment() {
        super(R.layout.fragment_restore_backup);

        // Runs only when the view model is first built, so requireContext must succeed then,
        // meaning the fragment must be attached.
        Function0<ViewModelProvider.Factory> viewModelFactoryProducer = new Function0<ViewModelProvider.Factory>() {
            @Override
            public ViewModelProvider.Factory invoke() {
                return new RestoreViewModelFactory(
                        requireContext(),
                        Container.Companion.getInstance(requireContext()));
            }
        };
        // the owner is resolved once and shared by the store and extras producers
        FragmentProvider fragmentProvider = new FragmentProvider(this);
        // OwnerProvider wraps FragmentProvider, so the owner is this fragment and the view model
        // lives in its own store, not the activity's.
        Lazy ownerLazy = Lazies.create(3, new OwnerProvider(fragmentProvider));
        viewModel = (ViewModelLazy) FragmentViewModelLazyKt.createViewModelLazy(
                this,
                Reflection.getOrCreateKotlinClass(RestoreBackupViewModel.class),
                new StoreProvider(ownerLazy),
                new ExtrasProvider(ownerLazy),
                viewModelFactoryProducer);
        // Registered in the constructor because activity-result launchers must be registered
        // before the fragment is created.
        restoreLauncher = registerForActivityResult(
                new DocumentContract(),
                new RestoreResultCallback(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With this fragment as lifecycle owner, the confirm dialog's result reaches
        // ConfirmResultListener only while the fragment is at least STARTED, and the listener is
        // removed once the fragment is destroyed; the key must match the one the dialog sets.
        getParentFragmentManager().setFragmentResultListener("req key confirm dialog",
                this,
                new ConfirmResultListener(this, 1));
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");

        radioGroup = view.findViewById(R.id.radio_group_restoration_type);
        radioGroup.setOnCheckedChangeListener(new CheckedChangeListener(this));
        // Each job runs in the view lifecycle's scope, so it is cancelled when the view is
        // destroyed and started again on the next onViewCreated.
        Launcher.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()),
                null, 0, new ObserveSelectionJob(this, null), 3);

        // Link to description about permission
        TextView permissionLink = view.findViewById(R.id.link_to_permission_description);
        permissionLink.setOnClickListener(new OpenPermissionListener(this));

        Button restoreBackup = view.findViewById(R.id.restore_backup_button);
        restoreBackup.setOnClickListener(new RestoreClickListener(this));

        Launcher.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()),
                null, 0, new ObserveStateJob(this, null), 3);
        Launcher.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()),
                null, 0, new ObserveMessageJob(this, null), 3);
        Launcher.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()),
                null, 0, new ObserveProgressJob(this, view, null), 3);
        Launcher.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()),
                null, 0, new ObserveEventsJob(this, null), 3);
    }

    /**
     * The first call builds the view model through the lazy; later calls return the same instance.
     */
    public final RestoreBackupViewModel getViewModel() {
        return (RestoreBackupViewModel) viewModel.getValue();
    }

    public static final class FragmentProvider extends Lambda implements Function0 {
        public final Fragment fragment;

        public FragmentProvider(Fragment fragment) {
            super(0);
            this.fragment = fragment;
        }

        @Override
        public final Object invoke() {
            return this.fragment;
        }
    }

    /**
     * Casts whatever its producer returns to ViewModelStoreOwner; here that is the fragment.
     */
    public static final class OwnerProvider extends Lambda implements Function0 {
        public final Function0 ownerProducer;

        public OwnerProvider(Function0 ownerProducer) {
            super(0);
            this.ownerProducer = ownerProducer;
        }

        @Override
        public final Object invoke() {
            return (ViewModelStoreOwner) this.ownerProducer.invoke();
        }
    }

    public static final class StoreProvider extends Lambda implements Function0 {
        public final Lazy ownerLazy;

        public StoreProvider(Lazy ownerLazy) {
            super(0);
            this.ownerLazy = ownerLazy;
        }

        @Override
        public final Object invoke() {
            // Reads the owner from the shared lazy, so the store and the extras come from the same
            // owner.
            ViewModelStore viewModelStore = FragmentViewModelLazyKt.ownerOf(this.ownerLazy).getViewModelStore();
            Intrinsics.checkNotNullExpressionValue(viewModelStore, "owner.viewModelStore");
            return viewModelStore;
        }
    }

    /**
     * Uses the owner's default creation extras when it offers them; a Fragment does, so here they
     * are the fragment's defaults.
     */
    public static final class ExtrasProvider extends Lambda implements Function0 {
        public final Lazy ownerLazy;

        public ExtrasProvider(Lazy ownerLazy) {
            super(0);
            this.ownerLazy = ownerLazy;
        }

        @Override
        public final Object invoke() {
            ViewModelStoreOwner owner = FragmentViewModelLazyKt.ownerOf(this.ownerLazy);
            HasDefaultViewModelProviderFactory hasDefaultViewModelProviderFactory = null;
            if (owner instanceof HasDefaultViewModelProviderFactory) {
                hasDefaultViewModelProviderFactory = (HasDefaultViewModelProviderFactory) owner;
            }
            CreationExtras creationExtras = hasDefaultViewModelProviderFactory != null ? hasDefaultViewModelProviderFactory.getDefaultViewModelCreationExtras() : null;
            // A null from the owner also falls back to the empty extras.
            return creationExtras == null ? CreationExtras.Empty.INSTANCE : creationExtras;
        }
    }
}
