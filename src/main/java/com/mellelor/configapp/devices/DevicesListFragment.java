/*
 * Lists scanned devices and lets the user pick devices in two ways: a tap chooses one, and the
 * selection library can choose several, which go to chooseDevices. The adapter reads its items and
 * count straight from the view model and registers for the model's list updates while attached to
 * the RecyclerView. The selection tracker, built in onViewCreated, drives a contextual action
 * mode. While anything is selected the scan is stopped, refresh is disallowed and the mode shows
 * the count, and the mode's forward item passes every selected device on. onDestroyView drops the
 * tracker, then the mode, then the adapter link.
 */
package com.mellelor.configapp.devices;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.selection.Selection;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.AdapterListUpdateCallback;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.InsetItemDecoration;
import com.mellelor.configapp.R;

import java.util.Objects;

public final class DevicesListFragment extends DevicesScanningFragment.BaseDevicesFragment {

    /**
     * Keyed by DeviceInfo; created in onViewCreated and nulled in onDestroyView.
     */
    private SelectionTracker<DeviceInfo> selectionTracker = null;

    public DevicesListFragment() {
        super(R.layout.devices_list);
    }

    private RecyclerView recyclerView;

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The tracker exists only between onViewCreated and onDestroyView; outside that window no
        // selection is saved.
        if (selectionTracker != null)
            selectionTracker.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.readers_list_recycler_view);
        recyclerView.setHasFixedSize(true);
        // The adapter is a field, so one instance outlives view recreation; attaching it here
        // registers its list callback with the view model.
        recyclerView.setAdapter(adapter);
        final InsetItemDecoration itemDecoration =
                new InsetItemDecoration(
                        requireContext(),
                        DividerItemDecoration.VERTICAL,
                        getResources().getDimension(R.dimen.divider_inset), 0);
        recyclerView.addItemDecoration(itemDecoration);

        // The key provider maps DeviceInfo keys to indexes in the differ's current list, and
        // parcelable storage lets the selection go into and come back from the Bundle.
        selectionTracker =
                new SelectionTracker.Builder<DeviceInfo>(
                        "selection",
                        recyclerView, getViewModel().getKeyProvider(),
                        new DeviceDetailsLookup(recyclerView, getViewModel()),
                        StorageStrategy.createParcelableStorage(DeviceInfo.class))
                        .build();
        selectionTracker.addObserver(selectionObserver);
        // The observer is added first, so a selection restored from the Bundle reaches
        // onSelectionRestored, which reopens the action mode.
        selectionTracker.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The tracker is nulled before the mode is finished, so onDestroyActionMode skips
        // clearSelection and the observer's null guard skips its work during teardown.
        this.selectionTracker = null;

        if (this.actionMode != null) {
            this.actionMode.finish();
        }
        this.actionMode = null;

        // Detaching the adapter runs onDetachedFromRecyclerView, which removes its callback, so
        // the view model stops sending list updates to it.
        this.recyclerView.setAdapter(null);
        this.recyclerView = null;
    }
    
    private final ActionMode.Callback actionModeCallback =
            new ActionMode.Callback() {

                @Override
                public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.forward, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                    // Returning false reports that the menu needed no change.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_item_forward_selections: {
                            // Copies the selection into an array in iteration order. An empty
                            // selection skips chooseDevices. The mode is finished in either case,
                            // and onDestroyActionMode then clears the selection.
                            final Selection<DeviceInfo> selection = selectionTracker.getSelection();
                            final DeviceInfo[] devices = new DeviceInfo[selection.size()];
                            int index = 0;
                            for (final DeviceInfo info : selection) {
                                devices[index++] = info;
                            }
                            if (devices.length > 0) {
                                chooseDevices(devices);
                            }
                            mode.finish();
                            return true;
                        }
                        // Any other item is reported as not handled.
                        default: return false;
                    }
                }

                @Override
                public void onDestroyActionMode(final ActionMode mode) {
                    // onDestroyView nulls the tracker before finishing the mode, so this can run with
                    // no tracker.
                    if (selectionTracker != null) {
                        selectionTracker.clearSelection();
                    }
                    // Forgetting the mode lets the observer start a fresh one on the next
                    // selection.
                    actionMode = null;
                }
            };

    private final DeviceListAdapter adapter =
            new DeviceListAdapter() {

                // Bound to this adapter, so each update the view model's differ reports becomes
                // the matching notifyItem call.
                private final ListUpdateCallback listCallback =
                        new AdapterListUpdateCallback(this);

                void selectItem(final DeviceViewHolder holder, final View view) {
                    // A tap chooses only that row's device, looked up by the holder's current
                    // binding position, without involving the selection tracker.
                    final DeviceInfo[] device = {getItem(holder.getBindingAdapterPosition()).getDeviceInfo()};
                    chooseDevices(device);
                }

                @Override
                DeviceItem getItem(final int position) {
                    // No list is held here; positions index the view model's current differ list.
                    return getViewModel().getDevice(position);
                }

                @Override
                boolean isSelected(final DeviceItem device) {
                    // Uses the same DeviceInfo key that the details lookup and the key provider
                    // use.
                    return selectionTracker.isSelected(device.getDeviceInfo());
                }

                @Override
                public void onViewAttachedToWindow(final DeviceViewHolder holder) {
                    super.onViewAttachedToWindow(holder);
                    // Set on attach and cleared on detach, so a holder keeps a click listener only
                    // between those calls.
                    holder.itemView.setOnClickListener(v -> selectItem(holder, v));
                }

                @Override
                public void onViewDetachedFromWindow(final DeviceViewHolder holder) {
                    super.onViewDetachedFromWindow(holder);
                    // Clearing on detach leaves a holder with a click listener only while it is on
                    // screen.
                    holder.itemView.setOnClickListener(null);
                }

                @Override
                public int getItemCount() {
                    return getViewModel().getDevicesCount();
                }

                @Override
                public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
                    super.onAttachedToRecyclerView(recyclerView);

                    // The view model outlives this adapter. Registering on attach and removing on
                    // detach keeps the two paired.
                    getViewModel().addListUpdateCallback(listCallback);
                }

                @Override
                public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
                    super.onDetachedFromRecyclerView(recyclerView);

                    // Pairs with the registration on attach; without it the view model would keep
                    // calling a detached adapter.
                    getViewModel().removeListUpdateCallback(listCallback);
                }
            };

    private ActionMode actionMode;

    private final SelectionTracker.SelectionObserver<DeviceInfo> selectionObserver =
            new SelectionTracker.SelectionObserver<DeviceInfo>() {

                @Override
                public void onSelectionChanged() {
                    super.onSelectionChanged();
                    // Selection callbacks that arrive after onDestroyView nulled the tracker do
                    // nothing.
                    if (selectionTracker == null) {
                        return;
                    }

                    // Stopping the scan also cancels the periodic list rebuild, so rows keep their
                    // positions while any are selected.
                    getViewModel().interruptRefreshing();

                    // For example, selecting two rows starts the mode if it is absent and titles
                    // it with the selected_count string for 2. Dropping back to zero finishes the
                    // mode and forgets it.
                    final int itemCount = selectionTracker.getSelection().size();
                    if (itemCount > 0) {
                        if (actionMode == null) {
                            actionMode =
                                    Objects.requireNonNull(
                                            ((AppCompatActivity) DevicesListFragment.this.requireActivity())
                                                    .startSupportActionMode(actionModeCallback));
                        }
                        actionMode.setTitle(getString(R.string.selected_count, itemCount));
                    } else if (actionMode != null) {
                        actionMode.finish();
                        actionMode = null;
                    }

                    // Refresh is allowed only while nothing is selected.
                    setRefreshAllowed(itemCount == 0);
                }

                @Override
                public void onSelectionRestored() {
                    super.onSelectionRestored();

                    // Unlike onSelectionChanged(), this does not stop the scan and only opens a mode
                    // when none is showing.
                    final int itemCount = selectionTracker.getSelection().size();
                    // A mode is opened only for a non-empty restored selection with no mode
                    // already showing.
                    if (itemCount > 0 && actionMode == null) {
                                actionMode =
                                        Objects.requireNonNull(
                                                ((AppCompatActivity) DevicesListFragment.this.requireActivity())
                                                        .startSupportActionMode(actionModeCallback));
                                actionMode.setTitle(getString(R.string.selected_count, itemCount));
                            }

                    setRefreshAllowed(itemCount == 0);
                }
            };
}
