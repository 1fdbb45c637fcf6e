/*
 * A no-argument function returning the ViewModelStore of the owner from ownerProducer, used as the
 * store argument of createViewModelLazy. The producer must return a ViewModelStoreOwner, and
 * anything else fails with a ClassCastException when invoked.
 */
package com.mellelor.configapp;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ViewModelStoreGetter extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {
    final Function0 ownerProducer;

    public ViewModelStoreGetter(Function0 ownerProducer) {
        super(0);
        this.ownerProducer = ownerProducer;
    }

        @Override
        public final ViewModelStore invoke() {
            // The owner is resolved on each call, so the store always belongs to the producer's
            // current owner.
            ViewModelStore viewModelStore = ((ViewModelStoreOwner) ownerProducer.invoke()).getViewModelStore();
            Intrinsics.checkNotNullExpressionValue(viewModelStore, "ownerProducer().viewModelStore");
            return viewModelStore;
        }

}
