/*
 * A no-argument function that picks the ViewModelProvider.Factory for a lazily created view model.
 * It uses the default factory of the owner from ownerProducer when it has one, otherwise the
 * fragment's own default factory. RequestsFragment pairs it with ViewModelStoreGetter on the same
 * producer, so the store and the factory follow one owner.
 */
package com.mellelor.configapp;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ViewModelFactoryGetter extends Lambda<ViewModelProvider.Factory> implements Function0<ViewModelProvider.Factory> {
    final Fragment fragment;
    final Function0 ownerProducer;

    public ViewModelFactoryGetter(Function0 ownerProducer, Fragment fragment) {
        super(0);
        this.ownerProducer = ownerProducer;
        this.fragment = fragment;
    }

        @Override
        public final ViewModelProvider.Factory invoke() {
            HasDefaultViewModelProviderFactory hasDefaultViewModelProviderFactory;
            // The owner is fetched on each invoke, not when this object is created.
            Object owner = this.ownerProducer.invoke();
            if (owner instanceof HasDefaultViewModelProviderFactory) {
                hasDefaultViewModelProviderFactory = (HasDefaultViewModelProviderFactory) owner;
            } else {
                hasDefaultViewModelProviderFactory = null;
            }
            ViewModelProvider.Factory defaultViewModelProviderFactory = null;
            if (hasDefaultViewModelProviderFactory != null) {
                defaultViewModelProviderFactory = hasDefaultViewModelProviderFactory.getDefaultViewModelProviderFactory();
            }
            // The fragment's factory is also the fallback when the owner lacks
            // HasDefaultViewModelProviderFactory or returns null.
            if (defaultViewModelProviderFactory == null) {
                defaultViewModelProviderFactory = this.fragment.getDefaultViewModelProviderFactory();
            }
            // Throws if neither source yields a factory.
            Intrinsics.checkNotNullExpressionValue(defaultViewModelProviderFactory, "(ownerProducer() as? Has…tViewModelProviderFactory");
            return defaultViewModelProviderFactory;
        }

}
