package com.mellelor.configapp;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

/**
 * Resolves the store from ownerProducer on each call. The producer must return a
 * ViewModelStoreOwner, or the cast fails.
 */
public final class ViewModelStoreLambda extends d5.h_2<ViewModelStore> implements c5.a_2<ViewModelStore> {
    final c5.a_2 ownerProducer;

    public ViewModelStoreLambda(
        c5.a_2 ownerProducer
    ) {
        super(0);
        this.ownerProducer = ownerProducer;
    }

    @Override
    public final ViewModelStore b() {
        ViewModelStore viewModelStore = ((ViewModelStoreOwner) ownerProducer.b()).getViewModelStore();
        return viewModelStore;
    }
}
