/*
 * Kotlin Function0 that returns the activity's ViewModelStore when invoked; MainActivity2 gives it
 * to ViewModelLazy so the store is fetched on first access rather than during construction.
 */
package com.mellelor.configapp;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewModelStoreProvider extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {
    final ComponentActivity activity;

    public ViewModelStoreProvider(ComponentActivity activity) {
        // Declares an arity of 0 to the Kotlin Lambda base.
        super(0);
        this.activity = activity;
    }

    @Override
    public final ViewModelStore invoke() {
        ViewModelStore store = this.activity.getViewModelStore();
        return store;
    }
}
