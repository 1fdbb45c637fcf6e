/*
 * A confirmation dialog whose continue button hands the selected devices to a new
 * PerformActionFragment set up for the reset action. The action travels as the ServiceAction
 * ordinal under "ArgActionCode" and the devices as a parcelable array under
 * "ArgDiscoveredDevices". The new screen replaces the content of R.id.fragment_container after the
 * select-action back stack entry has been popped.
 */
package com.mellelor.configapp.readerconfig;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mellelor.configapp.MainFragment;
import com.mellelor.configapp.R;
import com.mellelor.configapp.serviceactions.PerformActionFragment;
import com.mellelor.configapp.serviceactions.ServiceAction;

/**
 * Dialog that warns about resetting the reader (MR) configuration and, on confirmation, opens
 * the perform-action screen with the reset action for the selected devices.
 */
public final class ReaderResetDialog extends MainFragment.DeviceArgsBaseFragment {

    /**
     * Listener for the positive button. Its dialog and which parameters are unused; the work
     * depends only on the selected devices and the parent FragmentManager.
     */
    private void resetConfig(final DialogInterface dialog, final int which) {
        final var deviceInfos = getSelectedDevices();
        final var mgr = getParentFragmentManager();

        // Nothing is built or committed once the state is saved.
        if (mgr.isStateSaved()) return;
        // Capacity 2 matches the two arguments put below.
        final var actionArgs = new Bundle(2);

        // The receiver has to map this ordinal back to ServiceAction, so reordering that enum
        // changes which action is run.
        actionArgs.putInt("ArgActionCode", ServiceAction.RESET_MR_CONFIG.ordinal());
        actionArgs.putParcelableArray("ArgDiscoveredDevices", deviceInfos);

        final var fragment = new PerformActionFragment();

        fragment.setArguments(actionArgs);
        // Pops the entry named "SelectActionBackStackState" and everything above it before the new
        // screen is added.
        mgr.popBackStack("SelectActionBackStackState", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The transaction is pushed with a null name, and the new fragment becomes the primary
        // navigation fragment of this manager.
        mgr.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, fragment, PerformActionFragment.class.getName())
                .setPrimaryNavigationFragment(fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The cancel button has no listener and only closes the dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialAlertDialogBuilder(requireContext())
                .setMessage(R.string.dialog_confirm_reset_mr_config_message)
                .setPositiveButton(R.string.button_continue, this::resetConfig)
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }
}
