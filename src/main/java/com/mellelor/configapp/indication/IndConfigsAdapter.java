/*
 * Shows name and date rows in a RecyclerView and leaves the reaction to a tap to the subclass via
 * onItemClick. setItems diffs the old list against the new one before swapping them, so the
 * adapter gets granular change events. A click listener is set only while a row is attached to the
 * window. When only the timestamp changed, the diff callback sends payload 1 and the partial bind
 * rewrites the date text.
 */
package com.mellelor.configapp.indication;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.configapp.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

abstract class IndConfigsAdapter extends RecyclerView.Adapter<IndConfigsAdapter.IndConfigViewHolder> {

	/**
	 * Replaced whole by setItems, never edited in place, so the old list stays intact for the
	 * diff.
	 */
	private List<NamedTimestamp> items = new ArrayList<>();

	@NonNull
	@Override
	public IndConfigViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
												  int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.adapter_ind_configuration, parent, false);
		return new IndConfigViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull IndConfigViewHolder holder,
								 int position) {
		NamedTimestamp item = items.get(position);
		holder.bindName(item.getName());
		holder.bindDate(item.getTimestamp());
	}

	@Override
	public void onBindViewHolder(@NonNull IndConfigViewHolder holder,
								 int position,
								 @NonNull List<Object> payloads) {
		super.onBindViewHolder(holder, position, payloads);
		NamedTimestamp config = items.get(position);
		for (Object payload : payloads) {
			// 1 is the payload getChangePayload returns when only the timestamp differs.
			if (payload.equals(1)) {
				holder.bindDate(config.getTimestamp());
			}
		}
	}

	@Override
	public void onViewAttachedToWindow(@NonNull IndConfigsAdapter.IndConfigViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		// The listener captures the holder, not a position, so a recycled or moved row still
		// resolves its item when tapped.
		holder.itemView.setOnClickListener((v) -> onItemClicked(holder, v));
	}

	@Override
	public void onViewDetachedFromWindow(@NonNull IndConfigsAdapter.IndConfigViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		holder.itemView.setOnClickListener(null);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	abstract void onItemClick(@NonNull NamedTimestamp config);

	/**
	 * The diff must run against the current list before items is replaced, or it would compare the
	 * new list with itself; move detection is off.
	 */
	public void setItems(List<NamedTimestamp> newItems) {
		DiffUtil.Callback diffCallback = new IndConfigsDiffCallback(items, newItems);
		DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback, false);
		items = Objects.requireNonNull(newItems);
		diffResult.dispatchUpdatesTo(this);
	}

	private void onItemClicked(@NonNull IndConfigViewHolder holder, @NonNull View view) {
		// The position is read at click time so that rows shifted by a diff resolve to their
		// current item. A row being removed has no position, and its tap is dropped.
		int position = holder.getAdapterPosition();
		if (position != RecyclerView.NO_POSITION) {
			onItemClick(items.get(position));
		}
	}

	public class IndConfigViewHolder extends RecyclerView.ViewHolder {
		private final TextView nameView;
		private final TextView dateView;

		IndConfigViewHolder(@NonNull View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.configuration_name);
			dateView = itemView.findViewById(R.id.configuration_datetime);
		}

		void bindName(@NonNull String name) {
			nameView.setText(Objects.requireNonNull(name));
		}

		/**
		 * Formats in the device's default date-time style and inserts the text into the
		 * config_datetime string resource.
		 */
		void bindDate(@NonNull Date date) {
			java.text.DateFormat dtf = java.text.DateFormat.getDateTimeInstance();
			String formattedDate = dtf.format(Objects.requireNonNull(date));
			dateView.setText(
					itemView.getResources().getString(
							R.string.config_datetime,
							formattedDate
					));
		}

		public NamedTimestamp getConfig() {
			return items.get(getBindingAdapterPosition());
		}
	}

	/**
	 * Names act as identity, so a row whose timestamp changed under the same name is updated in
	 * place rather than removed and re-added.
	 */
	private static class IndConfigsDiffCallback extends DiffUtil.Callback {
		private final List<NamedTimestamp> oldList;
		private final List<NamedTimestamp> newList;

		private IndConfigsDiffCallback(
				@NonNull List<NamedTimestamp> oldList,
				@NonNull List<NamedTimestamp> newList) {
			this.oldList = Objects.requireNonNull(oldList);
			this.newList = Objects.requireNonNull(newList);
		}

		@Override
		public int getOldListSize() {
			return oldList.size();
		}

		@Override
		public int getNewListSize() {
			return newList.size();
		}

		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			NamedTimestamp oldItem = oldList.get(oldItemPosition);
			NamedTimestamp newItem = newList.get(newItemPosition);
			return oldItem.getName().equals(newItem.getName());
		}

		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			NamedTimestamp oldItem = oldList.get(oldItemPosition);
			NamedTimestamp newItem = newList.get(newItemPosition);
			return oldItem.getName().equals(newItem.getName()) &&
					oldItem.getTimestamp().equals(newItem.getTimestamp());
		}

		@Nullable
		@Override
		public Object getChangePayload(int oldItemPosition, int newItemPosition) {
			NamedTimestamp oldItem = oldList.get(oldItemPosition);
			NamedTimestamp newItem = newList.get(newItemPosition);
			if (!oldItem.getTimestamp().equals(newItem.getTimestamp())) {
				// Returning null through super for any other change lets RecyclerView fall back to
				// a full rebind.
				return 1;
			}
			return super.getChangePayload(oldItemPosition, newItemPosition);
		}
	}
}
