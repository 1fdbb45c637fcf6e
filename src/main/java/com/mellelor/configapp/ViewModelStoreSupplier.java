package com.mellelor.configapp;

import androidx.lifecycle.g0_2;
import androidx.lifecycle.h0_2;

import c5.Function0;
import support.collections.Lambda;

/**
 * Gives the view model store of whatever owner the producer returns. The producer runs on each
 * invoke, and its result must be an h0_2 or the cast throws.
 */
public final class ViewModelStoreSupplier extends Lambda<g0_2> implements Function0<g0_2> {

    public ViewModelStoreSupplier(Function0 ownerProducer) {
        super(0);
        this.ownerProducer = ownerProducer;
    }

    @Override
    public final g0_2 invoke() {
        final g0_2 viewModelStore = ((h0_2) ownerProducer.invoke()).j();
        return viewModelStore;
    }

    final Function0 ownerProducer;
}
