package com.mellelor.configapp.devices;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevel.android.mrframework.DeviceInfo;

/**
 * Maps a touch point to the device row under it, for the selection tracker.
 */
public final class DeviceDetailsLookup extends z0.p_2<DeviceInfo> {

    private final RecyclerView recyclerView;
    private final DevicesListViewModel model;

    public  DeviceDetailsLookup(final RecyclerView recyclerView, final DevicesListViewModel model) {
        super();

        this.recyclerView = recyclerView;
        this.model = model;
    }

    @Override
    public z0.p_2.a_2<DeviceInfo> a(final MotionEvent e) {
        final View view = this.recyclerView.findChildViewUnder(e.getX(), e.getY());
        // A touch between rows or outside the list gives null.
        if (view == null) {
            return null;
        }
        final RecyclerView.ViewHolder holder = this.recyclerView.h0(view);
        final int position = holder.j();
        // Positions outside 0..count-1 give null instead of an index error from getDevice.
        if (position >= 0 && position < this.model.getDevicesCount()) {
            final DeviceInfo info = this.model.getDevice(position).getDeviceInfo();
            return new DeviceItemDetails(info, holder);
        }

        return null;
    }

}
