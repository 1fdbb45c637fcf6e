/*
 * Runs one service action on a set of discovered devices and shows each device's progress in a
 * list. onAttach creates the key store and onCreate reads the action, and onViewCreated needs
 * both. It wires the list, builds the view model from the fragment arguments and observes its
 * per-device list. On a first creation it either asks for passwords or starts the action. Each new
 * list is diffed against the adapter's current one, so only changed rows are rebound, with a
 * payload naming what changed.
 */
package com.mellelor.configapp.serviceactions;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.MainFragment;
import com.mellelor.configapp.R;
import storage.ConfigStore;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PerformActionFragment extends MainFragment.TitledFragment
	implements EnterPasswordDialogFragment.PasswordDialogListener, Observer<List<DeviceItem>> {

	private ActionAdapter adapter;
	private ServiceAction actionCode;
	private PerformActionViewModel viewModel;
	private RecyclerView recyclerView;
	private ConfigStore deviceRepository;

	public PerformActionFragment() { }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_perform_action, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching the adapter and dropping the references lets the destroyed view hierarchy go
		// while the fragment instance lives on.
		recyclerView.setAdapter(null);
		recyclerView = null;
		adapter = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		deviceRepository = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		adapter = new ActionAdapter();
		recyclerView = view.findViewById(R.id.firmware_update_recycler_view);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);
		setTitle(actionCode.getTitle(requireContext()));

		// The factory hands the fragment arguments to the view model's constructor; a provider
		// scoped to this fragment returns the existing view model after recreation instead of a
		// new one.
		var viewModelFactory = new PerformActionViewModelFactory(
			requireActivity().getApplication(),
			getArguments());
		viewModel = new ViewModelProvider(this, viewModelFactory).get(PerformActionViewModel.class);
		viewModel.getProgress().observe(getViewLifecycleOwner(), this);

		var parcels = requireArguments().getParcelableArray("ArgDiscoveredDevices");
		var needPassword = new ArrayList<DeviceInfo>();
		if (parcels == null)
			throw new RuntimeException("List of discovered devices is null");
		// Copies into a typed array so each element can be used as a DeviceInfo; an element of
		// another type fails here with ArrayStoreException.
		var devices = Arrays.copyOf(parcels, parcels.length, DeviceInfo[].class);
		// Devices without a stored entry need a password before the action can run
		for (var device : devices) {
			var address = device.getBluetoothDevice().getAddress();
			var key = deviceRepository.getKey(address);
			if (key == null)
				needPassword.add(device);
		}

		// After recreation the child fragment manager restores the dialog and the view model
		// already exists, so the dialog is not shown again and the action is not started a second
		// time.
		if (savedInstanceState == null) {
			if (!needPassword.isEmpty())
				EnterPasswordDialogFragment.newInstance(needPassword).show(
					getChildFragmentManager(),
					EnterPasswordDialogFragment.class.getName());
			else
				viewModel.execute();
		}
	}

	@Override
	public void onPasswordCancelled() {
		// Cancelling the dialog still starts the action.
		viewModel.execute();
	}

	@Override
	public void onChanged(final List<DeviceItem> items) {
		// The callback reads adapter.getItems() as the old list, so setItems must wait until
		// calculateDiff returns; dispatching afterwards lets the rebinds read the new list.
		final var result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
			@Override
			public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
				var oldDevice = adapter.getItems().get(oldItemPosition);
				var newDevice = items.get(newItemPosition);
				// Rows are matched by device alone, so a changed status or progress updates the
				// row in place instead of replacing it.
				return  oldDevice.getDevice().equals(newDevice.getDevice());
			}

			@Override
			public boolean areContentsTheSame(int oldItemPosition,
											  int newItemPosition) {
				var oldDeviceInfo = adapter.getItems().get(oldItemPosition);
				var newDeviceInfo = items.get(newItemPosition);

				if(oldDeviceInfo.getStatus() != newDeviceInfo.getStatus()) {
					return false;
				}

				if(oldDeviceInfo.getProgress() != newDeviceInfo.getProgress()) {
					return false;
				}

				return oldDeviceInfo.getErrorCode() == newDeviceInfo.getErrorCode();

			}

			@Override
			public int getOldListSize() {
				return adapter.getItems().size();
			}

			@Override
			public int getNewListSize() {
				return items.size();
			}

			@Override
			public Object getChangePayload(int oldItemPosition, int newItemPosition) {
				var oldDeviceInfo = adapter.getItems().get(oldItemPosition);
				var newDeviceInfo = items.get(newItemPosition);
				List<Integer> diffs = new ArrayList<>();

				// Status takes precedence: a row whose status and progress both changed gets only
				// payload 1, while old status 2 at 0.3 and new status 2 at 0.5 gives 2.
				if(oldDeviceInfo.getStatus() != newDeviceInfo.getStatus()) {
					return 1;
				} else if(oldDeviceInfo.getProgress() != newDeviceInfo.getProgress()) {
					return 2;
				} else {
					return diffs.toArray();
				}
			}
		}, false);

		adapter.setItems(items);
		result.dispatchUpdatesTo(adapter);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		deviceRepository = new ConfigStore(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing action code arrives as -1.
		actionCode = ServiceAction.fromOrdinal(
			requireArguments().getInt("ArgActionCode", -1));
	}

	/**
	 * Builds any requested view model class through its constructor taking an Application and a
	 * Bundle; a class without one fails with a RuntimeException naming it.
	 */
	private static class PerformActionViewModelFactory extends ViewModelProvider.AndroidViewModelFactory {
		private final Application application;
		private final Bundle args;
		private PerformActionViewModelFactory(Application application, Bundle args) {
			super(application);
			this.application = application;
			this.args = args;
		}
		@Override
		public <T extends ViewModel> T create(Class<T> modelClass) {
			try {
				return modelClass.getDeclaredConstructor(Application.class, Bundle.class).newInstance(
					application,
					args);
			} catch (IllegalAccessException | java.lang.InstantiationException | InvocationTargetException | NoSuchMethodException e) {
				throw new RuntimeException("Cannot create an instance of " + modelClass, e);
			}
		}
	}
}
