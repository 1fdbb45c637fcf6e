/*
 * Uploads one stored reader configuration to each BLE reader listed in the intent. For each device
 * it builds a payload from the ReaderConfigEntry through MrConfigsRepository.toPayload, using that
 * device's capabilities. It authenticates with the stored key, deletes any existing file in slot
 * (1, 1), and uploads the payload there while reporting progress. It then moves the file into slot
 * (0, 1). Broadcasts follow the same scheme as ResetMrConfigService: event code 1 for each
 * device's progress and results, then code 2 once the batch ends.
 */
package com.mellelor.configapp.readerconfig;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.ApplicationImpl;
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
import app.firmware.FirmwareStreamSource;
import logging.Logger;
import storage.ConfigStore;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

public final class UploadMrConfigService extends BleActionService {

    /**
     * Returns the first file matching both major and minor, or null if none match.
     */
    private static FirmwareInfo findFile(Collection<FirmwareInfo> all, short type, byte role) {
        for (FirmwareInfo info: all) {
            if (info.getMajor() == type && info.getMinor() == role) {
                return info;
            }
        }
        return null;
    }

    /**
     * Helper class to transmit {@link FileManagerDevice.ProgressListener} events as
     * {@link BleActionService} events.
     */
    private class UploadProgressListener implements FileManagerDevice.ProgressListener {

        private final DeviceInfo info;
        private final long total;
        private final long base;
        private final long span;

        /**
         * Maps a single file's progress fraction onto the whole batch. base is the number of bytes
         * already done, span is this file's size, and total is the size of all files.
         */
        private UploadProgressListener(@NonNull DeviceInfo device,
                                       long allFirmwaresSize,
                                       long previousSize,
                                       long currentSize) {
            info = Objects.requireNonNull(device);
            total = allFirmwaresSize;
            base = previousSize;
            span = currentSize;
        }

        @Override
        public void onProgress(float progress) {
            // For example, base 2000, span 1000, total 4000 and progress 0.5 give intermediate 500
            // and a reported (2000+500)/4000 = 0.625. The division is done in float, so a total of
            // 0 yields NaN or Infinity rather than an exception.
            int intermediate = (int)((float)span * progress);
            progress = (float)(base + intermediate) / total;
            broadcastResult(new DeviceActionResult(info, progress));
        }
    }

    /*
     * Instance fields.
     */
    private MrConfigsRepository provider;
    private ConfigStore keyStore;

    /*
     * Ctor.
     */
    public UploadMrConfigService() {
        super(UploadMrConfigService.class.getSimpleName());
    }

    /*
     * Overridden methods.
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast requires the running Application to be an ApplicationImpl, or onCreate throws
        // ClassCastException.
        provider = ((ApplicationImpl)getApplication()).getReaderConfig();
        keyStore = new ConfigStore(this);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Objects.requireNonNull(intent);
        Parcelable[] parcelables = intent.getParcelableArrayExtra("ExtraDevices");
        DeviceInfo[] infos = Arrays.copyOf(parcelables, parcelables.length, DeviceInfo[].class);
        // The same entry is used for every device in the batch; if the extra is absent, it is
        // passed on as null.
        ReaderConfigEntry entry = intent.getParcelableExtra("ExtraConfigMeta");
        try {
            for (DeviceInfo device: infos) {
                BluetoothDevice bluetoothDevice = device.getBluetoothDevice();
                GattConnection connection = ConnectionPool.getInstance(this)
                        .getConnection(bluetoothDevice);
                try {
                    // The payload is rebuilt inside uploadDevice for each device, because it
                    // depends on that device's capabilities.
                    uploadDevice(connection, device, entry);
                } catch (AuthException e) {
                    keyStore.removeKey(bluetoothDevice.getAddress());
                    broadcastResult(new DeviceActionResult(
                            device, e));
                    Logger.error("UploadMrConfigService", "", e);
                } catch (DeviceErrorSource e) {
                    broadcastResult(new DeviceActionResult(
                            device, e));
                    Logger.error("UploadMrConfigService", "", e);
                } catch (IOException e) {
                    Logger.error("UploadMrConfigService", "", e);
                    // Wrapping the IOException in a DeviceErrorSource lets listeners receive the
                    // same result type as for device errors.
                    broadcastResult(new DeviceActionResult(
                            device, new DeviceErrorSource(e, 0, 0, 1)));
                } finally {
                    ConnectionPool.getInstance(this)
                            .releaseConnection(bluetoothDevice);
                }
            }
        } catch (InterruptedException e) {
            Thread thread = Thread.currentThread();
            Logger.warn("UploadMrConfigService", "Thread ID: " + thread.getId()
                    + ", name: " + thread.getName()
                    + " interrupted.");
            thread.interrupt();
        } catch (Exception e) {
            Logger.error("UploadMrConfigService", "", e);
        } finally {
            keyStore.flush();
            broadcastFinished();
        }
    }

    /*
     * Private methods.
     */

    private void uploadDevice(GattConnection connection,
                              DeviceInfo device,
                              ReaderConfigEntry entry)
            throws IOException, InterruptedException {

        BluetoothDevice bluetoothDevice = device.getBluetoothDevice();
        try (CapabilitiesClient capabilities = CapabilitiesClient.create(
                connection, device, true)) {
            // Unlike the reset service, capabilities are checked here before the MTU request.
            if (!capabilities.supports(8)) {
                throw new ProtocolException(8);
            } else if (!capabilities.supports(14)) {
                throw new ProtocolException(14);
            }
            capabilities.getConnection().requestMtu(515);
            byte[] key = keyStore.getKey(bluetoothDevice.getAddress());
            if (key == null) {
                throw new AddressException(bluetoothDevice.getAddress());
            }
            try (FirmwareData firmware = new FirmwareData(1, key, capabilities)) {
                broadcastResult(new DeviceActionResult(device, 2));
                try (FileManagerDevice manager = new FileManagerDevice(capabilities)) {
                    // The payload is built before anything on the reader is deleted, so a failure
                    // in toPayload or openFirmware leaves the reader's files untouched.
                    FirmwareStreamSource configPayload = FirmwareStreamSource.openFirmware(
                            provider.toPayload(entry, device, capabilities.getCapabilities()),
                            (short) 1, (byte) 1);

                    final Collection<FirmwareInfo> files = new HashSet<>();
                    manager.listFiles(files, firmware);
                    FirmwareInfo firmwareInfo = findFile(
                            files, (short) 1, (byte) 1);
                    // Clearing slot (1, 1) first means the transfer writes into an empty slot.
                    if (firmwareInfo != null) {
                        int result = manager.delete(firmwareInfo, firmware);
                        if (result == 0) {
                            Logger.info("UploadMrConfigService", "File " + firmwareInfo + " removed.");
                        } else if (result == 2) {
                            Logger.debug("UploadMrConfigService", "File " + firmwareInfo + " does not exist. There is nothing to delete. Skip.");
                        }
                    }

                    // Only one file is sent, so base is 0 and total equals this file's size; the
                    // listener therefore reports this file's own fraction.
                    long totalUploadSize = 0, uploaded = totalUploadSize;
                    totalUploadSize += configPayload.getInfo().getSize();
                    int result = manager.transferFirmware(configPayload, firmware,
                            new UploadProgressListener(device, totalUploadSize, uploaded, configPayload.getInfo().getSize()));
                    if (result == 0) {
                        Logger.info("UploadMrConfigService", "File " + configPayload.getInfo() + " uploaded.");
                        // Moves the staged file into the slot ResetMrConfigService deletes. A move
                        // the reader refuses fails the device before the update broadcast.
                        int moved = manager.move((short) 1, (byte) 1,
                                (short) 0, (byte) 1,
                                firmware);
                        // The thrown DeviceErrorSource carries the move result and is caught per
                        // device in onHandleIntent, so that device never receives code 4.
                        if (moved != 0) {
                            throw new DeviceErrorSource(1, 0, moved);
                        }
                        Intent update = new Intent(ACTION_DEVICE_UPDATED);
                        update.putExtra(EXTRA_DEVICE, device);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(update);
                    } else if (result == 3) {
                        // Result 3 fails the device. Any other non-zero result gets no update
                        // broadcast, but the device still receives code 4.
                        throw new DeviceErrorSource(2, 0, 7);
                    }
                    broadcastResult(new DeviceActionResult(device, 4));
                }
            }
        }
    }

    /**
     * Per-device event: event code 1 with the DeviceActionResult under EXTRA_PROGRESS, used for
     * progress fractions, status codes and errors alike.
     */
    private void broadcastResult(DeviceActionResult result) {
        Intent intent = new Intent(ACTION_UPDATE_EVENT);
        intent.putExtra(EXTRA_EVENT_CODE, 1);
        intent.putExtra(EXTRA_PROGRESS, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Batch-end event: event code 2 with no result attached, sent once from onHandleIntent's
     * finally block.
     */
    private void broadcastFinished() {
        Intent intent = new Intent(ACTION_UPDATE_EVENT);
        intent.putExtra(EXTRA_EVENT_CODE, 2);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
