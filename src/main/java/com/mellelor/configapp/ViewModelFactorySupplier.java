package com.mellelor.configapp;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.f0_2;
import androidx.lifecycle.i_2;

import c5.Function0;
import support.collections.Lambda;

/**
 * Picks the factory lazily: the produced owner's own factory when it is an i_2 and supplies one,
 * otherwise the fragment's.
 */
public final class ViewModelFactorySupplier extends Lambda<f0_2.b_2> implements Function0<f0_2.b_2> {

    public ViewModelFactorySupplier(Function0 ownerProducer, Fragment fragment) {
        super(0);
        this.ownerProducer = ownerProducer;
        this.fragment = fragment;
    }

    @Override
    public final f0_2.b_2 invoke() {
        final Object producedOwner = ownerProducer.invoke();
        final i_2 owner;
        // A null owner, or one that is not an i_2, falls through to the fragment's factory.
        if (producedOwner instanceof i_2)
            owner = (i_2) producedOwner;
        else
            owner = null;
        f0_2.b_2 factory = null;
        if (owner != null) {
            factory = owner.l();
        }
        // This also covers an i_2 owner whose l() returns null.
        if (factory == null) {
            factory = fragment.l();
        }
        return factory;
    }

    final Function0 ownerProducer;
    final Fragment fragment;
}
