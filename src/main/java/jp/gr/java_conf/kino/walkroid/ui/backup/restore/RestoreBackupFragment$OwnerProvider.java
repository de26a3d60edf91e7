package jp.gr.java_conf.kino.walkroid.ui.backup.restore;

import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RestoreBackupFragment$OwnerProvider extends Lambda implements Function0 {
    public final Function0 ownerProducer;

    public RestoreBackupFragment$OwnerProvider(Function0 ownerProducer) {
        super(0);
        this.ownerProducer = ownerProducer;
    }

    @Override
    public final Object invoke() {
        // Throws ClassCastException if the producer returns anything that is not a
        // ViewModelStoreOwner.
        return (ViewModelStoreOwner) this.ownerProducer.invoke();
    }
}
