package com.mellelor.configapp;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import c5.a_2;

import support.collections.g_2;
import support.collections.h_2;

public final class ViewModelStoreGetter extends h_2<ViewModelStore> implements a_2<ViewModelStore> {
    final a_2 ownerProducer;

    public ViewModelStoreGetter(a_2 function0) {
        super(0);
        this.ownerProducer = function0;
    }

        @Override
        public final ViewModelStore b() {
            ViewModelStore viewModelStore = ((ViewModelStoreOwner) ownerProducer.b()).getViewModelStore();
            g_2.c(viewModelStore, "ownerProducer().viewModelStore");
            return viewModelStore;
        }

}
