/*
 * Drives one service action across the chosen devices and exposes their states as list snapshots.
 * The constructor seeds one DeviceItem per device from the arguments, registers one receiver for
 * both local progress events and the system Bluetooth state, and starts the snapshot loop. execute
 * resolves the action from its stored ordinal and starts the matching service. The receiver
 * replaces map entries with new items instead of changing existing ones. onCleared stops the
 * service and undoes the registrations.
 */
package com.mellelor.configapp.serviceactions;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralevel.android.mrframework.DeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Runs one service action on a set of devices through a BleActionService. Per-device progress is
 * published once a second until the service reports completion, Bluetooth turns off or the view
 * model is cleared.
 */
public final class PerformActionViewModel extends AndroidViewModel {

    /**
     * Bluetooth state is a system broadcast registered on the application, while progress events
     * arrive through LocalBroadcastManager; one receiver instance serves both registrations.
     */
    private static final IntentFilter BLUETOOTH_STATE_FILTER = new IntentFilter(
            BluetoothAdapter.ACTION_STATE_CHANGED);

    private static final IntentFilter PROGRESS_CHANGE_FILTER = new IntentFilter(
            BleActionService.ACTION_UPDATE_EVENT);

    private static final long PROGRESS_UPDATE_INTERVAL = 1000L; // 1 sec

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Bundle mArguments;
    private final LocalBroadcastManager mLocalBroadcastManager;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Set to false once Bluetooth turns off, so later progress events cannot overwrite the
        // failure list published then.
        private boolean isListening = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR
                );
                // Each device is reported with status 5, which elsewhere is the status that
                // carries an error code, and error code 0. The map itself stays as it was, and the
                // snapshot loop stops so it cannot publish the older states afterwards.
                if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    List<DeviceItem> fail = new ArrayList<>();
                    for (DeviceItem d : mProgress.values()) {
                        DeviceItem cancelled = new DeviceItem(d.getDevice());
                        cancelled.setStatus(5);
                        cancelled.setErrorCode(0);
                        fail.add(cancelled);
                    }
                    mHandler.removeCallbacks(mUpdateProgress);
                    mLiveData.postValue(fail);
                    isListening = false;
                }
            } else if (BleActionService.ACTION_UPDATE_EVENT.equals(action)) {
                if (!isListening) {
                    return;
                }
                int code = intent.getIntExtra(BleActionService.EXTRA_EVENT_CODE, -1);
                // Code 1 carries one device's result, and code 2 ends the run with a final
                // snapshot. Any other code is ignored.
                if (code == 1) {
                    DeviceActionResult progress = intent.getParcelableExtra(BleActionService.EXTRA_PROGRESS);
                    if (progress == null) {
                        return;
                    }
                    DeviceInfo deviceInfo = progress.getDevice();
                    DeviceItem device = mProgress.get(deviceInfo);
                    // The event's DeviceInfo comes from a parcel, so the lookup depends on
                    // DeviceInfo equality, not on it being the same instance. Devices that were
                    // not in the starting set are ignored.
                    if (device == null) {
                        return;
                    }
                    // A new item is built instead of changing the old one, so lists that were
                    // already published keep their earlier states.
                    DeviceItem item = new DeviceItem(deviceInfo);
                    item.setStatus(device.getStatus());
                    item.setProgress(device.getProgress());
                    // Example: an item with status s and progress 0.4 gets a type 2 event with
                    // ratio 0.7, and the new item has status s and progress 0.7. Payload types
                    // other than 1 and 2 only copy status and progress.
                    if (progress.getPayloadType() == 1) {
                        int status = progress.getStatusCode();
                        item.setStatus(status);
                        if (status == 5) {
                            item.setErrorCode(progress.getErrorCode());
                        }
                    } else if (progress.getPayloadType() == 2) {
                        item.setProgress(progress.getProgressRatio());
                    }
                    mProgress.put(deviceInfo, item);
                } else if (code == 2) {
                    mHandler.removeCallbacks(mUpdateProgress);
                    mLiveData.setValue(new ArrayList<>(mProgress.values()));
                }
            }
        }
    };
    /**
     * Reposts itself after each run, so it repeats until removeCallbacks. Each run publishes a
     * fresh copy of the values, so observers never hold the live map collection.
     */
    private final Runnable mUpdateProgress = new Runnable() {
        @Override
        public void run() {
            mLiveData.setValue(new ArrayList<>(mProgress.values()));
            mHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
        }
    };
    private final MutableLiveData<List<DeviceItem>> mLiveData;
    private final ArrayMap<DeviceInfo, DeviceItem> mProgress;

    /**
     * The arguments must hold a DeviceInfo array under the device key; copyOf throws
     * ArrayStoreException if any element is another Parcelable type. Duplicate devices merge into
     * one map entry. The first snapshot is posted here, so observers start with every device in
     * its initial state.
     */
    public PerformActionViewModel(@NonNull Application application, @NonNull Bundle args) {
        super(application);
        mLiveData = new MutableLiveData<>();
        mProgress = new ArrayMap<>();
        mArguments = Objects.requireNonNull(args);
        Parcelable[] parcels = Objects.requireNonNull(
                args.getParcelableArray("ArgDiscoveredDevices")
        );
        DeviceInfo[] initial = Arrays.copyOf(parcels, parcels.length, DeviceInfo[].class);
        for (DeviceInfo deviceInfo : initial) {
            mProgress.put(deviceInfo, new DeviceItem(deviceInfo));
        }
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(application);
        mLocalBroadcastManager.registerReceiver(mReceiver, PROGRESS_CHANGE_FILTER);
        application.registerReceiver(mReceiver, BLUETOOTH_STATE_FILTER);
        mHandler.post(mUpdateProgress);
    }

    /**
     * Only an explicit intent whose component class loads and extends BleActionService is
     * accepted. Otherwise it throws at once, before any start or stop request is made.
     */
    private static Intent checkIntent(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            throw new RuntimeException(
                    "Intent of " + ServiceAction.class.getName() + " must be explicit.");
        }
        String cn = component.getClassName();
        try {
            Class<?> argServiceClass = Class.forName(cn);
            if (!BleActionService.class.isAssignableFrom(argServiceClass)) {
                throw new RuntimeException("Intent component " + component.getClassName() +
                        " must be subclass of " + BleActionService.class.getName());
            }
            return intent;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The action is looked up from the ordinal stored in the arguments, so that ordinal has to
     * match ServiceAction's declaration order.
     */
    public void execute() {
        ServiceAction action = ServiceAction.fromOrdinal(
                mArguments.getInt("ArgActionCode")
        );
        Intent intent = checkIntent(action.createIntent(getApplication(), mArguments));
        getApplication().startService(intent);
    }

    public LiveData<List<DeviceItem>> getProgress() {
        return mLiveData;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        ServiceAction action = ServiceAction.fromOrdinal(
                mArguments.getInt("ArgActionCode")
        );
        // Rebuilds the intent exactly as execute does so the same service is stopped. Both
        // receiver registrations and the periodic snapshots are then undone.
        Intent intent = checkIntent(action.createIntent(getApplication(), mArguments));
        getApplication().stopService(intent);
        getApplication().unregisterReceiver(mReceiver);
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
        mHandler.removeCallbacks(mUpdateProgress);
    }
}
