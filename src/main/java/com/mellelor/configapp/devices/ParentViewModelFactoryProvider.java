/*
 * Chooses the ViewModelProvider.Factory for a lazy view model. It takes the default factory of the
 * owner returned by provider and falls back to the given fragment's own default factory. Paired
 * with ParentFragmentProvider, it lets a child fragment create the shared view model with the
 * parent's factory.
 */
package com.mellelor.configapp.devices;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ParentViewModelFactoryProvider extends Lambda<ViewModelProvider.Factory> implements Function0<ViewModelProvider.Factory> {

    final Function0 provider;

    final Fragment fragment;

    public ParentViewModelFactoryProvider(Function0 provider, Fragment fragment) {
        super(0);
        this.provider = provider;
        this.fragment = fragment;
    }

    @Override
    public final ViewModelProvider.Factory invoke() {
        // The owner is fetched on each invoke, which happens when the lazy view model is first
        // resolved.
        Object owner = this.provider.invoke();
        ViewModelProvider.Factory factory = null;
        // An owner that does not implement HasDefaultViewModelProviderFactory is treated as
        // absent. For example, a plain ViewModelStoreOwner leads to
        // fragment.getDefaultViewModelProviderFactory().
        if (owner instanceof HasDefaultViewModelProviderFactory) {
            owner = (HasDefaultViewModelProviderFactory)owner;
        } else {
            owner = null;
        }

        if (owner != null) {
            factory = ((HasDefaultViewModelProviderFactory)owner).getDefaultViewModelProviderFactory();
        }

        // Also covers an owner whose default factory is null.
        if (factory == null) {
            factory = this.fragment.getDefaultViewModelProviderFactory();
        }

        // The chosen factory must be non-null; this check throws otherwise.
        Intrinsics.checkNotNullExpressionValue(factory, "(ownerProducer() as? Has…tViewModelProviderFactory");
        return factory;
    }
}
