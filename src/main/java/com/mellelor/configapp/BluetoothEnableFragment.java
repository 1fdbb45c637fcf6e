/*
 * Screen asking the user to turn Bluetooth on. Its button launches the system enable request, and
 * the result is ignored because a change in adapter state reaches RequestsViewModel through its
 * ACTION_STATE_CHANGED receiver.
 */
package com.mellelor.configapp;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Objects;

public final class BluetoothEnableFragment extends BaseFragment {
    private final ActivityResultLauncher<Intent> enableLauncher;
    private Button enableButton;

    public BluetoothEnableFragment() {
        super(R.layout.enable_bluetooth_request);

        // Result launchers have to be registered before the fragment is created, which is why this
        // happens in the constructor.
        enableLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            r -> {
                // do nothing
            }
        );
    }

    // PUBLIC

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Button button;

        // Throws if onViewCreated never set the button; clearing the listener stops the destroyed
        // view from keeping a reference to this fragment.
        button = Objects.requireNonNull(enableButton);
        button.setOnClickListener(null);

        enableButton = null;
    }

    @Override
    public void onViewCreated(
        View view,
        Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);

        enableButton = view.findViewById(R.id.enable_bluetooth_button);

        enableButton = Objects.requireNonNull(enableButton);
        enableButton.setOnClickListener(this::onEnableClick);
    }

    // UI

    private void onEnableClick(View view) {
        enableLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }
}
