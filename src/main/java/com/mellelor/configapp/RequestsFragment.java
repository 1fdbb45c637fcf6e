package com.mellelor.configapp;

import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.ViewModelStoreOwner;

import c5.a_2;

import support.collections.g_2;
import support.collections.h_2;
import support.collections.n_2;

import q4.e_2;
import q4.i_2;

import r4.w_2;

import java.util.Map;

public final class RequestsFragment extends MainActivity2.HostedFragment {

    public static class RequestFragmentBase extends BaseFragment {

        public RequestFragmentBase(int contentLayoutId) {
            super(contentLayoutId);
        }

        @SuppressWarnings("unused")
        public RequestFragmentBase() {
            super();
        }

        protected final ViewModelStoreOwner getHostViewModelStoreOwner() {
            return ((RequestsFragment) z1()).requireHostViewModelStore();
        }
    }

    private static final FragmentProvider<RequestFragmentBase> bluetoothPermissionFactory = () -> new BluetoothPermissionFragment();

    private static final FragmentProvider<BaseFragment> bluetoothEnableFactory = () -> new BluetoothEnableFragment();

    private static final FragmentProvider<RequestFragmentBase> locationPermissionFactory = () -> new LocationPermissionFragment();

    private static final FragmentProvider<BaseFragment> locationEnableFactory = () -> new LocationEnableFragment();

    private static final Map<String, FragmentProvider<? extends BaseFragment>> fragmentFactories =
            Build.VERSION.SDK_INT >= 31 ? /* S */ w_2.e(
                    q4.n_2.a("BluetoothPermissionRequest", bluetoothPermissionFactory),
                    q4.n_2.a("BluetoothEnableRequest", bluetoothEnableFactory)
            ) : w_2.e(
                    q4.n_2.a("BluetoothEnableRequest", bluetoothEnableFactory),
                    q4.n_2.a("LocationPermissionRequest", locationPermissionFactory),
                    q4.n_2.a("LocationEnableRequest", locationEnableFactory)
            );

    private static final Map<String, Integer> requestOrder =
            Build.VERSION.SDK_INT >= 31 /* S */ ? w_2.e(
                    q4.n_2.a("BluetoothPermissionRequest", 1),
                    q4.n_2.a("BluetoothEnableRequest", 0)
            ) : w_2.e(
                    q4.n_2.a("LocationPermissionRequest", 2),
                    q4.n_2.a("BluetoothEnableRequest", 1),
                    q4.n_2.a("LocationEnableRequest", 0)
            );

    private final e_2<RequestsViewModel> viewModel;

    public RequestsFragment() {
        super(R.layout.requests_container);

        // The view model lives in the store of the hosting screen
        final class HostOwnerProducer extends h_2<ViewModelStoreOwner> implements a_2<ViewModelStoreOwner> {
            HostOwnerProducer() {
                super(0);
            }

            @Override
            public final ViewModelStoreOwner b() {
                return RequestsFragment.this.requireHostViewModelStore();
            }
        }
        final HostOwnerProducer ownerProducer = new HostOwnerProducer();
        viewModel = FragmentViewModelLazyKt.createViewModelLazy(
                this, n_2.a(RequestsViewModel.class),
                new ViewModelStoreGetter(ownerProducer),
                new ViewModelFactoryGetter(ownerProducer, this)
        );
    }

    private String getRequestName(RequestState state) {
        switch (state) {
            case BLUETOOTH_PERMISSION:
                if (Build.VERSION.SDK_INT >= 31) {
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
                throw new i_2();
        }
    }

    private RequestsViewModel getViewModel() {
        return viewModel.getValue();
    }

    private static void onRequestChanged(RequestsFragment this$0, RequestState request) {
        g_2.d(this$0, "this$0");

        if (request == null) {
            return;
        }

        final Fragment currentFragment = this$0.u().findFragmentById(R.id.content);
        final String currentFragmentName = currentFragment == null ? null : currentFragment.getTag();
        final String nextFragmentName = this$0.getRequestName(request);

        if (g_2.a(currentFragmentName, nextFragmentName)) {
            return;
        }

        final BaseFragment nextFragment = fragmentFactories.get(nextFragmentName).get();
        if (currentFragment != null) {
            final boolean isForwardAnimation =
                    requestOrder.get(nextFragmentName) < requestOrder.get(currentFragmentName);
            currentFragment.H1(new o3.c_2(0, isForwardAnimation));
            nextFragment.G1(new o3.c_2(0, isForwardAnimation));
        }

        this$0.u()
                .l()
                .t(true)
                .p(R.id.content, nextFragment, nextFragmentName)
                .s(nextFragment)
                .j();
    }

    @Override
    public void u0(Bundle savedInstanceState) {
        super.u0(savedInstanceState);

        getViewModel().getRequest().observe(this, request -> onRequestChanged(this, request));
    }
}
