/*
 * Always returns the fragment it was built with, so DevicesScanningFragment's view model store and
 * factory both come from that fragment itself.
 */
package com.mellelor.configapp.devices;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SelfFragmentProvider extends Lambda<Fragment> implements Function0<Fragment> {

    final Fragment fragment;

    public SelfFragmentProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final Fragment invoke() {
        return this.fragment;
    }
}
