/*
 * Decides which prerequisite the user still has to provide and publishes it as LiveData, with null
 * once nothing is missing. The state is computed at construction. It is recomputed whenever a
 * Bluetooth adapter state or location mode broadcast arrives, and when a fragment calls
 * notifyPermissionRequestResolved, since permission grants send neither broadcast. The receiver is
 * registered on the application and unregistered in onCleared.
 */
package com.mellelor.configapp;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Objects;

public final class RequestsViewModel extends AndroidViewModel {
    public static final Companion Companion = new Companion();

    private static final IntentFilter BROADCAST_FILTER = new IntentFilter();

    static {
        BROADCAST_FILTER.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        BROADCAST_FILTER.addAction(LocationManager.MODE_CHANGED_ACTION);
    }

    private final BluetoothManager bluetoothManager;
    private final LocationManager locationManager;
    private final MutableLiveData<RequestState> _request;
    private final BroadcastReceiver broadcastReceiver;

    public RequestsViewModel(
        Application application
    ) {
        super(application);

        // Both services must exist; if either is missing this throws and the view model cannot be
        // created.
        locationManager = Objects.requireNonNull(
            ContextCompat.getSystemService(application, LocationManager.class)
        );

        bluetoothManager = Objects.requireNonNull(
            ContextCompat.getSystemService(application, BluetoothManager.class)
        );

        // Computed before the receiver is registered, so observers get a value from the start.
        _request = new MutableLiveData<>(getRequiredRequest());

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(
                Context context,
                Intent intent
            ) {
                // The filter already limits deliveries to these two actions; this check also
                // returns early for a null intent.
                if (
                    !Objects.equals(BluetoothAdapter.ACTION_STATE_CHANGED, intent == null ? null : intent.getAction()) &&
                    !Objects.equals(LocationManager.MODE_CHANGED_ACTION, intent == null ? null : intent.getAction())
                ) {
                    return;
                }
                // setValue, not postValue, is usable here because a receiver registered without a
                // handler runs on the main thread.
                actualizeRequest();
            }
        };

        application.registerReceiver(
            broadcastReceiver,
            BROADCAST_FILTER
        );
    }

    private void actualizeRequest() {
        _request.setValue(getRequiredRequest());
    }

    private RequestState getRequiredRequest() {
        RequestState result;

        // On S and later only the Bluetooth permissions and the adapter are checked, and location
        // is never asked for. Earlier versions also need location permission and location turned
        // on. Checks run in order and the first failing one wins: before S, with the permission
        // granted and Bluetooth off, the result is BLUETOOTH_ENABLE even if location is also off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!isBluetoothPermissionsGranted()) {
                result = RequestState.BLUETOOTH_PERMISSION;
            } else if (!isBluetoothEnabled()) {
                result = RequestState.BLUETOOTH_ENABLE;
            } else {
                result = null;
            }
        } else {
            if (!isLocationPermissionGranted()) {
                result = RequestState.LOCATION_PERMISSION;
            } else if (!isBluetoothEnabled()) {
                result = RequestState.BLUETOOTH_ENABLE;
            } else if (!isLocationEnabled()) {
                result = RequestState.LOCATION_ENABLE;
            } else {
                result = null;
            }
        }
        return result;
    }

    private boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // A device without an adapter counts as Bluetooth off.
        return adapter != null && adapter.isEnabled();
    }

    private boolean isBluetoothPermissionsGranted() {
        boolean scanGranted = ContextCompat.checkSelfPermission(
                getApplication(),
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED;
        boolean connectGranted = ContextCompat.checkSelfPermission(
                getApplication(),
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED;
        return scanGranted && connectGranted;
    }

    private boolean isLocationEnabled() {
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    private boolean isLocationPermissionGranted() {
        String permission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permission = Manifest.permission.ACCESS_FINE_LOCATION;
        } else {
            permission = Manifest.permission.ACCESS_COARSE_LOCATION;
        }

        return ContextCompat.checkSelfPermission(getApplication(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    // PUBLIC

    public LiveData<RequestState> getRequest() {
        return _request;
    }

    /**
     * Rechecks every condition, not just permissions, and must run on the main thread because it
     * uses setValue.
     */
    public void notifyPermissionRequestResolved() {
        actualizeRequest();
    }

    // SYSTEM

    @Override
    protected void onCleared() {
        super.onCleared();
        // Matches the registration in the constructor; without it the application would keep
        // delivering broadcasts to this cleared view model.
        getApplication().unregisterReceiver(broadcastReceiver);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
