/*
 * Maps a touch event to the selection details of the device row under it, for the RecyclerView
 * selection library. The holder's adapter position is checked against the view model's current
 * device count, and the DeviceInfo at that position becomes the selection key. A touch outside
 * every row, or on a position out of range, gives null.
 */
package com.mellelor.configapp.devices;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevel.android.mrframework.DeviceInfo;

public final class DeviceDetailsLookup extends ItemDetailsLookup<DeviceInfo> {

    private final RecyclerView recyclerView;
    private final DevicesListViewModel model;

    public  DeviceDetailsLookup(final RecyclerView recyclerView, final DevicesListViewModel model) {
        super();

        this.recyclerView = recyclerView;
        this.model = model;
    }

    @Override
    public ItemDetailsLookup.ItemDetails<DeviceInfo> getItemDetails(final MotionEvent e) {
        final View view = this.recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (view == null) {
            return null;
        }
        final RecyclerView.ViewHolder holder = this.recyclerView.getChildViewHolder(view);
        final int position = holder.getAbsoluteAdapterPosition();
        // getAbsoluteAdapterPosition gives -1 for a holder without a position, which the lower
        // bound rejects; the upper bound keeps getDevice inside the differ's current list.
        if (position >= 0 && position < this.model.getDevicesCount()) {
            final DeviceInfo info = this.model.getDevice(position).getDeviceInfo();
            return new DeviceItemDetails(info, holder);
        }

        return null;
    }

}
