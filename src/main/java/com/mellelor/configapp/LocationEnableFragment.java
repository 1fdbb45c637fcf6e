/*
 * Screen asking the user to turn on location, with a button that opens the system location
 * settings. The button is held only between onViewCreated and onDestroyView. On destroy the
 * listener is detached and the field cleared so the destroyed view is not retained.
 */
package com.mellelor.configapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import kotlin.jvm.internal.Intrinsics;

public final class LocationEnableFragment extends BaseFragment {
    private Button enableButton;

    /**
     * One listener instance is reused each time the view is recreated.
     */
    private final View.OnClickListener clickListener = view -> openLocationSettings(LocationEnableFragment.this, view);

    public LocationEnableFragment() {
        super(R.layout.location_enable_request);
    }

    private static void openLocationSettings(LocationEnableFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        fragment.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Button button = enableButton;
        // Throws if onDestroyView runs without onViewCreated having bound the button.
        Intrinsics.checkNotNull(button);
        button.setOnClickListener(null);
        enableButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);

        // The layout must contain enable_location_button, otherwise the check below throws.
        enableButton = view.findViewById(R.id.enable_location_button);

        Button button = enableButton;
        Intrinsics.checkNotNull(button);
        button.setOnClickListener(clickListener);
    }
}
