package com.mellelor.configapp.devices;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevel.android.mrframework.DeviceInfo;

/**
 * Selection details for a touched row. The key is the device; the position is read from
 * holder.getBindingAdapterPosition() on every call, not stored.
 */
public final class DeviceItemDetails extends ItemDetailsLookup.ItemDetails<DeviceInfo> {

    private final DeviceInfo device;
    private final RecyclerView.ViewHolder holder;

    public DeviceItemDetails(final DeviceInfo device, final RecyclerView.ViewHolder holder) {
        super();

        this.device = device;
        this.holder = holder;
    }

    @Override
    public int getPosition() {
        return this.holder.getBindingAdapterPosition();
    }

    @Override
    public DeviceInfo getSelectionKey() {
        return this.device;
    }
}
