/*
 * Lists saved configurations and lets the user upload one by tapping it or delete one by swiping
 * it. The view model's configurations LiveData drives the adapter and chooses whether the progress
 * bar, the empty-state text or the list is shown. A tap replaces the action-selection back stack
 * with a PerformActionFragment that carries the chosen config and the selected devices. A swipe
 * schedules a removal in the view model and shows a snackbar: Undo reverts the removal, and any
 * other dismissal except being replaced by a newer snackbar commits it.
 */
package com.mellelor.configapp.indication;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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

import java.util.ArrayList;
import java.util.List;

public final class IndConfigsListFragment extends MainFragment.DeviceArgsFragment {

	private IndConfigsViewModel viewModel;
	private TextView noConfigsText;
	private ProgressBar progressBar;
	private RecyclerView recyclerView;
	private ItemTouchHelper itemTouchHelper;
	/**
	 * Created with the fragment and cleared only in onDestroy, so it outlives each view.
	 */
	private IndConfigsAdapter adapter = new IndConfigsAdapter() {
		@Override
		void onItemClick(@NonNull NamedTimestamp config) {
			FragmentManager fragmentManager = getParentFragmentManager();
			// Committing a transaction after state is saved would throw, so the tap is ignored
			// instead.
			if (fragmentManager.isStateSaved()) {
				return;
			}

			Bundle args = getArguments();
			if (args == null) {
				throw new RuntimeException(IndConfigsListFragment.class.getName() +
						" must be initialized using newInstance");
			}

			DeviceInfo[] devices = getSelectedDevices();
			Bundle argsOutgoing = new Bundle(3);
			// The action travels as its ordinal, so the receiving fragment must map it back using
			// the same ServiceAction order.
			argsOutgoing.putInt("ArgActionCode", ServiceAction.UPLOAD_IND_CONFIG.ordinal());
			argsOutgoing.putParcelable("ExtraConfigMeta", config);
			argsOutgoing.putParcelableArray("ArgDiscoveredDevices", devices);

			Fragment fragmentOutgoing = new PerformActionFragment();
			fragmentOutgoing.setArguments(argsOutgoing);
			// Pops every entry up to and including the named state, so Back from
			// PerformActionFragment skips the selection screens.
			fragmentManager.popBackStack("SelectActionBackStackState",
					FragmentManager.POP_BACK_STACK_INCLUSIVE);

			fragmentManager.beginTransaction()
					.setReorderingAllowed(true)
					.replace(R.id.fragment_container, fragmentOutgoing,
							PerformActionFragment.class.getName())
					.setPrimaryNavigationFragment(fragmentOutgoing)
					.addToBackStack(null)
					.commit();
		}
	};

	/**
	 * Drag is off (onMove returns false, drag flags 0) and rows swipe horizontally in either
	 * direction.
	 */
	private final ItemTouchHelper.Callback swipeCallback =
			new ItemTouchHelper.Callback() {
				@Override
				public boolean onMove(
						@NonNull RecyclerView recyclerView,
						@NonNull RecyclerView.ViewHolder holder,
						@NonNull RecyclerView.ViewHolder target) {
					return false;
				}

				@Override
				public int getMovementFlags(
						@NonNull RecyclerView rv,
						@NonNull RecyclerView.ViewHolder holder) {
					return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
				}

				@Override
				public void onSwiped(
						@NonNull RecyclerView.ViewHolder holder,
						int direction) {
					NamedTimestamp config = ((IndConfigsAdapter.IndConfigViewHolder)
							holder).getConfig();
					// A pending removal from an earlier swipe is committed before the new one is
					// scheduled; the count for the message is then read from scheduledRemoveSize.
					viewModel.commit();
					viewModel.scheduleRemove(config);

					// Without a view the removal stays scheduled but no snackbar appears to undo
					// or commit it.
					if (getView() == null) {
						return;
					}

					int n = viewModel.scheduledRemoveSize();
					String message = getResources().getQuantityString(
							R.plurals.snackbar_message_deleted,
							n,
							n);

					Snackbar snackbar = Snackbar.make(getView(), message,
							Snackbar.LENGTH_LONG);
					snackbar.setAction(getString(R.string.snackbar_action_undo),
							this::onUndoClicked);
					snackbar.addCallback(new Snackbar.Callback() {
						@Override
						public void onDismissed(Snackbar snackbar, int event) {
							super.onDismissed(snackbar, event);
							// An Undo press has already reverted, and a consecutive dismissal
							// means a newer swipe showed its own snackbar and committed in its
							// onSwiped, so both are skipped here.
							if (event != Snackbar.Callback.DISMISS_EVENT_ACTION &&
									event != Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE) {
								viewModel.commit();
							}
						}
					});
					snackbar.show();
				}

				@Override
				public void clearView(
						@NonNull RecyclerView rv,
						@NonNull RecyclerView.ViewHolder holder) {
					super.clearView(rv, holder);
					View foregroundView = holder.itemView
							.findViewById(R.id.adapter_config_foreground);
					// onChildDraw moves only the foreground child, which the default itemView
					// reset in super does not touch, so it must be reset here.
					foregroundView.setTranslationX(0f);
					foregroundView.setTranslationY(0f);
				}

				@SuppressLint("RtlHardcoded")
				@Override
				public void onChildDraw(@NonNull Canvas c,
										@NonNull RecyclerView recyclerView,
										@NonNull RecyclerView.ViewHolder viewHolder,
										float dX,
										float dY,
										int actionState,
										boolean isCurrentlyActive) {
					View backgroundIconView = viewHolder.itemView
							.findViewById(R.id.adapter_config_background_icon);

					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)
							backgroundIconView.getLayoutParams();
					// LEFT/RIGHT are physical on purpose because dX is a physical offset: dX = 120
					// puts the icon on the left, in the strip the foreground slides off.
					lp.gravity = Gravity.CENTER_VERTICAL | (dX > 0 ? Gravity.LEFT : Gravity.RIGHT);
					backgroundIconView.setLayoutParams(lp);

					View foregroundView = viewHolder.itemView
							.findViewById(R.id.adapter_config_foreground);
					// super is not called, so the item itself stays put and only the foreground
					// slides over the background.
					foregroundView.setTranslationX(dX);
					foregroundView.setTranslationY(dY);
				}

				private void onUndoClicked(@NonNull View v) {
					viewModel.revert();
				}
			};

	public IndConfigsListFragment() {
		super(R.layout.fragment_configurations_list);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		noConfigsText = view.findViewById(R.id.no_configs_text_view);
		progressBar = view.findViewById(R.id.configs_load_progress_bar);
		recyclerView = view.findViewById(R.id.configs_recycler_view);

		DividerItemDecoration itemDecoration =
				new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL);

		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.addItemDecoration(itemDecoration);
		recyclerView.setAdapter(adapter);

		itemTouchHelper = new ItemTouchHelper(swipeCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);

		setTitle(getString(R.string.title_select_ind_config));

		viewModel = new ViewModelProvider(this).get(IndConfigsViewModel.class);
		// The collection is copied so the adapter owns a list that changes to the LiveData value
		// cannot reach.
		viewModel.getConfigurations().observe(getViewLifecycleOwner(), configs -> {
			List<NamedTimestamp> newList = (configs == null) ? new ArrayList<>() :
					new ArrayList<>(configs);

			adapter.setItems(newList);

			// null means not yet loaded (progress shown); empty shows the no-configs text; both
			// hide the list at the end of the lambda.
			if (configs != null) {
				if (!configs.isEmpty()) {
					progressBar.setVisibility(View.GONE);
					noConfigsText.setVisibility(View.GONE);
					recyclerView.setVisibility(View.VISIBLE);
					return;
				}
				progressBar.setVisibility(View.GONE);
				noConfigsText.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
				noConfigsText.setVisibility(View.GONE);
			}

			recyclerView.setVisibility(View.GONE);
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching the helper and adapter releases the old view hierarchy while the adapter field
		// lives on until onDestroy.
		itemTouchHelper.attachToRecyclerView(null);
		recyclerView.setAdapter(null);
		recyclerView = null;
		noConfigsText = null;
		progressBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter = null;
	}
}
