/*
 * Base list adapter that inflates one row layout for every item, labels each row with the
 * ServiceAction that getActionAt returns, and passes a row click to onActionSelected. Subclasses
 * supply only those two methods. The click handler exists only while a row is attached to the
 * window. It finds the action by the holder's adapter position at the moment of the click, not the
 * position the row was bound with.
 */
package com.mellelor.configapp.serviceactions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.configapp.R;

abstract class ActionListAdapter extends RecyclerView.Adapter<ActionViewHolder> {
  @Override
  public void onBindViewHolder(@NonNull ActionViewHolder holder, int position) {
    ServiceAction action = getActionAt(position);
    holder.bindName(action.getActionLabel(holder.itemView.getContext()));
  }

  @NonNull
  @Override
  public ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View actionItem = inflater.inflate(R.layout.adapter_action_list, parent, false);
    return new ActionViewHolder(actionItem);
  }

  @Override
  public void onViewAttachedToWindow(@NonNull ActionViewHolder holder) {
    super.onViewAttachedToWindow(holder);
    // The click listener is set on attach and removed on detach, so a holder keeps it only between
    // those two calls.
    holder.itemView.setOnClickListener(v -> onActionClicked(holder, v));
  }

  @Override
  public void onViewDetachedFromWindow(@NonNull ActionViewHolder holder) {
    super.onViewDetachedFromWindow(holder);
    holder.itemView.setOnClickListener(null);
  }

  private void onActionClicked(ActionViewHolder holder, View v) {
    // Reading the position at click time picks the action now at this row even when items have
    // moved since the row was bound.
    ServiceAction selected = getActionAt(holder.getBindingAdapterPosition());
    onActionSelected(selected);
  }

  abstract ServiceAction getActionAt(int position);

  abstract void onActionSelected(ServiceAction action);
}
