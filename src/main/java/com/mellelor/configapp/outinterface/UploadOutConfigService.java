/*
 * A background worker that pushes a serialized configuration to each device in a DeviceConfigMap
 * over BLE. For each entry it connects, checks three capabilities and opens a session with the
 * rule's key. It then deletes one old file, transfers the config bytes and moves them afterwards
 * if needed, reporting states 1, 2 and 4 plus progress by local broadcast. An AuthException,
 * DeviceErrorSource or IOException on one device is logged and broadcast, and the loop moves on to
 * the next device. An interrupt stops the whole run, and the connection pool and key store exist
 * only from onCreate to onDestroy.
 */
package com.mellelor.configapp.outinterface;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.DSMap2;
import com.mellelor.configapp.serviceactions.BleActionService;
import com.mellelor.configapp.serviceactions.DeviceActionResult;

import auth.AuthException;
import auth.FirmwareData;
import ble.ConnectionPool;
import ble.GattConnection;
import app.ble.capabilities.CapabilitiesClient;
import app.data.ByteArrayOpener;
import errors.DeviceErrorSource;
import errors.ProtocolException;
import app.firmware.FileManagerDevice;
import app.firmware.FirmwareInfo;
import app.firmware.FirmwareStreamSource;
import storage.ConfigStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class UploadOutConfigService extends BleActionService {

    private static final String logTag = UploadOutConfigService.class.getSimpleName();

    public static final Companion Companion = new Companion();

    /**
     * The extra key is prefixed with the package name, and requireNonNull guards against
     * getPackage returning null.
     */
    public static final String EXTRA_UPDATE_RULES =
            ((Package) Objects.requireNonNull(UploadOutConfigService.class.getPackage())).getName() + ".ExtraUpdateRules";


    /**
     * Both fields are valid only between onCreate and onDestroy.
     */
    private ConnectionPool connectionPool;
    private ConfigStore keyStore;


    public UploadOutConfigService() {
        super(UploadOutConfigService.class.getSimpleName());
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns before the try, so no finish broadcast is sent for it.
        if (intent == null) {
            return;
        }

        DeviceConfigMap rules = intent.getParcelableExtra(EXTRA_UPDATE_RULES);
        // A missing rules extra throws here, also before any broadcast.
        Objects.requireNonNull(rules);

        try {
            // Each device has its own try, so a caught failure on one device does not stop the
            // others.
            for (Map.Entry<DeviceInfo, UpdateRule> entry : rules.getConfigs().entrySet()) {
                DeviceInfo device = entry.getKey();
                UpdateRule rule = entry.getValue();

                sendStateBroadcast(device, 1);
                GattConnection connection = connectionPool.getConnection(device.getBluetoothDevice());
                connection.requestMtu(515);

                try (CapabilitiesClient client = CapabilitiesClient.create(connection, device, false)) {
                    // Each check throws with the same number it tested, so the first unsupported
                    // capability ends work on this device.
                    if (!client.supportsAny(15)) {
                        throw new ProtocolException(15);
                    }
                    if (!client.supportsAny(8)) {
                        throw new ProtocolException(8);
                    }
                    if (!client.supportsAny(16)) {
                        throw new ProtocolException(16);
                    }

                    // The session key comes from the rule, and any AuthException in this block
                    // makes the handler discard the stored key.
                    try (FirmwareData data = new FirmwareData(1, rule.getKey(), client)) {
                        try (FileManagerDevice manager = new FileManagerDevice(client)) {
                            Set<FirmwareInfo> files = new HashSet<>();
                            manager.listFiles(files, data);

                            // Only the first file found with major 1 and minor 1 is deleted; if
                            // several match, HashSet iteration order decides which one.
                            FirmwareInfo oldFile = null;
                            for (FirmwareInfo info : files) {
                                if (info.getMinor() == 1 && info.getMajor() == 1) {
                                    oldFile = info;
                                    break;
                                }
                            }
                            if (oldFile != null) {
                                manager.delete(oldFile, data);
                            }

                            boolean updatespackExist = false;
                            if (!files.isEmpty()) {
                                for (FirmwareInfo info : files) {
                                    if (info.getMinor() == 1 && info.getMajor() == 3) {
                                        updatespackExist = true;
                                        break;
                                    }
                                }
                            }

                            // If a major 3, minor 1 file is present, the upload goes to
                            // destination 1 and is moved afterwards; otherwise it goes straight to
                            // destination 3.
                            int destination = updatespackExist ? 1 : 3;
                            byte[] bytes;
                            // The config is flattened to a map and written little-endian into
                            // memory. An IOException becomes an UncheckedIOException, which the
                            // per-device catches do not handle, though both finally blocks still
                            // run.
                            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                                OutInterface config = rule.getConfig();
                                DSMap2 map = OutInterfaceConfigKt.toConfigMap(config);
                                map.writeTo(buffer, ByteOrder.LITTLE_ENDIAN, false);
                                buffer.flush();
                                bytes = buffer.toByteArray();
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                            FirmwareStreamSource source = FirmwareStreamSource.openFirmware(
                                    new ByteArrayOpener(bytes), (short) destination, (byte) 1);
                            // Each progress value is rebroadcast for this device through the
                            // static helper.
                            FileManagerDevice.ProgressListener progressListener = progress -> notifyProgress(this, device, progress);

                            sendStateBroadcast(device, 2);
                            int result = manager.transferFirmware(source, data, progressListener);
                            // A transfer result of 3 is reported as a DeviceErrorSource instead of
                            // continuing.
                            if (result == 3) {
                                throw new DeviceErrorSource(2, 0, 7);
                            }

                            if (updatespackExist) {
                                int moved = manager.move((short) 1,
                                        (byte) 1,
                                        (short) 3,
                                        (byte) 1,
                                        data
                                );
                                // A move the reader refuses fails the device before state 4.
                                if (moved != 0) {
                                    throw new DeviceErrorSource(1, 0, moved);
                                }
                            }
                            // State 4 is sent only after the transfer and any move have succeeded.
                            sendStateBroadcast(device, 4);
                        }
                    }
                } catch (AuthException ex) {
                    Log.e(logTag, "", ex);
                    // The stored key for this Bluetooth address is discarded before the error is
                    // broadcast.
                    keyStore.removeKey(device.getBluetoothDevice().getAddress());
                    sendErrorBroadcast(device, ex);
                } catch (DeviceErrorSource ex) {
                    Log.e(logTag, "", ex);
                    sendErrorBroadcast(device, ex);
                } catch (IOException ex) {
                    Log.e(logTag, "", ex);
                    // Other I/O failures are wrapped so that every error broadcast carries a
                    // DeviceErrorSource.
                    sendErrorBroadcast(device, new DeviceErrorSource(ex, 0, 0, 1));
                } finally {
                    // Released for each device whatever the outcome, including an uncaught
                    // exception.
                    connectionPool.releaseConnection(device.getBluetoothDevice());
                }
            }
        } catch (InterruptedException ignored) {
            // An interrupt ends the loop for all remaining devices, and the thread's interrupt
            // flag is set again.
            Log.i(logTag, "Thread " + Thread.currentThread().getName() + " interrupt");
            Thread.currentThread().interrupt();
        } finally {
            // Sent once per handled intent: after all devices, after an interrupt, or after an
            // uncaught exception.
            sendFinishBroadcast();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        connectionPool = ConnectionPool.getInstance(this);
        keyStore = new ConfigStore(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        keyStore = null;
        connectionPool = null;
    }

    /**
     * State, progress and error updates all use the same action and event code 1 and differ only
     * in the DeviceActionResult payload. The finish broadcast uses code 2 with no payload.
     */
    private void sendStateBroadcast(DeviceInfo device, int state) {
        Intent intent = new Intent(ACTION_UPDATE_EVENT);
        intent.putExtra(EXTRA_EVENT_CODE, 1);
        DeviceActionResult update = new DeviceActionResult(device, state);
        intent.putExtra(EXTRA_PROGRESS, update);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendProgressBroadcast(DeviceInfo device, float progress) {
        Intent intent = new Intent(ACTION_UPDATE_EVENT);
        intent.putExtra(EXTRA_EVENT_CODE, 1);
        DeviceActionResult update = new DeviceActionResult(device, progress);
        intent.putExtra(EXTRA_PROGRESS, update);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendErrorBroadcast(DeviceInfo device, DeviceErrorSource error) {
        DeviceActionResult update = new DeviceActionResult(device, error);
        Intent intent = new Intent(ACTION_UPDATE_EVENT);
        intent.putExtra(EXTRA_EVENT_CODE, 1);
        intent.putExtra(EXTRA_PROGRESS, update);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendFinishBroadcast() {
        Intent intent = new Intent(ACTION_UPDATE_EVENT);
        intent.putExtra(EXTRA_EVENT_CODE, 2);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static void notifyProgress(UploadOutConfigService context, DeviceInfo device, float progress) {
        context.sendProgressBroadcast(device, progress);
    }

    /**
     * Has no members; its only instance is the public static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
