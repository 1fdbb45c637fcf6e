/*
 * Uploads configuration files to each device named in an intent, one device at a time: it connects
 * over GATT, authenticates with a stored key, compares the device's file listing with the
 * configuration from the provider, deletes stale files, uploads missing ones and finally the root
 * config file. Progress and per-device errors go out as local broadcasts on ACTION_UPDATE_EVENT,
 * with event code 1 for one device and 2 once the whole intent is done. onCreate must run before
 * any intent is handled, since it sets the provider and key store that the upload reads.
 */
package com.mellelor.configapp.indication;

import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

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
import app.data.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

/** UploadIndConfigService uploads the generated configuration to the Indication Devices. */
public final class UploadIndConfigService extends BleActionService {

    /**
     * Supplies the per-device configuration from the NamedTimestamp, the device info and the
     * device's capabilities.
     */
    private IndConfigsProvider provider;
    /**
     * Holds one key per device address for FirmwareData; an AuthException removes the key, and
     * onHandleIntent flushes the store after every intent.
     */
    private ConfigStore keyStore;

    public UploadIndConfigService() {
        super(UploadIndConfigService.class.getSimpleName());
    }

    /**
     * Maps one file's transfer fraction onto the progress of all uploads for one device. Example:
     * totalBytes 1000, baseOffset 400, fileBytes 200 and part 0.5 give (400 + 100) / 1000 = 0.5.
     */
    private class ProgressReporter implements FileManagerDevice.ProgressListener {

        private final DeviceInfo device;
        private final long totalBytes;
        private final long baseOffset;
        private final long fileBytes;

        private ProgressReporter(
                DeviceInfo device, long totalBytes, long baseOffset, long fileBytes) {
            this.device = Objects.requireNonNull(device);
            this.totalBytes = totalBytes;
            this.baseOffset = baseOffset;
            this.fileBytes = fileBytes;
        }

        @Override
        public void onProgress(float part) {
            var partFileBytes = (int) (fileBytes * part);
            // The cast to float before dividing keeps the fraction; long division would yield 0
            // until the last byte.
            var progress = (float) (baseOffset + partFileBytes) / totalBytes;
            broadcastProgress(new DeviceActionResult(device, progress));
        }
    }

    /**
     * Sums the sizes of the files queued for upload, each cast to int, to give ProgressReporter
     * its denominator.
     */
    private static int totalSize(Collection<FirmwareStreamSource> uploadFiles) {
        var bytes = 0;
        for (FirmwareStreamSource s : uploadFiles) {
            bytes += (int) s.getInfo().getSize();
        }
        return bytes;
    }

    private static FirmwareStreamSource createUploadFile(
            FirmwareConfig.ConfigFile file, short index, byte type) throws IOException {
        final FirmwareInfo i =
                new FirmwareInfo(index, type, file.getLength(), file.getDigest());
        return new FirmwareStreamSource(file, i);
    }

    /**
     * Walks the set in ascending order from 0 and returns the first gap: {0, 1, 3} gives 2, {0, 1,
     * 2} gives 3 and an empty set gives 0.
     */
    private static short findFreeIndex(SortedSet<Short> set) {
        var index = 0;

        for (Short s : set) {
            if (s != index) {
                return (short) index;
            }
            index++;
        }
        return (short) index;
    }

    /**
     * True when the device file has the same MD5 and size as the config file; an IOException while
     * reading the digest is logged and counts as no match.
     */
    private static boolean matchesContent(
            FirmwareInfo freceived, FirmwareConfig.ConfigFile fexpected) {
        try {
            return Arrays.equals(freceived.getMd5(), fexpected.getDigest())
                    && freceived.getSize() == fexpected.getLength();
        } catch (IOException e) {
            Log.e("UploadIndConfigService", "", e);
            return false;
        }
    }

    /**
     * Compares the device file's major with the config file's code, to find the config file that
     * claims the same index as a device file.
     */
    private static boolean hasSameIndex(
            FirmwareInfo freceived, FirmwareConfig.ConfigFile fexpected) {
        return (Objects.equals(freceived.getMajor(), fexpected.getCode()));
    }

    /**
     * Minor 2 marks the device files that hold an index and that are compared against config
     * files.
     */
    private static boolean isActive(FirmwareInfo info) {
        return info.getMinor() == 2;
    }

    private static boolean hasIndex(FirmwareConfig.ConfigFile file) {
        var code = file.getCode();
        return code != null;
    }

    /**
     * Tests major 2 with minor 1, the same numbers that createUploadFile gets for config.root
     * further down.
     */
    private static boolean isTempFile(FirmwareInfo f) {
        return f.getMinor() == 1 && f.getMajor() == 2;
    }

    /**
     * Tells whether a config file is already on the device: a file with a code needs a device file
     * with that major and minor 2, whatever its content, and a file without a code needs a device
     * file with equal MD5 and size. A match means the file is not uploaded.
     */
    private static boolean matchesFile(FirmwareConfig.ConfigFile fexpected, FirmwareInfo freceived) {
        final var fpdaIndex = fexpected.getCode();

        if (fpdaIndex != null) {
            // A file with a predefined index matches an active device file with the same index
            return (freceived.getMajor() == fexpected.getCode()) && (freceived.getMinor() == 2);
        }

        // Otherwise compare the content
        try {
            return Arrays.equals(freceived.getMd5(), fexpected.getDigest())
                    && freceived.getSize() == fexpected.getLength();
        } catch (IOException e) {
            Log.e("UploadIndConfigService", "", e);
            return false;
        }
    }

    /**
     * Event code 2 is sent from the finally block of onHandleIntent, after every device has been
     * handled.
     */
    private void broadcastCompleted() {
        final var intent =
                new Intent(ACTION_UPDATE_EVENT).putExtra(EXTRA_EVENT_CODE, 2);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Event code 1 carries a DeviceActionResult that holds either a progress value or an exception
     * for one device.
     */
    private void broadcastProgress(DeviceActionResult result) {
        final var intent =
                new Intent(ACTION_UPDATE_EVENT)
                        .putExtra(EXTRA_EVENT_CODE, 1)
                        .putExtra(EXTRA_PROGRESS, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Runs the whole sequence for one device; the nested try-with-resources close the file
     * manager, then FirmwareData, then the capabilities client, even when a step throws.
     */
    private void uploadConfigFiles(
            GattConnection connection, DeviceInfo info, NamedTimestamp meta)
            throws IOException, InterruptedException {
        var bluetoothDevice = info.getBluetoothDevice();

        // The fixed values 1, 2 and 4 are sent at the start, after authentication and at the end,
        // alongside the fractional values that ProgressReporter sends during uploads.
        broadcastProgress(new DeviceActionResult(info, 1));

        try (final var client = CapabilitiesClient.create(connection, info, false)) {
            // Capabilities 8 and 9 must both be supported; the first one missing aborts with a
            // ProtocolException before the key lookup.
            if (!client.supports(8)) {
                throw new ProtocolException(8);
            }
            if (!client.supports(9)) {
                throw new ProtocolException(9);
            }

            final var key = keyStore.getKey(bluetoothDevice.getAddress());

            // Without a stored key for this address, no file on the device is touched.
            if (key == null) {
                throw new AddressException(bluetoothDevice.getAddress());
            }

            try (var firmwareData = new FirmwareData(1, key, client)) {
                firmwareData.authenticate();
                broadcastProgress(new DeviceActionResult(info, 2));

                try (var fileManager = new FileManagerDevice(client)) {
                    final var config =
                            provider.loadConfiguration(meta, info, client.getCapabilities());
                    final var files = new HashSet<FirmwareInfo>();

                    // files mirrors the device listing, and later deletes and uploads update it so
                    // that each following step sees the current state.
                    fileManager.listFiles(files, firmwareData);
                    Logger.info("UploadIndConfigService", "LS: " + Arrays.toString(files.toArray()));

                    final var filesToByDeleteList = new HashSet<FirmwareInfo>();

                    // Only files with minor 0 or 2 can be deleted here; files with any other minor
                    // stay on the device.
                    for (var finfo : files) {
                        if (finfo.getMinor() == 0) {
                            // Files of type 0 are always removed.
                            filesToByDeleteList.add(finfo);
                        } else if (finfo.getMinor() == 2) {
                            // Config files with the same content as the file on the device.
                            var simpleFilterFileList = new ArrayList<FirmwareConfig.ConfigFile>();

                            AppUtils.filterInto(
                                    config.files, simpleFilterFileList, x -> matchesContent(finfo, x));

                            // A file whose content matches no config file is flagged for deletion.
                            // A matching file is still flagged when the config file with the same
                            // index has a different length or digest.
                            if (!simpleFilterFileList.isEmpty()) {

                                // Example: a device file at major 3 whose content equals some
                                // config file is kept when no config file has code 3, or when the
                                // one that does has the same length and digest; otherwise it is
                                // deleted.
                                final var sameIndexFile =
                                        AppUtils.findFirst(
                                                config.files, x -> hasSameIndex(finfo, x));

                                if (sameIndexFile != null) {
                                    if (sameIndexFile.getLength() != finfo.getSize()
                                            || !Arrays.equals(
                                                    sameIndexFile.getDigest(),
                                                    finfo.getMd5())) {
                                        filesToByDeleteList.add(finfo);
                                    }
                                }
                            } else {
                                filesToByDeleteList.add(finfo);
                            }
                        }
                    }

                    Logger.info(
                            "UploadIndConfigService",
                            "Found redundant files: "
                                    + Arrays.toString(filesToByDeleteList.toArray()));

                    // Return codes 0 and 2 both drop the file from files; any other code keeps it
                    // listed, so it still counts in matching and index allocation below.
                    for (var finfo : filesToByDeleteList) {
                        Logger.info("UploadIndConfigService", "Start removing file: " + finfo);
                        final var rc = fileManager.delete(finfo, firmwareData);

                        if (rc == 0) {
                            files.remove(finfo);
                            Logger.info("UploadIndConfigService", "File " + finfo + " removed.");
                        } else if (rc == 2) {
                            files.remove(finfo);
                            Logger.warn("UploadIndConfigService", "File " + finfo + " does not exist");
                        }
                    }

                    // Files without a predefined index get the lowest free index on the device.
                    final var filesToUploadList = new ArrayList<FirmwareStreamSource>();

                    var filterByActiveList = new ArrayList<FirmwareInfo>();

                    // The indices in use are the majors of the minor-2 files still listed plus
                    // every predefined code, so a newly allocated index clashes with neither.
                    AppUtils.filterInto(files, filterByActiveList, UploadIndConfigService::isActive);

                    var filterByIndexList = new ArrayList<FirmwareConfig.ConfigFile>();

                    AppUtils.filterInto(
                            config.files, filterByIndexList, UploadIndConfigService::hasIndex);

                    // Find the available index on the device that is appropriate for the new file.
                    // Add the ones currently used and the ones predefined in the config file.
                    var usedIds = new TreeSet<Short>();

                    AppUtils.mapInto(filterByActiveList, usedIds, FirmwareInfo::getMajor);
                    AppUtils.mapInto(filterByIndexList, usedIds, FirmwareConfig.ConfigFile::getCode);

                    // Example: with usedIds {0, 1, 3}, the first config file without a code and
                    // without a match on the device gets index 2, and the next one gets 4.
                    for (var f : config.files) {
                        final var e = f;
                        if (!AppUtils.anyMatch(files, x -> matchesFile(e, x))) {
                            var id = (f.getCode() != null ? f.getCode() : findFreeIndex(usedIds));

                            // Adding the id at once keeps two config files without a code from
                            // getting the same index.
                            usedIds.add(id);
                            filesToUploadList.add(createUploadFile(f, id, (byte) 2));
                        }
                    }

                    // filesSize is fixed before the loop, and extraOffset grows only after a
                    // successful transfer, so the bytes of a failed file never count as done.
                    var filesSize = totalSize(filesToUploadList);
                    var extraOffset = 0;

                    for (var file : filesToUploadList) {
                        Logger.info("UploadIndConfigService", "Start uploading file: " + file.getInfo());

                        var part = file.getInfo().getSize();
                        var progress = new ProgressReporter(info, filesSize, extraOffset, part);
                        var rc = fileManager.transferFirmware(file, firmwareData, progress);

                        // Code 3 aborts this device with a DeviceErrorSource; any other non-zero
                        // code skips the file and moves on to the next one.
                        if (rc == 0) {
                            files.add(file.getInfo());
                            extraOffset += (int) file.getInfo().getSize();
                        } else if (rc == 3) {
                            throw new DeviceErrorSource(2, 0, 7);
                        }
                    }

                    // The root file is handled last, after every other upload, and only when the
                    // configuration has one.
                    if (config.root != null) {
                        // Remove the config file already on the device.
                        List<FirmwareInfo> tempFiles = new ArrayList<>();
                        // Deletes each listed file that isTempFile accepts before the root upload,
                        // and drops it from files on code 0 or 2, as in the loop above.
                        AppUtils.filterInto(
                                files, tempFiles, UploadIndConfigService::isTempFile);

                        if (!tempFiles.isEmpty()) {
                            for (FirmwareInfo tfile : tempFiles) {
                                Logger.info(
                                        "UploadIndConfigService",
                                        "Config file exists. Remove it: " + tfile);

                                int rc = fileManager.delete(tfile, firmwareData);
                                if (rc == 0) {
                                    files.remove(tfile);
                                    Logger.info(
                                            "UploadIndConfigService", "File " + tfile + " removed.");
                                } else if (rc == 2) {
                                    files.remove(tfile);
                                    Logger.warn(
                                            "UploadIndConfigService",
                                            "File "
                                                    + tfile
                                                    + " does not exist. There is nothing to delete. Skip.");
                                }
                            }
                        }

                        Logger.info("UploadIndConfigService", "Configuration bundle contains config file");

                        // The root file is uploaded with the numbers 2 and 1 and with no progress
                        // listener, so its bytes are not part of filesSize.
                        final var idx_config_file = createUploadFile(config.root, (short) 2, (byte) 1);
                        Logger.info(
                                "UploadIndConfigService",
                                "Start uploading file: " + idx_config_file.getInfo());
                        var rc = fileManager.transferFirmware(idx_config_file, firmwareData, null);
                        if (rc == 0) {
                            files.add(idx_config_file.getInfo());
                            Logger.info(
                                    "UploadIndConfigService",
                                    "File " + idx_config_file.getInfo() + " uploaded.");
                        } else if (rc == 3) {
                            throw new DeviceErrorSource(2, 0, 7);
                        }
                    }

                    // Value 4 is sent only when the whole sequence ends without an exception.
                    var event = new DeviceActionResult(info, 4);

                    broadcastProgress(event);
                }
            }
        }
    }

    /**
     * Handles the devices in array order; an error on one device is broadcast for that device and
     * the loop goes on, while an interrupt stops all remaining devices.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Parcelable[] parcelables =
                Objects.requireNonNull(intent).getParcelableArrayExtra("ExtraDevices");
        // Arrays.copyOf retypes the Parcelable[] as DeviceInfo[] and throws ArrayStoreException if
        // an element is not a DeviceInfo; ExtraDevices must be present for its length to be read.
        var devices = Arrays.copyOf(parcelables, parcelables.length, DeviceInfo[].class);
        var meta = intent.<NamedTimestamp>getParcelableExtra("ExtraConfigMeta");

        try {
            for (var i : devices) {
                var device = i.getBluetoothDevice();
                var connection = ConnectionPool.getInstance(this).getConnection(device);

                try {
                    uploadConfigFiles(connection, i, meta);
                } catch (AuthException ex) {
                    // A failed authentication deletes the stored key for that address, and the
                    // flush in the outer finally persists the deletion.
                    keyStore.removeKey(device.getAddress());
                    broadcastProgress(new DeviceActionResult(i, ex));
                    Logger.error(UploadIndConfigService.class.getSimpleName(), "", ex);
                } catch (DeviceErrorSource ex) {
                    broadcastProgress(new DeviceActionResult(i, ex));
                    Logger.error(UploadIndConfigService.class.getSimpleName(), "", ex);
                } catch (IOException ex) {
                    Logger.error(UploadIndConfigService.class.getSimpleName(), "", ex);
                    // Any other I/O failure is wrapped in a DeviceErrorSource, so the receiver
                    // gets the same type as for device errors.
                    var x = new DeviceErrorSource(ex, 0, 0, 1);
                    broadcastProgress(new DeviceActionResult(i, x));
                } finally {
                    // The connection is released for each device, whatever the outcome.
                    ConnectionPool.getInstance(this).releaseConnection(device);
                }
            }
        } catch (InterruptedException _ex) {
            Thread currentThread = Thread.currentThread();
            Logger.error(UploadIndConfigService.class.getSimpleName(), "Thread ID: "+currentThread.getId()+", name: "+currentThread.getName()+" interrupted.");
            // Catching InterruptedException cleared the interrupt flag; setting it again lets
            // callers further up see the interrupt.
            currentThread.interrupt();
        }
        finally {
            // Runs after success, error or interrupt: the key store is flushed and the completion
            // event is sent once per intent.
            keyStore.flush();
            broadcastCompleted();
        }
    }

    /**
     * Sets provider and keyStore before any intent is handled; the cast requires the application
     * object to be an ApplicationImpl.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Both fields are set here because onHandleIntent reads them.
        provider = ((ApplicationImpl) getApplication()).getIndication();
        keyStore = new ConfigStore(this);
    }
}
