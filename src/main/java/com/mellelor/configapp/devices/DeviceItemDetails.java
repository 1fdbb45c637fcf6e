package com.mellelor.configapp.devices;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevel.android.mrframework.DeviceInfo;

/**
 * Selection details for a touched row. The key is the device; the position is read from holder.k()
 * on every call, not stored.
 */
public final class DeviceItemDetails extends z0.p_2.a_2<DeviceInfo> {

    private final DeviceInfo device;
    private final RecyclerView.ViewHolder holder;

    public DeviceItemDetails(final DeviceInfo device, final RecyclerView.ViewHolder holder) {
        super();

        this.device = device;
        this.holder = holder;
    }

    @Override
    public int a() {
        return this.holder.k();
    }

    @Override
    public DeviceInfo b() {
        return this.device;
    }
}
