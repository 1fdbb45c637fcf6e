/*
 * Shows the current device's type, its serial number as upper-case hex and its firmware revision,
 * then lists the firmwares offered for that device as radio buttons and keeps the parent flow's
 * selected firmware in step with the checked button. Each button's id is its index in the view
 * model's list, so the check listener and getSelectedFirmware both map an id straight back to a
 * list entry. The list is rebuilt on each new value, with one entry preselected and scrolled into
 * view. deviceInfo is read in onCreate and must be set before onViewCreated uses it.
 */
package com.mellelor.configapp.firmwares;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import app.data.AppUtils;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.R;

import firmware.Firmware;

import java.util.List;
import java.util.Locale;

import util.hex.Bytes;

@MainThread
public final class SelectFirmwareFragment extends FirmwareUpdateFlowFragment.FirmwarePageFragment {
    public SelectFirmwareFragment() { super(R.layout.fragment_select_firmware_page); }
    @Nullable private DeviceInfo deviceInfo;
    @Nullable private TextView deviceTypeView;
    @Nullable private TextView serialNumberView;
    @Nullable private TextView currentVersionView;
    @Nullable private TextView availableVersionsTitleView;
    @Nullable private ScrollView scrollView;
    @Nullable private RadioGroup firmwareRadioGroup;
    /**
     * Gets the checked button's id, which is its list index, and stores the matching firmware;
     * RadioGroup reports -1 when the check is cleared, which stores null. Nothing is stored until
     * the list has a value.
     */
    private void onFirmwareChecked(@NonNull RadioGroup group, int i) {
        final List<Firmware> firmwares = getFirmwaresViewModel().getAvailableFirmwares(deviceInfo)
                .getValue();
        if (firmwares == null) return;
        setSelectedFirmware(i == -1 ? null : firmwares.get(i));
    }
    /**
     * Rebuilds the buttons from scratch on every list emission, so ids always match the latest
     * list's indices.
     */
    private final Observer<List<Firmware>> updatesObserver = new Observer<List<Firmware>>() {
        private void scrollToButton(RadioButton button) {
            // Uses the button's bottom edge as the scroll target so the whole button ends up in
            // view.
            final int pos = button.getBottom();
            scrollView.smoothScrollTo(0, pos);
        }

        @Override
        public void onChanged(@Nullable List<Firmware> firmwares) {
            final int visibility;
            if (!firmwares.isEmpty()) {
                final RadioGroup group = firmwareRadioGroup;
                // Clearing the check before removing the views makes the listener report -1, so
                // the stored selection is dropped before the old ids stop existing.
                group.clearCheck();
                group.removeAllViews();
                availableVersionsTitleView.setText(getString(R.string.available_updates));
                visibility = View.VISIBLE;
                for (int i = 0; i < firmwares.size(); ++i) {
                    final RadioButton button = new RadioButton(getContext());
                    // The id equals the index i, which onFirmwareChecked and getSelectedFirmware
                    // depend on.
                    button.setId(i);
                    button.setText(firmwares.get(i).getTitle());
                    group.addView(button);
                }
                // Preselect the last entry that has a file path; the first entry is never tested
                int defPos = firmwares.size() - 1;
                // With four entries where only index 1 has a file name, i=3 and i=2 fail and i=1
                // sets defPos=1; if none have one, defPos stays at the last index, and with one
                // entry the loop never runs and defPos is 0.
                for (int i = defPos; i > 0; --i) {
                    if (firmwares.get(i).getFileName() != null) {
                        defPos = i;
                        break;
                    }
                }

                // Checking fires the change listener, so the preselected entry also becomes the
                // stored selection.
                group.check(defPos);
                final RadioButton button = group.findViewById(defPos);
                // Posting defers the scroll until after layout, since before layout the new
                // button's bottom is still 0.
                scrollView.post(() -> scrollToButton(button));
            } else {
                availableVersionsTitleView.setText(getString(R.string.no_updates_available));
                visibility = View.GONE;
            }
            // An empty list hides the group and leaves only the "no updates" title.
            firmwareRadioGroup.setVisibility(visibility);
        }
    };

    /**
     * Detaches the listener and drops the view references so the fragment holds nothing from the
     * destroyed view hierarchy.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        firmwareRadioGroup.setOnCheckedChangeListener(null);
        firmwareRadioGroup = null;
        availableVersionsTitleView = null;
        currentVersionView = null;
        serialNumberView = null;
        deviceTypeView = null;
    }
    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollView = view.findViewById(R.id.pager_fragment_container);
        deviceTypeView = view.findViewById(R.id.device_type);
        serialNumberView = view.findViewById(R.id.device_sn);
        currentVersionView = view.findViewById(R.id.current_fw_version_text);
        availableVersionsTitleView = view.findViewById(R.id.available_fw_versions_title);
        firmwareRadioGroup = view.findViewById(R.id.available_fw_versions_radio_group);
        // A default of -1 marks a missing revision; any missing value makes the page throw instead
        // of showing partial data.
        final int hwRev = deviceInfo.getInt("hwRev", -1);
        final int fwRev = deviceInfo.getInt("fwRev", -1);
        final byte[] serial = deviceInfo.getByteArray("serialNumber");
        if (hwRev < 0 || fwRev < 0 || serial == null) {
            throw new IllegalStateException("Illegal device description: " + deviceInfo);
        }
        final String deviceType = AppUtils.getDeviceTypeName(requireContext(), deviceInfo);
        final String serialNumberText = Bytes.toHex(serial).toUpperCase();
        deviceTypeView.setText(deviceType);
        serialNumberView.setText(serialNumberText);
        currentVersionView.setText(String.format(Locale.getDefault(), "%d", fwRev));
        firmwareRadioGroup.setOnCheckedChangeListener(this::onFirmwareChecked);
        // Observing with the view lifecycle owner removes the observer when the view is destroyed
        // and re-adds it when the view is recreated.
        getFirmwaresViewModel().getAvailableFirmwares(deviceInfo)
                .observe(getViewLifecycleOwner(), updatesObserver);
    }

    /**
     * Uses the same id-to-index mapping as the listener; returns null when nothing is checked or
     * the list has no value yet.
     */
    @Override Firmware getSelectedFirmware() {
        final List<Firmware> firmwares = getFirmwaresViewModel().getAvailableFirmwares(deviceInfo)
                .getValue();
        if (firmwares == null) return null;
        final int id = firmwareRadioGroup.getCheckedRadioButtonId();
        return id != -1 ? firmwares.get(id) : null;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceInfo = getCurrentDevice();
    }
}
