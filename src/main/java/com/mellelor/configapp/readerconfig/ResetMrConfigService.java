/*
 * Clears a stored configuration file from each BLE reader listed in the intent. For each device it
 * takes a pooled GATT connection, checks the reader's capabilities, and looks up the stored key by
 * device address. It then opens an authenticated FirmwareData session, lists the reader's files
 * and deletes the one with major 0 and minor 1. Each device's progress and outcome go out as local
 * broadcasts with event code 1. A single event with code 2 follows the whole batch, even after an
 * interruption.
 */
package com.mellelor.configapp.readerconfig;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.serviceactions.BleActionService;
import com.mellelor.configapp.serviceactions.DeviceActionResult;

import auth.AuthException;
import auth.FirmwareData;
import ble.ConnectionPool;
import ble.GattConnection;
import app.ble.capabilities.CapabilitiesClient;
import errors.AddressException;
import errors.DeviceErrorSource;
import errors.ProtocolException;
import app.firmware.FileManagerDevice;
import app.firmware.FirmwareInfo;
import logging.Logger;
import storage.ConfigStore;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

public final class ResetMrConfigService extends BleActionService {

    /*
     * Instance fields.
     */
    private ConfigStore keyStore;

    /**
     * Scans linearly and returns the first file whose major equals type and whose minor equals
     * role, or null if none match.
     */
    private static FirmwareInfo findFile(Collection<FirmwareInfo> all, short type, byte role) {
        for (FirmwareInfo info: all) {
            if (info.getMajor() == type && info.getMinor() == role) {
                return info;
            }
        }
        return null;
    }

    /*
     * Ctor.
     */
    public ResetMrConfigService() {
        super(ResetMrConfigService.class.getSimpleName());
    }

    /*
     * Overridden methods.
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any intent is handled; onHandleIntent flushes it in its
        // finally block.
        keyStore = new ConfigStore(this);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A null intent fails at once with NullPointerException, as does a missing "ExtraDevices"
        // array at the copy below.
        Objects.requireNonNull(intent);
        Parcelable[] parcelables = intent.getParcelableArrayExtra("ExtraDevices");
        // Copying with DeviceInfo[].class turns the Parcelable[] into a typed array; any element
        // that is not a DeviceInfo raises ArrayStoreException.
        DeviceInfo[] infos = Arrays.copyOf(parcelables, parcelables.length, DeviceInfo[].class);
        try {
            // Per-device failures are caught inside the loop, so one failing reader does not stop
            // the others. Only InterruptedException ends the whole batch.
            for (DeviceInfo device: infos) {
                BluetoothDevice bluetoothDevice = device.getBluetoothDevice();
                GattConnection connection = ConnectionPool.getInstance(this)
                        .getConnection(bluetoothDevice);
                try {
                    resetDevice(connection, device);
                } catch (AuthException e) {
                    // Dropping the stored key after an authentication failure means the next
                    // attempt for this address stops at the AddressException check instead of
                    // retrying the same key.
                    keyStore.removeKey(bluetoothDevice.getAddress());
                    broadcastResult(new DeviceActionResult(
                            device, e));
                    Logger.error("ResetMrConfigService", "", e);
                } catch (DeviceErrorSource e) {
                    broadcastResult(new DeviceActionResult(
                            device, e));
                    Logger.error("ResetMrConfigService", "", e);
                } finally {
                    // Releasing in finally returns the connection to the pool on success and on
                    // every caught or escaping exception.
                    ConnectionPool.getInstance(this)
                            .releaseConnection(bluetoothDevice);
                }
            }
        } catch (InterruptedException e) {
            Thread thread = Thread.currentThread();
            Logger.warn("ResetMrConfigService", "Thread ID: " + thread.getId()
                    + ", name: " + thread.getName()
                    + " interrupted.");
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for code further up the stack.
            thread.interrupt();
        } finally {
            // Runs even after interruption, so key removals are persisted and listeners always get
            // the finish event.
            keyStore.flush();
            broadcastFinished();
        }
    }

    /*
     * Private methods.
     */

    private void resetDevice(GattConnection connection, DeviceInfo device)
            throws InterruptedException, DeviceErrorSource {
        BluetoothDevice bluetoothDevice = device.getBluetoothDevice();
        try (CapabilitiesClient capabilities = CapabilitiesClient.create(
                connection, device, true)) {
            capabilities.getConnection().requestMtu(515);
            // Both capabilities must be present. The first missing one is reported through a
            // ProtocolException carrying its number.
            if (!capabilities.supports(8)) {
                throw new ProtocolException(8);
            } else if (!capabilities.supports(14)) {
                throw new ProtocolException(14);
            }
            byte[] key = keyStore.getKey(bluetoothDevice.getAddress());
            // With no stored key for this address, the device fails before any authenticated
            // session is opened.
            if (key == null) {
                throw new AddressException(bluetoothDevice.getAddress());
            }
            try (FirmwareData firmware = new FirmwareData(1, key, capabilities)) {
                // Code 2 is broadcast once the session is open, and code 4 only after the file
                // step completes without an exception.
                broadcastResult(new DeviceActionResult(device, 2));
                try (FileManagerDevice manager = new FileManagerDevice(capabilities)) {
                    final Collection<FirmwareInfo> files = new HashSet<>();
                    manager.listFiles(files, firmware);
                    FirmwareInfo firmwareInfo = findFile(
                            files, (short) 0, (byte) 1);
                    if (firmwareInfo != null) {
                        // A result of 0 logs the removal and broadcasts ACTION_DEVICE_UPDATED with
                        // the device. A result of 2 is only logged. Any other result, or no
                        // matching file at all, sends no update broadcast, but the device still
                        // receives code 4.
                        int result = manager.delete(firmwareInfo, firmware);
                        if (result == 0) {
                            Logger.info("ResetMrConfigService", "File " + firmwareInfo + " removed.");
                            Intent update = new Intent(ACTION_DEVICE_UPDATED);
                            update.putExtra(EXTRA_DEVICE, device);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(update);
                        } else if (result == 2) {
                            Logger.debug("ResetMrConfigService", "File " + firmwareInfo + " does not exist. There is nothing to delete. Skip.");
                        }
                    }
                    broadcastResult(new DeviceActionResult(device, 4));
                }
            }
        }
    }

    /**
     * Per-device event: event code 1 with the DeviceActionResult under EXTRA_PROGRESS.
     */
    private void broadcastResult(DeviceActionResult result) {
        Intent intent = new Intent(ACTION_UPDATE_EVENT);
        intent.putExtra(EXTRA_EVENT_CODE, 1);
        intent.putExtra(EXTRA_PROGRESS, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Batch-end event: event code 2 with no result attached.
     */
    private void broadcastFinished() {
        Intent intent = new Intent(ACTION_UPDATE_EVENT);
        intent.putExtra(EXTRA_EVENT_CODE, 2);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
