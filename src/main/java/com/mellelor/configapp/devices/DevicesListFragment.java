package com.mellelor.configapp.devices;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.InsetItemDecoration;
import com.mellelor.configapp.R;

import java.util.Objects;

import z0.e0_2;
import z0.j0_2;
import z0.k0_2;

/**
 * Lists scanned devices. A tap forwards one device; several devices chosen through the selection
 * tracker are forwarded from the action mode.
 */
public final class DevicesListFragment extends DevicesScanningFragment.BaseDevicesFragment {

    private j0_2<DeviceInfo> selectionTracker = null;

    public DevicesListFragment() {
        super(R.layout.devices_list);
    }

    private RecyclerView recyclerView;

    @Override
    public void Q0(final Bundle outState) {
        super.Q0(outState);

        // The tracker exists only between onViewCreated and B0; outside that window no selection
        // is saved.
        if (selectionTracker != null)
            selectionTracker.p(outState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.readers_list_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        final InsetItemDecoration itemDecoration =
                new InsetItemDecoration(
                        y1(),
                        1,
                        P().getDimension(R.dimen.divider_inset), 0);
        recyclerView.h(itemDecoration);

        // Rows are keyed by DeviceInfo through the view model's key provider, so a selection
        // follows its device when the sorted list reorders.
        selectionTracker =
                new j0_2.a_2<DeviceInfo>(
                        "selection",
                        recyclerView, getViewModel().getKeyProvider(),
                        new DeviceDetailsLookup(recyclerView, getViewModel()),
                        k0_2.c(DeviceInfo.class))
                        .a();
        selectionTracker.a(selectionObserver);
        selectionTracker.o(savedInstanceState);
    }

    @Override
    public void B0() {
        super.B0();

        // The tracker is nulled before the action mode is finished. The close handler and
        // selection observer check for this null.
        this.selectionTracker = null;

        if (this.actionMode != null) {
            this.actionMode.c();
        }
        this.actionMode = null;

        this.recyclerView.setAdapter(null);
        this.recyclerView = null;
    }
    
    private final j.b_2.a_2 actionModeCallback =
            new j.b_2.a_2() {

                @Override
                public boolean c(final j.b_2 mode, final Menu menu) {
                    mode.f().inflate(R.menu.forward, menu);
                    return true;
                }

                @Override
                public boolean d(final j.b_2 mode, final Menu menu) {
                    return false;
                }

                @Override
                public boolean a(final j.b_2 mode, final MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_item_forward_selections: {
                            // The selection is copied into an array first. An empty selection
                            // forwards nothing, but the mode still closes.
                            final e0_2<DeviceInfo> selection = selectionTracker.j();
                            final DeviceInfo[] devices = new DeviceInfo[selection.size()];
                            int index = 0;
                            for (final DeviceInfo info : selection) {
                                devices[index++] = info;
                            }
                            if (devices.length > 0) {
                                updateDevices(devices);
                            }
                            mode.c();
                            return true;
                        }
                        default: return false;
                    }
                }

                @Override
                public void b(final j.b_2 mode) {
                    // B0 nulls the tracker before finishing the mode, so this can run with no
                    // tracker.
                    if (selectionTracker != null) {
                        selectionTracker.e();
                    }
                    actionMode = null;
                }
            };

    private final DeviceListAdapter adapter =
            new DeviceListAdapter() {

                private final androidx.recyclerview.widget.q_2 listCallback =
                        new androidx.recyclerview.widget.b_2(this);

                void selectItem(final DeviceViewHolder holder, final View view) {
                    // A tap forwards only this device, read at the holder's current position.
                    final DeviceInfo[] device = {getItem(holder.k()).getDeviceInfo()};
                    updateDevices(device);
                }

                @Override
                DeviceItem getItem(final int position) {
                    return getViewModel().getDevice(position);
                }

                @Override
                boolean isSelected(final DeviceItem device) {
                    return selectionTracker.m(device.getDeviceInfo());
                }

                @Override
                public void v(final DeviceViewHolder holder) {
                    super.v(holder);
                    // Set in v and cleared in w, so a holder keeps a click listener only between
                    // those calls.
                    holder.itemView.setOnClickListener(v -> selectItem(holder, v));
                }

                @Override
                public void w(final DeviceViewHolder holder) {
                    super.w(holder);
                    holder.itemView.setOnClickListener(null);
                }

                @Override
                public int e() {
                    return getViewModel().getDevicesCount();
                }

                @Override
                public void p(final RecyclerView recyclerView) {
                    super.p(recyclerView);

                    // The view model outlives this adapter. Registering in p and removing in t
                    // keeps the two paired.
                    getViewModel().addListUpdateCallback(listCallback);
                }

                @Override
                public void t(final RecyclerView recyclerView) {
                    super.t(recyclerView);

                    getViewModel().removeListUpdateCallback(listCallback);
                }
            };

    private j.b_2 actionMode;

    private final j0_2.b_2<DeviceInfo> selectionObserver =
            new j0_2.b_2<DeviceInfo>() {

                @Override
                public void b() {
                    super.b();
                    if (selectionTracker == null) {
                        return;
                    }

                    // Every selection change stops the scan, so the list stops changing while
                    // devices are picked.
                    getViewModel().interruptRefreshing();

                    final int itemCount = selectionTracker.j().size();
                    if (itemCount > 0) {
                        // The mode opens on the first selected item, is retitled with the count on
                        // later changes, and is finished when the count drops to zero.
                        if (actionMode == null) {
                            actionMode =
                                    Objects.requireNonNull(
                                            ((e.b_2) DevicesListFragment.this.w1())
                                                    .O(actionModeCallback));
                        }
                        actionMode.r(getString(R.string.selected_count, itemCount));
                    } else if (actionMode != null) {
                        actionMode.c();
                        actionMode = null;
                    }

                    // Refresh is allowed only while nothing is selected.
                    setRefreshAllowed(itemCount == 0);
                }

                @Override
                public void e() {
                    super.e();

                    // Unlike b(), this does not stop the scan and only opens a mode when none is
                    // showing.
                    final int itemCount = selectionTracker.j().size();
                    if (itemCount > 0 && actionMode == null) {
                                actionMode =
                                        Objects.requireNonNull(
                                                ((e.b_2) DevicesListFragment.this.w1())
                                                        .O(actionModeCallback));
                                actionMode.r(getString(R.string.selected_count, itemCount));
                            }

                    setRefreshAllowed(itemCount == 0);
                }
            };
}
