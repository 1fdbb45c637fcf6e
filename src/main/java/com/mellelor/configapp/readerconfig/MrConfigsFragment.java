/*
 * Lists saved reader configurations from MrConfigsViewModel and lets the user delete a row by
 * swiping, with undo, open a details dialog, or start uploading a configuration to the selected
 * devices. The adapter lives from onCreate to onDestroy. The RecyclerView, the touch helper and
 * the status views exist only between onViewCreated and onDestroyView. The view model's
 * configurations are observed with the view's lifecycle. Each change is copied to a list,
 * submitted to the adapter and used to switch between the progress bar, the empty message and the
 * list. Swiped entries are scheduled for removal in the view model and committed when the snackbar
 * closes other than by undo or by a newer snackbar.
 */
package com.mellelor.configapp.readerconfig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.MainFragment;
import com.mellelor.configapp.R;
import com.mellelor.configapp.serviceactions.PerformActionFragment;
import com.mellelor.configapp.serviceactions.ServiceAction;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class MrConfigsFragment extends MainFragment.DeviceArgsFragment
        implements Observer<Collection<ReaderConfigEntry>>, MrConfigsAdapter.ConfigActionListener {
    /**
     * Created in onCreate and cleared in onDestroy, so it outlives a view recreation and keeps its
     * list across it.
     */
    private MrConfigsAdapter adapter;
    private RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Scoped to this fragment by ViewModelProvider(this), so the same instance comes back after
     * the view is recreated.
     */
    private MrConfigsViewModel viewModel;
    private TextView noConfigsTextView;
    private ProgressBar loadProgressBar;

    public MrConfigsFragment() {
        super(R.layout.fragment_configurations_list);
    }

    /**
     * Swipe-only callback: dragging is disabled, and a swipe in either horizontal direction
     * removes the row.
     */
    private final ItemTouchHelper.Callback swipeCallback = new ItemTouchHelper.Callback() {
        @Override
        public boolean onMove(@NonNull @NotNull RecyclerView recyclerView,
                              @NonNull @NotNull RecyclerView.ViewHolder viewHolder,
                              @NonNull @NotNull RecyclerView.ViewHolder target) {
            return false;
        }

        @SuppressLint("RtlHardcoded")
        @Override
        public void onChildDraw(@NonNull @NotNull Canvas c,
                                @NonNull @NotNull RecyclerView recyclerView,
                                @NonNull @NotNull RecyclerView.ViewHolder viewHolder,
                                float dX,
                                float dY,
                                int actionState,
                                boolean isCurrentlyActive) {
            // The background icon moves to the side the swipe uncovers: left when the row moves
            // right (dX > 0), right otherwise.
            View iconView = viewHolder.itemView.findViewById(R.id.adapter_config_background_icon);
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) iconView.getLayoutParams();
            layoutParams.gravity = (dX > 0 ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL;
            iconView.setLayoutParams(layoutParams);
            // Move forground view
            View foreground = viewHolder.itemView.findViewById(R.id.adapter_config_foreground);
            foreground.setTranslationX(dX);
            foreground.setTranslationY(dY);
        }

        @Override
        public void clearView(@NonNull @NotNull RecyclerView recyclerView,
                              @NonNull @NotNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Resets the translation applied in onChildDraw, so a recycled holder is not drawn
            // offset.
            View foreground = viewHolder.itemView.findViewById(R.id.adapter_config_foreground);
            foreground.setTranslationX(0f);
            foreground.setTranslationY(0f);
        }

        @Override
        public void onSwiped(@NonNull @NotNull RecyclerView.ViewHolder viewHolder,
                             int direction) {
            MrConfigsAdapter.ConfigViewHolder configViewHolder =
                    (MrConfigsAdapter.ConfigViewHolder) viewHolder;
            ReaderConfigEntry entry = configViewHolder.getConfiguration();
            // commit runs before scheduleRemove. The snackbar callback below skips commit on
            // DISMISS_EVENT_CONSECUTIVE, which happens when this swipe's snackbar replaces the
            // previous one, so the previous removal is committed on this line instead.
            viewModel.commit();
            viewModel.scheduleRemove(entry);
            // Without a view there is nowhere to show the snackbar, so the entry stays scheduled
            // and no undo is offered.
            if (getView() == null) {
                return;
            }
            // count selects the plural form and is also passed as its format argument.
            int count = viewModel.scheduledRemoveSize();
            String content = getResources().getQuantityString(R.plurals.snackbar_message_deleted,
                    count,
                    count);
            Snackbar snackbar = Snackbar.make(getView(), content, Snackbar.LENGTH_LONG);
            snackbar.setAction(getString(R.string.snackbar_action_undo),
                    view -> undoDelete(view));
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    // Commits on timeout, swipe-away or manual dismissal. ACTION is skipped
                    // because undo has already called revert, and CONSECUTIVE is skipped because
                    // the next onSwiped has already called commit.
                    if (event != Snackbar.Callback.DISMISS_EVENT_ACTION &&
                            event != Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE) {
                        viewModel.commit();
                    }
                }
            });
            snackbar.show();
        }

        // The view argument is unused; undo only calls revert on the view model.
        private void undoDelete(View view) {
            viewModel.revert();
        }

        @Override
        public int getMovementFlags(@NonNull @NotNull RecyclerView recyclerView,
                                    @NonNull @NotNull RecyclerView.ViewHolder viewHolder) {
            // No drag directions are allowed; START | END enables both horizontal swipes and
            // follows the layout direction.
            return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view, so unsetting it and detaching the helper drops their
        // links to the destroyed RecyclerView; the view fields are nulled for the same reason.
        itemTouchHelper.attachToRecyclerView(null);
        recyclerView.setAdapter(null);
        recyclerView = null;
        noConfigsTextView = null;
        loadProgressBar = null;
    }

    @Override
    public void onViewCreated(@NonNull @NotNull View view,
                              @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noConfigsTextView = view.findViewById(R.id.no_configs_text_view);
        loadProgressBar = view.findViewById(R.id.configs_load_progress_bar);
        recyclerView = view.findViewById(R.id.configs_recycler_view);
        DividerItemDecoration itemDecoration =
                new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(itemDecoration);
        // set up an simple data adapter that holds the list we are representing (initially empty)
        recyclerView.setAdapter(adapter);
        // set up the left/right swipe
        itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // get the view model
        viewModel =
                new ViewModelProvider(this).get(MrConfigsViewModel.class);
        // Observing with getViewLifecycleOwner stops updates at onDestroyView, before the view
        // fields are nulled. Observing with the fragment itself could call onChanged while those
        // views are null.
        viewModel.getConfigurations()
                .observe(getViewLifecycleOwner(), this);
    }

    /**
     * This method will be invoked when {@link MrConfigsViewModel} have changes data
     *
     * @param configEntries the in memory set of Configurations from the database
     */
    @Override
    public void onChanged(Collection<ReaderConfigEntry> configEntries) {
        // A null collection means loading is still in progress and is shown as an empty list; a
        // fresh copy is always submitted, because submitList keeps the list it receives.
        List<ReaderConfigEntry> dataList =
                (configEntries == null ? new ArrayList<>() : new ArrayList<>(configEntries));
        // the list has changed call here to refresh the user interface
        adapter.submitList(dataList);

        if(configEntries == null) {
            // still loading
            loadProgressBar.setVisibility(View.VISIBLE);
            noConfigsTextView.setVisibility(View.GONE);
        } else if (configEntries.isEmpty()) {
            // loading is done, but list is empty
            loadProgressBar.setVisibility(View.GONE);
            noConfigsTextView.setVisibility(View.VISIBLE);
        } else {
            // we have data
            loadProgressBar.setVisibility(View.GONE);
            noConfigsTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // no need to run below code
            return;
        }
        // Reached only in the loading and empty cases, because the data case returns above.
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onConfigInfo(ReaderConfigEntry entry) {
        FragmentManager fm = getParentFragmentManager();
        // Once state is saved, showing the dialog commits a transaction and would throw
        // IllegalStateException, so the tap is ignored.
        if (fm.isStateSaved()) return;

        ConfigInfoDialogFragment dialog = ConfigInfoDialogFragment.newInstance(entry);
        dialog.show(fm, ConfigInfoDialogFragment.class.getName());
    }

    /**
     * Triggered when the config item of the list is clicked
     */
    @Override
    public void onConfigUpload(ReaderConfigEntry item) {
        FragmentManager fm = getParentFragmentManager();
        if (fm.isStateSaved()) return;

        // Missing arguments stop the upload with an exception before the selected devices are
        // read.
        if(getArguments() == null) {
            throw new RuntimeException(MrConfigsFragment.class.getName() +
                    " must be initialized using newInstance");
        }
        DeviceInfo[] destinations = getSelectedDevices();
        // Bundle sized for the three values handed to PerformActionFragment: the action ordinal,
        // the chosen entry and the target devices.
        Bundle args = new Bundle(3);
        args.putInt("ArgActionCode", ServiceAction.UPLOAD_MR_CONFIG.ordinal());
        args.putParcelable("ExtraConfigMeta", item);
        args.putParcelableArray("ArgDiscoveredDevices", destinations);

        PerformActionFragment fragment = new PerformActionFragment();
        fragment.setArguments(args);
        // Pops every entry up to and including the one named SelectActionBackStackState, so the
        // action screen replaces the selection screens instead of stacking on top of them.
        fm.popBackStack("SelectActionBackStackState", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setReorderingAllowed(true);
        ft.replace(R.id.fragment_container, fragment,
                PerformActionFragment.class.getName());
        ft.setPrimaryNavigationFragment(fragment);
        // Added without a name, so later pops by SelectActionBackStackState do not target this
        // entry.
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onAttach(@NonNull @NotNull Context context) {
        super.onAttach(context);
        setTitleResource(R.string.title_select_mr_config);
    }

    @Override
    public void onCreate(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getActivity());
        // Created before onViewCreated, which attaches the adapter to the RecyclerView; this
        // fragment receives its row taps.
        adapter = new MrConfigsAdapter(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // By this point onDestroyView has already removed the adapter from the RecyclerView.
        adapter = null;
    }
}
