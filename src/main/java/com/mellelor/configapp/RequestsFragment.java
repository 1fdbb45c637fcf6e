/*
 * Container that shows one child screen at a time for the pending Bluetooth or location request
 * published by RequestsViewModel. On each change of the request, the matching child is built from
 * a factory and swapped into R.id.content, tagged with its request name so that a repeat of the
 * same request is ignored. The available requests depend on the Android version. From S on they
 * are Bluetooth permission and enable; before S they are Bluetooth enable plus location permission
 * and enable. The view model comes from the hosting screen's store, which children reach through
 * getHostViewModelStoreOwner.
 */
package com.mellelor.configapp;

import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.ViewModelStoreOwner;

import com.google.android.material.transition.MaterialSharedAxis;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import kotlin.Lazy;
import kotlin.NoWhenBranchMatchedException;
import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import java.util.Map;

public final class RequestsFragment extends MainActivity2.BaseFragment {

    /**
     * Base for the child request screens. getHostViewModelStoreOwner works only when the fragment
     * is a direct child of RequestsFragment; otherwise requireParentFragment or the cast throws.
     */
    public static class RequestFragmentBase extends BaseFragment {

        public RequestFragmentBase(int contentLayoutId) {
            super(contentLayoutId);
        }

        @SuppressWarnings("unused")
        public RequestFragmentBase() {
            super();
        }

        protected final ViewModelStoreOwner getHostViewModelStoreOwner() {
            return ((RequestsFragment) requireParentFragment()).requireHostViewModelStore();
        }
    }

    private static final FragmentProvider<RequestFragmentBase> bluetoothPermissionFactory = () -> new BluetoothPermissionFragment();

    private static final FragmentProvider<BaseFragment> bluetoothEnableFactory = () -> new BluetoothEnableFragment();

    private static final FragmentProvider<RequestFragmentBase> locationPermissionFactory = () -> new LocationPermissionFragment();

    private static final FragmentProvider<BaseFragment> locationEnableFactory = () -> new LocationEnableFragment();

    /**
     * Computed once at class load. Its keys must be the same names getRequestName returns and
     * requestOrder uses.
     */
    private static final Map<String, FragmentProvider<? extends BaseFragment>> fragmentFactories =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? MapsKt.mapOf(
                    TuplesKt.to("BluetoothPermissionRequest", bluetoothPermissionFactory),
                    TuplesKt.to("BluetoothEnableRequest", bluetoothEnableFactory)
            ) : MapsKt.mapOf(
                    TuplesKt.to("BluetoothEnableRequest", bluetoothEnableFactory),
                    TuplesKt.to("LocationPermissionRequest", locationPermissionFactory),
                    TuplesKt.to("LocationEnableRequest", locationEnableFactory)
            );

    /**
     * Orders the screens for the transition direction: moving to a lower value slides forward, to
     * a higher value backward.
     */
    private static final Map<String, Integer> requestOrder =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? MapsKt.mapOf(
                    TuplesKt.to("BluetoothPermissionRequest", 1),
                    TuplesKt.to("BluetoothEnableRequest", 0)
            ) : MapsKt.mapOf(
                    TuplesKt.to("LocationPermissionRequest", 2),
                    TuplesKt.to("BluetoothEnableRequest", 1),
                    TuplesKt.to("LocationEnableRequest", 0)
            );

    private final Lazy<RequestsViewModel> viewModel;

    /**
     * createViewModelLazy resolves the owner, store and factory only on the first getValue, which
     * happens in onCreate.
     */
    public RequestsFragment() {
        super(R.layout.requests_container);

        // The view model lives in the store of the hosting screen
        final class HostOwnerProducer extends Lambda<ViewModelStoreOwner> implements Function0<ViewModelStoreOwner> {
            HostOwnerProducer() {
                super(0);
            }

            @Override
            public final ViewModelStoreOwner invoke() {
                return RequestsFragment.this.requireHostViewModelStore();
            }
        }
        final HostOwnerProducer ownerProducer = new HostOwnerProducer();
        viewModel = FragmentViewModelLazyKt.createViewModelLazy(
                this, Reflection.getOrCreateKotlinClass(RequestsViewModel.class),
                new ViewModelStoreGetter(ownerProducer),
                new ViewModelFactoryGetter(ownerProducer, this)
        );
    }

    /**
     * The returned name is used as a key into fragmentFactories and requestOrder, so the state
     * must be one that exists on this Android version.
     */
    private String getRequestName(RequestState state) {
        switch (state) {
            case BLUETOOTH_PERMISSION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return "BluetoothPermissionRequest";
                } else {
                    throw new IllegalStateException("VERSION.SDK_INT < S");
                }

            case BLUETOOTH_ENABLE:
                return "BluetoothEnableRequest";

            case LOCATION_PERMISSION:
                return "LocationPermissionRequest";

            case LOCATION_ENABLE:
                return "LocationEnableRequest";

            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    private RequestsViewModel getViewModel() {
        return viewModel.getValue();
    }

    private static void onRequestChanged(RequestsFragment fragment, RequestState request) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");

        // A null request changes nothing and keeps the current screen.
        if (request == null) {
            return;
        }

        final Fragment currentFragment = fragment.getChildFragmentManager().findFragmentById(R.id.content);
        final String currentFragmentName = currentFragment == null ? null : currentFragment.getTag();
        final String nextFragmentName = fragment.getRequestName(request);

        // The same tag means the right screen is already shown, so a repeated emission does not
        // recreate it.
        if (Intrinsics.areEqual(currentFragmentName, nextFragmentName)) {
            return;
        }

        final BaseFragment nextFragment = fragmentFactories.get(nextFragmentName).get();
        // Transitions are set only when replacing a screen, so the first screen appears without
        // animation.
        if (currentFragment != null) {
            // Example before S: going from LocationPermissionRequest (2) to BluetoothEnableRequest
            // (1) gives 1 < 2, a forward slide. The reverse move gives a backward slide.
            final boolean isForwardAnimation =
                    requestOrder.get(nextFragmentName) < requestOrder.get(currentFragmentName);
            currentFragment.setExitTransition(new MaterialSharedAxis(MaterialSharedAxis.X, isForwardAnimation));
            nextFragment.setEnterTransition(new MaterialSharedAxis(MaterialSharedAxis.X, isForwardAnimation));
        }

        // commitNowAllowingStateLoss runs the swap synchronously, so the next findFragmentById
        // already sees the new child, and it does not throw after state is saved.
        fragment.getChildFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.content, nextFragment, nextFragmentName)
                .setPrimaryNavigationFragment(nextFragment)
                .commitNowAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Observes with the fragment's own lifecycle, so updates arrive while it is started and
        // stop when it is destroyed.
        getViewModel().getRequest().observe(this, request -> onRequestChanged(this, request));
    }
}
