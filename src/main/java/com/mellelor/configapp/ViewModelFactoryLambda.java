/*
 * Lazily produces the ViewModel factory. It asks ownerProducer for the owner and uses that owner's
 * default factory when the owner implements HasDefaultViewModelProviderFactory, otherwise the
 * fragment's own default factory.
 */
package com.mellelor.configapp;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelProvider;

public final class ViewModelFactoryLambda extends kotlin.jvm.internal.Lambda<ViewModelProvider.Factory> implements kotlin.jvm.functions.Function0<ViewModelProvider.Factory> {
    final kotlin.jvm.functions.Function0 ownerProducer;
    final Fragment fragment;

    public ViewModelFactoryLambda(
        kotlin.jvm.functions.Function0 ownerProducer,
        Fragment fragment
    ) {
        super(0);

        this.ownerProducer = ownerProducer;
        this.fragment = fragment;
    }

    @Override
    public final ViewModelProvider.Factory invoke() {
        // The owner is fetched on every invoke rather than stored, so it reflects the producer's
        // current answer.
        Object ownerObj = ownerProducer.invoke();

        HasDefaultViewModelProviderFactory owner;

        if (ownerObj instanceof HasDefaultViewModelProviderFactory) {
            owner = (HasDefaultViewModelProviderFactory) ownerObj;
        } else {
            owner = null;
        }

        ViewModelProvider.Factory factory;

        if (owner != null) {
            factory = owner.getDefaultViewModelProviderFactory();
        } else {
            factory = null;
        }

        // This also covers an owner that returns no factory, leaving the fragment's factory as the
        // fallback.
        if (factory == null) {
            factory = fragment.getDefaultViewModelProviderFactory();
        }

        return factory;
    }
}
