/*
 * Binds DeviceItem rows into DeviceViewHolder for a RecyclerView, while subclasses decide where
 * items come from and which are selected, through getItem and isSelected. A full bind fills the
 * image, type name, hex serial, signal and activated state. A bind with payloads touches only the
 * activated state or the signal. Every row uses one layout, whose resource id doubles as the view
 * type so onCreateViewHolder can inflate it directly.
 */
package com.mellelor.configapp.devices;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.configapp.R;

import app.data.AppUtils;
import util.hex.Bytes;

import java.util.List;
import java.util.Objects;

public abstract class DeviceListAdapter extends RecyclerView.Adapter<DeviceViewHolder> {
    abstract DeviceItem getItem(int position);
    abstract boolean isSelected(DeviceItem device);

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, final int position) {
        DeviceItem item = getItem(position);
        String deviceName = AppUtils.getDeviceTypeName(holder.itemView.getContext(), item.getDeviceInfo());
        // The "serialNumber" byte array must be present, or requireNonNull throws. The hex text is
        // upper-cased, e.g. "0aff" is shown as "0AFF".
        String serialNumber = Bytes.toHex(Objects.requireNonNull(item.getDeviceInfo().getByteArray("serialNumber"))).toUpperCase();

        holder.bindImage(R.drawable.img_mr1);
        holder.bindName(deviceName);
        holder.bindSerialNumber(serialNumber);
        // The cast truncates toward zero, e.g. a signal of -67.8 is shown as -67.
        holder.bindSignalStrength((int)item.getSignal());
        boolean selected = isSelected(item);
        // Selection is shown through the row view's activated state rather than a separate widget.
        holder.itemView.setActivated(selected);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position, List<Object> payloads) {
        // With no payloads, the base class falls back to the two-argument onBindViewHolder above,
        // a full rebind.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }

        DeviceItem item = getItem(position);
        // Several payloads can arrive together for one row. Each is tested against both known
        // keys, and anything else is ignored.
        for (Object payload : payloads) {
            // Only the activated state is refreshed; name, serial and signal keep their bound
            // values.
            if (payload.equals("Selection-Changed")) {
                boolean selected = isSelected(item);
                holder.itemView.setActivated(selected);
            }

            // Payload for a signal strength update
            if (payload.equals(1)) {
                holder.bindSignalStrength((int)item.getSignal());
            }
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout resource id returned by getItemViewType, so it is inflated as is.
        return new DeviceViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.device;
    }
}
