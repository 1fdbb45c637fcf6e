package com.mellelor.configapp.indication;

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
 * UI fragment with dialog warning about destructive operation reset_ind_config and collect user
 * confirmation to run the operation.
 */
public final class ResetIndConfigDialog extends MainFragment.DeviceArgsBaseFragment {

    /**
     * Opens the perform-action screen for the selected devices with the reset action.
     */
    private void resetConfig(final DialogInterface _dialog, final int _which) {
        // Create bundle configuration for perform action fragment
        final var deviceInfos = getSelectedDevices();
        final var mgr = getParentFragmentManager();

        // Nothing is built or committed when isStateSaved() reports true.
        if (mgr.isStateSaved()) return;
        final var actionArgs = new Bundle(2);

        // The action travels as an enum ordinal, so reordering ServiceAction changes the value the
        // receiver decodes.
        actionArgs.putInt("ArgActionCode", ServiceAction.RESET_IND_CONFIG.ordinal());
        actionArgs.putParcelableArray("ArgDiscoveredDevices", deviceInfos);

        final var fragment = new PerformActionFragment();

        fragment.setArguments(actionArgs);
        mgr.popBackStack("SelectActionBackStackState", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mgr.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, fragment, PerformActionFragment.class.getName())
                .setPrimaryNavigationFragment(fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Fails fast when getContext() is null, since the builder needs it. The cancel button has no listener
     * and only closes the dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getContext() == null) throw new RuntimeException("Activity is null");
        final var builder = new MaterialAlertDialogBuilder(getContext());

        builder.setMessage(R.string.dialog_confirm_reset_ind_config_message);
        builder.setPositiveButton(R.string.button_continue, this::resetConfig);
        builder.setNegativeButton(R.string.button_cancel, null);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
