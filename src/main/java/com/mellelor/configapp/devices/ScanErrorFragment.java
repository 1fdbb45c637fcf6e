/*
 * Error screen shown for the "ScanningTrouble" state. Its try-again button asks the parent
 * DevicesScanningFragment to rescan through onRetryRequested. The button reference and its
 * listener exist only between onViewCreated and onDestroyView.
 */
package com.mellelor.configapp.devices;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mellelor.configapp.R;

import kotlin.jvm.internal.Intrinsics;

public final class ScanErrorFragment extends DevicesScanningFragment.BaseStateFragment {
    private Button tryAgainButton;

    public ScanErrorFragment() {
        super(R.layout.scan_error);
    }

    private static final void onTryAgainClick(ScanErrorFragment fragment, View v) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        // Goes through BaseStateFragment, so this fragment must sit inside a
        // DevicesScanningFragment.
        fragment.onRetryRequested();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Button button = this.tryAgainButton;
        Intrinsics.checkNotNull(button);
        // Removes the listener, whose lambda holds this fragment, and drops the reference, since
        // the view is discarded while the fragment may live on.
        button.setOnClickListener(null);
        this.tryAgainButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        Button button = this.tryAgainButton = view.findViewById(R.id.scan_error_try_again_button);
        // The layout must contain scan_error_try_again_button, or this check throws.
        Intrinsics.checkNotNull(button);
        button.setOnClickListener((v) -> {
            onTryAgainClick(this, v);
        });
    }
}
