/*
 * Holds the four views of one device row and fills them from plain values. Each bind method sets
 * both the visible text and the content description that accessibility services read. The image
 * loads through Glide from a resource id, and the signal strength and serial number are formatted
 * with string resources.
 */
package com.mellelor.configapp.devices;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mellelor.configapp.R;

final class DeviceViewHolder extends RecyclerView.ViewHolder {

    private final ImageView deviceImage;
    private final TextView deviceNameText;
    private final TextView serialNumberText;
    private final TextView signalStrengthText;

    DeviceViewHolder(final View rootView) {
        super(rootView);

        deviceImage = rootView.findViewById(R.id.device_image);
        deviceNameText = rootView.findViewById(R.id.device_name);
        serialNumberText = rootView.findViewById(R.id.device_sn);
        signalStrengthText = rootView.findViewById(R.id.signal_strength);
    }

    void bindImage(final int imageId) {
        // Glide.with(itemView) ties the load to that view's lifecycle, and loading into
        // deviceImage replaces any earlier request on this recycled holder.
        Glide.with(this.itemView).load(imageId).into(deviceImage);
    }

    void bindName(final CharSequence text) {
        deviceNameText.setText(text);
        // The image takes the device name as its description, so it is announced with the name.
        deviceImage.setContentDescription(text);
    }

    void bindSignalStrength(final int signalStrength) {
        final Resources res = this.itemView.getResources();
        final String strengthStr = res.getString(R.string.signal_strength, signalStrength);
        final String description =
                res.getString(R.string.signal_strength_description, signalStrength);

        signalStrengthText.setText(strengthStr);
        signalStrengthText.setContentDescription(description);
    }

    void bindSerialNumber(final CharSequence serialNumber) {
        final Resources res = this.itemView.getResources();
        // A null serial number clears both the text and the description instead of formatting one,
        // so a recycled row keeps no stale number.
        final String serialNumberStr = serialNumber != null ? res.getString(R.string.device_serial_number, serialNumber) : null;
        final String description =
                serialNumber != null ? res.getString(R.string.device_serial_number_description, serialNumber) : null;

        serialNumberText.setText(serialNumberStr);
        serialNumberText.setContentDescription(description);
    }
}
