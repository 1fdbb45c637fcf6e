/*
 * Shows saved reader configurations as a RecyclerView list of name and date rows, and forwards
 * taps to a ConfigActionListener. A row tap asks for an upload, and a tap on the info icon asks
 * for details. submitList diffs the old list against the new one by name, so a row whose date
 * alone changed gets a date payload. The items field is swapped after the diff is computed and
 * before the updates are dispatched, so binds caused by those updates read the new list.
 */
package com.mellelor.configapp.readerconfig;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.configapp.R;

import org.jetbrains.annotations.NotNull;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

final class MrConfigsAdapter extends RecyclerView.Adapter<MrConfigsAdapter.ConfigViewHolder> {
    /**
     * Replaced as a whole by submitList; it starts empty, so getItemCount is 0 before the first
     * submit.
     */
    private List<ReaderConfigEntry> items;
    /**
     * May be null; both click handlers then do nothing.
     */
    private ConfigActionListener listener;

    public MrConfigsAdapter(ConfigActionListener listener) {
        this.items = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ConfigViewHolder holder, int position) {
        final ReaderConfigEntry config = items.get(position);
        holder.bindName(config.getName());
        holder.bindDate(config.getDate());
        // The handler captures this row's entry at bind time; when the holder is rebound for
        // another position it gets a fresh handler.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) return;
                listener.onConfigUpload(config);
            }
        });
        holder.itemView.findViewById(R.id.adapter_config_info)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) return;
                    listener.onConfigInfo(config);
                }
            });
    }

    @Override
    public void onBindViewHolder(
            @NonNull ConfigViewHolder holder, int position, @NonNull List<Object> payloads) {
        // The base implementation calls the two-argument overload, so the row is fully bound
        // first; each date payload then sets the date once more.
        super.onBindViewHolder(holder, position, payloads);
        ReaderConfigEntry config = items.get(position);
        for (Object obj : payloads) {
            // Payloads are the boxed Integer returned by ConfigsDiffCallback.getChangePayload, so
            // equals compares against the autoboxed constant 1.
            if (obj.equals(ConfigsDiffCallback.PAYLOAD_DATE_ADDED)) {
                holder.bindDate(config.getDate());
            }
        }
    }

    @NonNull
    @NotNull
    @Override
    public ConfigViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.adapter_mr_configuration, parent, false);
        // The tooltip is set once per created row here, not on every bind.
        TooltipCompat.setTooltipText(itemView.findViewById(R.id.adapter_config_info), "info");
        return new ConfigViewHolder(itemView);
    }

    public void submitList(List<ReaderConfigEntry> items) {
        // Move detection is off. For example, old [A, B] and new [B, C] by name give a removal of
        // A and an insertion of C, while B stays in place.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ConfigsDiffCallback(this.items, items), false);
        // Assigned before dispatching so that binds triggered by the dispatched updates index into
        // the new list.
        this.items = Objects.requireNonNull(items);
        result.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ConfigViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView dateTimeView;

        private ConfigViewHolder(@NonNull @org.jetbrains.annotations.NotNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.configuration_name);
            dateTimeView = itemView.findViewById(R.id.configuration_datetime);
        }

        private void bindDate(Date date) {
            DateFormat format = DateFormat.getDateTimeInstance();
            // A null date throws; the text uses the default locale's date-time style.
            String content = format.format(Objects.requireNonNull(date));
            dateTimeView.setText(itemView.getResources()
                    .getString(R.string.config_datetime, content));
        }

        private void bindName(String name) {
            nameView.setText(Objects.requireNonNull(name));
        }

        public ReaderConfigEntry getConfiguration() {
            // Uses the holder's absolute position; if the holder is not bound, that position is -1
            // and items.get throws.
            return items.get(getAbsoluteAdapterPosition());
        }
    }

    private static class ConfigsDiffCallback extends DiffUtil.Callback {
        /**
         * The only payload value; getChangePayload returns it when the dates of two matched rows
         * differ.
         */
        public static final int PAYLOAD_DATE_ADDED = 1;

        private final List<ReaderConfigEntry> oldItems;
        private final List<ReaderConfigEntry> newItems;

        private ConfigsDiffCallback(List<ReaderConfigEntry> oldItems,
                                   List<ReaderConfigEntry> newItems) {
            this.oldItems = Objects.requireNonNull(oldItems);
            this.newItems = Objects.requireNonNull(newItems);
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            final ReaderConfigEntry oldItem = oldItems.get(oldItemPosition);
            final ReaderConfigEntry newItem = newItems.get(newItemPosition);
            // Names identify rows, so a config saved again under the same name is treated as the
            // same row.
            return oldItem.getName().equals(newItem.getName());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            final ReaderConfigEntry oldItem = oldItems.get(oldItemPosition);
            final ReaderConfigEntry newItem = newItems.get(newItemPosition);
            // The same name and the same date mean there is nothing to rebind; a different date
            // leads DiffUtil to ask getChangePayload.
            return oldItem.getName().equals(newItem.getName()) && oldItem.getDate().equals(newItem.getDate());
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // DiffUtil asks for a payload only when areItemsTheSame is true and areContentsTheSame
            // is false. With equal names, that means the dates differ, so those calls take this
            // branch.
            if (!oldItems.get(oldItemPosition).getDate().equals(newItems.get(newItemPosition).getDate())) {
                return PAYLOAD_DATE_ADDED;
            }
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

    /**
     * Both callbacks receive the entry that was bound to the tapped row.
     */
    public interface ConfigActionListener {
        void onConfigUpload(ReaderConfigEntry entry);
        void onConfigInfo(ReaderConfigEntry entry);
    }
}
