package com.mellelor.configapp.firmwares;

import android.content.Context;

import androidx.annotation.NonNull;

import com.mellelor.configapp.R;

/**
 * This fragment is shown while the application is checking for firmware updates.
 */
public final class CheckingUpdatesFragment extends FirmwareSelectionFragment.FirmwareSelectionBaseFragment {

    public CheckingUpdatesFragment() {
        super(R.layout.fragment_select_firmware_loading);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This must follow super.onAttach, which sets the host. Without a host, setStatusText does
        // nothing.
        setStatusText(getString(R.string.loading_checking_updates));
    }
}
