/*
 * Lazily supplies the ViewModelStore of whatever owner ownerProducer returns at invoke time; a
 * result that is not a ViewModelStoreOwner throws ClassCastException.
 */
package com.mellelor.configapp;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

public final class ViewModelStoreLambda extends kotlin.jvm.internal.Lambda<ViewModelStore> implements kotlin.jvm.functions.Function0<ViewModelStore> {
    final kotlin.jvm.functions.Function0 ownerProducer;

    public ViewModelStoreLambda(
        kotlin.jvm.functions.Function0 ownerProducer
    ) {
        super(0);
        this.ownerProducer = ownerProducer;
    }

    @Override
    public final ViewModelStore invoke() {
        ViewModelStore viewModelStore = ((ViewModelStoreOwner) ownerProducer.invoke()).getViewModelStore();
        return viewModelStore;
    }
}
