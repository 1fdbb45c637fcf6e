/*
 * Supplies the parent fragment of a BaseDevicesFragment as the owner for its lazy view model, so
 * the child reuses the parent's store and factory. It is called only when the lazy resolves, and
 * requireParentFragment throws IllegalStateException if the fragment is not then attached under a
 * parent.
 */
package com.mellelor.configapp.devices;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ParentFragmentProvider extends Lambda<ViewModelStoreOwner> implements Function0<ViewModelStoreOwner> {

    final DevicesScanningFragment.BaseDevicesFragment fragment;

    ParentFragmentProvider(DevicesScanningFragment.BaseDevicesFragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final ViewModelStoreOwner invoke() {
        Fragment parent = this.fragment.requireParentFragment();
        Intrinsics.checkNotNullExpressionValue(parent, "requireParentFragment()");
        return parent;
    }
}
