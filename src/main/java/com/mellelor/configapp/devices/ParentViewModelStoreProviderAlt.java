/*
 * Returns the ViewModelStore of the owner the given provider yields, as
 * ParentViewModelStoreProvider does. BaseDevicesFragment's layout-taking constructor uses it with
 * ParentFragmentProvider so the child shares the parent's store. The provider's result must be a
 * ViewModelStoreOwner, or the cast throws ClassCastException.
 */
package com.mellelor.configapp.devices;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ParentViewModelStoreProviderAlt extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {

    final Function0 provider;

    public ParentViewModelStoreProviderAlt(Function0 provider) {
        super(0);
        this.provider = provider;
    }

    @Override
    public final ViewModelStore invoke() {
        ViewModelStore store = ((ViewModelStoreOwner)this.provider.invoke()).getViewModelStore();
        Intrinsics.checkNotNullExpressionValue(store, "ownerProducer().viewModelStore");
        return store;
    }
}
