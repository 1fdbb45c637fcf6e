/*
 * Shows a location permission screen and asks the system for one location permission when its
 * button is tapped. The constructor sets up two things: a lazily created RequestsViewModel, whose
 * store and factory both come from the owner that getHostViewModelStoreOwner returns, and the
 * permission launcher. A tap clears the button's listener and launches the request. A grant tells
 * the view model the request is resolved, while a denial puts the listener back so the button
 * works again. The button reference is held only between onViewCreated and onDestroyView.
 */
package com.mellelor.configapp;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

/**
 * Fragment that is used to request the ACCESS_FINE_LOCATION/ACCESS_COARSE_LOCATION permission.
 */
public final class LocationPermissionFragment extends RequestsFragment.RequestFragmentBase {

    /**
     * On API 29 (Q) and later the fine location permission is requested, and below it the coarse
     * one; the choice is made once, when the class is initialised.
     */
    private static final String LOCATION_PERMISSION =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?  Manifest.permission.ACCESS_FINE_LOCATION
                                                       :  Manifest.permission.ACCESS_COARSE_LOCATION;

    private final ActivityResultLauncher<String> permissionLauncher;
    /**
     * A kotlin Lazy, so the store and factory suppliers run on the first getValue call in
     * getViewModel rather than during construction.
     */
    private final Lazy viewModel;

    // Supplies the owner whose view model store holds the requests view model
    private final class HostOwnerProducer extends Lambda<ViewModelStoreOwner> implements Function0<ViewModelStoreOwner> {

        HostOwnerProducer() {
            super(0);
        }

        @Override
        public final ViewModelStoreOwner invoke() {
            // Calls the inherited getHostViewModelStoreOwner again on every invoke, so each
            // supplier asks for the owner at the moment it runs.
            return getHostViewModelStoreOwner();
        }
    }

    public LocationPermissionFragment() {
        super(R.layout.location_permission_request);
        // One producer feeds both the store supplier and the factory supplier, so the view model
        // is stored in, and built by, the same owner's facilities.
        final HostOwnerProducer ownerProducer = new HostOwnerProducer();
        viewModel =
                FragmentViewModelLazyKt.createViewModelLazy(
                        this,
                        Reflection.getOrCreateKotlinClass(RequestsViewModel.class),
                        new ViewModelStoreSupplier(ownerProducer),
                        new ViewModelFactorySupplier(ownerProducer, this));
        // Registered in the constructor, because the Activity Result API requires registration
        // before the fragment is created.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        // After a grant the click listener is not restored, so the button cannot
                        // start a second request.
                        getViewModel().notifyPermissionRequestResolved();
                    } else {
                        // requestButton is null before onViewCreated and after onDestroyView, so a
                        // result that arrives without a view has nothing to re-arm.
                        if (requestButton != null)
                            requestButton.setOnClickListener(requestClickListener);
                    }
                });
    }

    /**
     * The listener removes itself before launching, so further taps while the system dialog is
     * pending start nothing; the result callback re-arms it only on denial.
     */
    private final View.OnClickListener requestClickListener =
            view -> {
                view.setOnClickListener(null);
                launchPermissionRequest();
            };

    private void launchPermissionRequest() {
        permissionLauncher.launch(LOCATION_PERMISSION);
    }

    private RequestsViewModel getViewModel() {
        return (RequestsViewModel) viewModel.getValue();
    }

    /**
     * Non-null only from onViewCreated until onDestroyView.
     */
    private Button requestButton;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        requestButton = view.findViewById(R.id.request_location_permission_button);
        requestButton.setOnClickListener(requestClickListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping the reference leaves no view held past onDestroyView. The null check in the result
        // handler depends on this.
        requestButton.setOnClickListener(null);
        requestButton = null;
    }

    public static final class Companion { // companion object
        private Companion() {}
    }
}
