/*
 * Backs a RecyclerView with one row per DeviceItem and picks the row layout by status: 5 gets the
 * error row, 4 the done row, and any other status the in-process row. The owner replaces the list
 * with setItems and then dispatches changes. A full bind fills a row from scratch, while a payload
 * bind touches only the status (payload 1) or the progress (payload 2) of the row on screen. Every
 * row shows the device's serialNumber bytes as uppercase hex.
 */
package com.mellelor.configapp.serviceactions;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.configapp.R;
import util.hex.Bytes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class ActionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Starts empty so counts work before the first setItems; getItems returns this same list,
	 * which the owner reads as the old list when diffing.
	 */
	private List<DeviceItem> items = new ArrayList<>();

	public ActionAdapter() { }

	public List<DeviceItem> getItems() {
		return items;
	}

	public void setItems(List<DeviceItem> items) {
		this.items = Objects.requireNonNull(items);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		var status = items.get(position).getStatus();

		// These view type numbers must match the cases in onCreateViewHolder, whose default also
		// yields the in-process holder.
		switch (status) {

			case 5:
				return 2;

			case 4:
				return 3;

			default:
				return 1;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		var item = items.get(position);
		var serialNumber = Bytes.toHex(item.getDevice().getByteArray("serialNumber"))
			.toUpperCase();

		// An error row is always filled, so a recycled one never keeps another device's text. An
		// error code still -1 shows as unexpected.
		if (holder.getItemViewType() == 2 && item.getStatus() == 5) {
			var errorHolder = (ActionErrorViewHolder) holder;
			errorHolder.bind(serialNumber, item.getErrorCode());
		} else if (holder.getItemViewType() == 3 && item.getStatus() == 4) {
			var doneHolder = (ActionDoneViewHolder) holder;
			doneHolder.setSerialNumber(serialNumber);
		} else if (holder.getItemViewType() == 1) {
			var actionInProgressHolder = (ActionInProcessHolder) holder;
			// The 0 passed here is overwritten at once, because updateProgress takes the stored
			// fraction, so 0.42 shows 42 percent.
			actionInProgressHolder.bind(serialNumber, item.getStatus(), 0);
			actionInProgressHolder.updateProgress(item.getProgress());
		}
	}

	@Override
	public void onBindViewHolder(
		RecyclerView.ViewHolder holder,
		int position,
		List<Object> payloads) {

		super.onBindViewHolder(holder, position, payloads);
		var item = items.get(position);
		var serialNumber = Bytes.toHex(item.getDevice().getByteArray("serialNumber")).
			toUpperCase();

		if(payloads.isEmpty()){
			onBindViewHolder(holder, position);
		} else {

			// Several payloads can arrive together for one row and each is applied in order; any
			// payload other than the Integers 1 and 2, such as an array, changes nothing.
			for (var payload : payloads) {

				if(payload.equals(1)) {
					var status = item.getStatus();

					if (status == 5) {
						// The instanceof checks keep a holder of another layout from being cast
						// when the row's status has just moved to a different view type.
						if (holder instanceof ActionErrorViewHolder && item.getErrorCode() != -1) {
							var errorHolder = (ActionErrorViewHolder) holder;
							errorHolder.bind(serialNumber, item.getErrorCode());
						}
					} else if (status == 4) {
						if (holder instanceof ActionDoneViewHolder && item.getStatus() == 4) {
							var doneHolder = (ActionDoneViewHolder) holder;
							doneHolder.setSerialNumber(serialNumber);
						}
					} else if( holder instanceof ActionInProcessHolder){
						((ActionInProcessHolder) holder).updateStatus(item.getStatus());
					}

				}

				if(payload.equals(2) && holder instanceof ActionInProcessHolder) {
					ActionInProcessHolder actionInProgressHolder = (ActionInProcessHolder) holder;
					actionInProgressHolder.updateProgress(item.getProgress());
				}
			}

		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		var context = parent.getContext();
		var layoutInflater = LayoutInflater.from(context);

		switch (viewType) {

			case 2:
				var errorView = layoutInflater.inflate(R.layout.adapter_action_error, parent, false);
				return new ActionErrorViewHolder(errorView);

			case 3:
				var doneView = layoutInflater.inflate(R.layout.adapter_action_done, parent, false);
				return new ActionDoneViewHolder(doneView);

			default:
				var view = layoutInflater.inflate(R.layout.adapter_action_in_process, parent, false);
				return new ActionInProcessHolder(view);
		}
	}
}
