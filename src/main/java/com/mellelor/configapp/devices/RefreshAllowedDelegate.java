/*
 * Backs BaseDevicesFragment's refresh-allowed flag as an observable Boolean. After each assignment
 * it pushes the new value to the parent DevicesScanningFragment, enabling or disabling
 * swipe-to-refresh. The parent must be a DevicesScanningFragment whose view exists, or the cast or
 * the parent's checkNotNull throws.
 */
package com.mellelor.configapp.devices;

import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ObservableProperty;
import kotlin.reflect.KProperty;

public final class RefreshAllowedDelegate extends ObservableProperty<Boolean> {

    final DevicesScanningFragment.BaseDevicesFragment fragment;

    public RefreshAllowedDelegate(Boolean initialValue, DevicesScanningFragment.BaseDevicesFragment fragment) {
        super(initialValue);
        this.fragment = fragment;
    }

    @Override
    protected void afterChange(KProperty<?> property, Boolean oldValue, Boolean newValue) {
        Intrinsics.checkNotNullParameter(property, "property");
        // oldValue is ignored, so assigning an unchanged value repeats the call to the parent.
        DevicesScanningFragment.setRefreshEnabled((DevicesScanningFragment)this.fragment.requireParentFragment(), newValue);
    }
}
