/*
 * Screen asking for the Bluetooth scan and connect permissions. Pressing the button detaches its
 * listener and launches one request for both. When every returned permission is granted, the
 * shared RequestsViewModel is told to recheck what it still needs; otherwise the listener is put
 * back so the user can try again. The view model is created lazily from the store and factory of
 * the owner that getHostViewModelStoreOwner returns, so it is only built on the first getViewModel
 * call.
 */
package com.mellelor.configapp;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.ViewModelStoreOwner;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class BluetoothPermissionFragment extends RequestsFragment.RequestFragmentBase {
    public static final class Companion {
        private Companion() {
        }
    }

    static {
        new Companion();
    }

    private final ActivityResultLauncher<String[]> permissionLauncher;
    private final kotlin.Lazy viewModel;
    private final View.OnClickListener requestClickListener;

    private Button requestButton;

    public BluetoothPermissionFragment() {
        super(R.layout.bluetooth_permission_request);

        // Supplies the owner whose view model store and factory back the view model.
        final class OwnerProducer extends kotlin.jvm.internal.Lambda<ViewModelStoreOwner> implements kotlin.jvm.functions.Function0<ViewModelStoreOwner> {
            OwnerProducer() {
                super(0);
            }

            @Override
            public final ViewModelStoreOwner invoke() {
                return getHostViewModelStoreOwner();
            }
        }

        OwnerProducer ownerProducer = new OwnerProducer();

        // Both lambdas ask ownerProducer for the owner only when they run, so the host owner is
        // resolved when the view model is first needed, not during construction.
        viewModel = FragmentViewModelLazyKt.createViewModelLazy(
            this,
            kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(RequestsViewModel.class),
            new ViewModelStoreLambda(ownerProducer),
            new ViewModelFactoryLambda(
                ownerProducer,
                this
            )
        );

        // Kept in a field so the same listener instance can be detached on click and reattached
        // after a refusal.
        requestClickListener = this::onRequestClick;

        // Registered in the constructor because result launchers must be registered before the
        // fragment is created.
        permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            results -> {
                boolean granted;

                // An empty map counts as granted; the view model's recheck then decides from the
                // actual permission state what to ask next.
                if (results.isEmpty()) {
                    granted = true;
                } else {
                    granted = true;
                    Iterator<Map.Entry<String, Boolean>> entries = results.entrySet().iterator();
                    while (entries.hasNext()) {
                        boolean allowed = entries.next().getValue();
                        if (!allowed) {
                            granted = false;
                            break;
                        }
                    }
                }

                if (granted) {
                    getViewModel().notifyPermissionRequestResolved();
                } else if (requestButton != null) {
                    requestButton.setOnClickListener(this.requestClickListener);
                }
            }
        );
    }

    // UI

    private void onRequestClick(View view) {
        // Removing the listener first stops repeated taps from launching a second request while
        // one is pending.
        view.setOnClickListener(null);
        permissionLauncher.launch(
            new String[] {
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            }
        );
    }

    // VM

    private RequestsViewModel getViewModel() {
        return (RequestsViewModel) viewModel.getValue();
    }

    // PUBLIC

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Button button;

        button = Objects.requireNonNull(requestButton);
        button.setOnClickListener(null);

        requestButton = null;
    }

    @Override
    public void onViewCreated(
        View view,
        Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);

        requestButton = view.findViewById(R.id.request_location_permission_button);

        requestButton = Objects.requireNonNull(requestButton);
        requestButton.setOnClickListener(requestClickListener);
    }
}
