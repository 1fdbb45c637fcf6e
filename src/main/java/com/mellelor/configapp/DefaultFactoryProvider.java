/*
 * Kotlin Function0 that, when invoked, returns the activity's default ViewModel factory;
 * MainActivity2 gives it to ViewModelLazy so the factory is looked up only on first access.
 */
package com.mellelor.configapp;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DefaultFactoryProvider extends Lambda<ViewModelProvider.Factory> implements Function0<ViewModelProvider.Factory> {
    final ComponentActivity activity;

    public DefaultFactoryProvider(ComponentActivity activity) {
        // Declares an arity of 0 to the Kotlin Lambda base.
        super(0);
        this.activity = activity;
    }

    @Override
    public final ViewModelProvider.Factory invoke() { return this.activity.getDefaultViewModelProviderFactory(); }
}
