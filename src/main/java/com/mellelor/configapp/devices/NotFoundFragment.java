/*
 * Empty-result screen shown for the "NoFoundDevices" state. Its refresh button asks the parent
 * DevicesScanningFragment to rescan through onRetryRequested. The button reference and its
 * listener exist only between onViewCreated and onDestroyView.
 */
package com.mellelor.configapp.devices;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mellelor.configapp.R;

import kotlin.jvm.internal.Intrinsics;

public final class NotFoundFragment extends DevicesScanningFragment.BaseStateFragment {
    private Button refreshButton;

    public NotFoundFragment() {
        super(R.layout.devices_not_found);
    }

    private static final void onRetryClick(NotFoundFragment fragment, View v) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        // Goes through BaseStateFragment, so this fragment must sit inside a
        // DevicesScanningFragment.
        fragment.onRetryRequested();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Button button = this.refreshButton;
        Intrinsics.checkNotNull(button);
        // Removes the listener, whose lambda holds this fragment, and drops the reference, since
        // the view is discarded while the fragment may live on.
        button.setOnClickListener(null);
        this.refreshButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        Button button = this.refreshButton = view.findViewById(R.id.refresh_button);
        // The layout must contain refresh_button, or this check throws.
        Intrinsics.checkNotNull(button);
        button.setOnClickListener((v) -> {
            onRetryClick(this, v);
        });
    }
}
