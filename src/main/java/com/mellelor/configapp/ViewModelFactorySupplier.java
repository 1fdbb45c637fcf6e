package com.mellelor.configapp;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Picks the factory lazily: the produced owner's own factory when it is a
 * HasDefaultViewModelProviderFactory and supplies one, otherwise the fragment's.
 */
public final class ViewModelFactorySupplier extends Lambda<ViewModelProvider.Factory> implements Function0<ViewModelProvider.Factory> {

    public ViewModelFactorySupplier(Function0 ownerProducer, Fragment fragment) {
        super(0);
        this.ownerProducer = ownerProducer;
        this.fragment = fragment;
    }

    @Override
    public final ViewModelProvider.Factory invoke() {
        final Object producedOwner = ownerProducer.invoke();
        final HasDefaultViewModelProviderFactory owner;
        // A null owner, or one without a default factory, falls through to the fragment's factory.
        if (producedOwner instanceof HasDefaultViewModelProviderFactory)
            owner = (HasDefaultViewModelProviderFactory) producedOwner;
        else
            owner = null;
        ViewModelProvider.Factory factory = null;
        if (owner != null) {
            factory = owner.getDefaultViewModelProviderFactory();
        }
        // This also covers such an owner whose factory is null.
        if (factory == null) {
            factory = fragment.getDefaultViewModelProviderFactory();
        }
        return factory;
    }

    final Function0 ownerProducer;
    final Fragment fragment;
}
