package com.mellelor.configapp.indication;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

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
        final var mgr = J();

        // Nothing is built or committed when K0() reports true.
        if (mgr.K0()) return;
        final var actionArgs = new Bundle(2);

        // The action travels as an enum ordinal, so reordering ServiceAction changes the value the
        // receiver decodes.
        actionArgs.putInt("ArgActionCode", ServiceAction.RESET_IND_CONFIG.ordinal());
        actionArgs.putParcelableArray("ArgDiscoveredDevices", deviceInfos);

        final var fragment = new PerformActionFragment();

        fragment.F1(actionArgs);
        mgr.S0("SelectActionBackStackState", 1);
        mgr.l()
                .t(true)
                .p(R.id.fragment_container, fragment, PerformActionFragment.class.getName())
                .s(fragment)
                .f(null)
                .g();
    }

    /**
     * Fails fast when v() is null, since the builder needs it. The cancel button has no listener
     * and only closes the dialog.
     */
    @Override
    public Dialog Z1(Bundle savedInstanceState) {
        if (v() == null) throw new RuntimeException("Activity is null");
        final var builder = new y2.b_2(v());

        builder.f(R.string.dialog_confirm_reset_ind_config_message);
        builder.j(R.string.button_continue, this::resetConfig);
        builder.h(R.string.button_cancel, null);

        // Create the AlertDialog object and return it
        return builder.a();
    }
}
