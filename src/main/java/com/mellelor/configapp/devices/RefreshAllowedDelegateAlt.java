/*
 * Backs the refresh-allowed flag for BaseDevicesFragment's layout-taking constructor. After each
 * assignment it pushes the new value to the parent DevicesScanningFragment to enable or disable
 * swipe-to-refresh. The parent must be a DevicesScanningFragment whose view exists, or the cast or
 * its checkNotNull throws.
 */
package com.mellelor.configapp.devices;

import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ObservableProperty;
import kotlin.reflect.KProperty;

public final class RefreshAllowedDelegateAlt extends ObservableProperty<Boolean> {

    final DevicesScanningFragment.BaseDevicesFragment fragment;

    public RefreshAllowedDelegateAlt(Boolean initialValue, DevicesScanningFragment.BaseDevicesFragment fragment) {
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
