/*
 * Lists the service actions available on the selected devices and passes a tapped action to the
 * parent screen's selection handler. onCreate sets the title and gets the view model scoped to
 * this fragment, starting a probe only when none has started yet. The adapter reads rows straight
 * from the view model and registers for its list changes while attached to the RecyclerView. The
 * in-progress flag switches between the progress bar, the list and the empty-result message.
 */
package com.mellelor.configapp.serviceactions;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.AdapterListUpdateCallback;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.MainFragment;
import com.mellelor.configapp.R;

import util.hex.Bytes;

public final class AvailableActionsFragment extends MainFragment.ActionSelectFragment {

    /**
     * Relies on viewModel, which onCreate assigns before any view exists.
     * AdapterListUpdateCallback turns the view model's SortedList events into adapter
     * notifications.
     */
    private final ActionListAdapter actionsAdapter = new ActionListAdapter() {

        private final ListUpdateCallback listCallback = new AdapterListUpdateCallback(this);

        @Override
        ServiceAction getActionAt(int position) {
            return viewModel.getAction(position);
        }

        @Override
        void onActionSelected(ServiceAction action) {
            AvailableActionsFragment.this.onServiceActionSelected(action);
        }

        @Override
        public int getItemCount() {
            return viewModel.getActionsCount();
        }

        // Registration follows attachment, so only an adapter that is showing in a RecyclerView
        // receives list events.
        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            viewModel.addListUpdateCallback(listCallback);
        }

        @Override
        public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            viewModel.removeListUpdateCallback(listCallback);
        }
    };

    private RecyclerView recyclerView;
    private RecyclerView.ItemDecoration itemDecoration;
    private ProgressBar progressBar;
    private TextView errorView;

    private ActionsListViewModel viewModel;

    public AvailableActionsFragment() {
        super(R.layout.fragment_available_actions);
    }

    @Override
    public void onDestroyView() {
        // Clearing the adapter triggers onDetachedFromRecyclerView, which unregisters the list
        // callback. The view references are dropped so a fragment kept on the back stack does not
        // hold a destroyed view tree.
        super.onDestroyView();
        errorView = null;
        progressBar = null;
        recyclerView.setAdapter(null);
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(null);
        recyclerView = null;
        itemDecoration = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        itemDecoration = new DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL);
        recyclerView = view.findViewById(R.id.actions_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(actionsAdapter);

        progressBar = view.findViewById(R.id.load_actions_list_progress_bar);
        errorView = view.findViewById(R.id.load_actions_error_textview);

        // Observing with the view lifecycle removes the observer when the view is destroyed, so
        // updateVisibility never touches views that are already null.
        viewModel.isInProgress().observe(getViewLifecycleOwner(), this::updateVisibility);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects at least one device. Three devices give the selected_count text with 3; a single
        // device shows its serialNumber bytes as uppercase hex.
        DeviceInfo[] devices = getSelectedDevices();
        setTitle(getSelectedDevices().length > 1
                ? getString(R.string.selected_count, devices.length)
                : Bytes.toHex(devices[0].getByteArray("serialNumber")).toUpperCase());
        // Scoped to this fragment, so the same view model, with its list and running probe,
        // outlives a configuration change.
        viewModel = new ViewModelProvider(this).get(ActionsListViewModel.class);
        // Only a view model that has not probed yet probes. After a configuration change its
        // earlier results or running probe are reused; after the process was killed the new view
        // model probes again.
        if (viewModel.isInProgress().getValue() == null) {
            viewModel.exploreAvailableActions(devices);
        }
    }

    /**
     * Example: true shows the bar and hides the message; false with no actions shows only the
     * message; false with two actions hides both, leaving the list.
     */
    private void updateVisibility(Boolean value) {
        int progressVisibility = value != null && value ? View.VISIBLE : View.GONE;
        progressBar.setVisibility(progressVisibility);
        int errorViewVisibility = progressVisibility == View.VISIBLE || viewModel.getActionsCount() != 0
                ? View.GONE
                : View.VISIBLE;
        errorView.setVisibility(errorViewVisibility);
    }

}
