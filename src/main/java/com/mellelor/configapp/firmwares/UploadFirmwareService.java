/*
 * Updates firmware on each device listed in the FirmwareUpdateRules carried by an intent, then
 * rebuilds that device's indication files. For every device, onHandleIntent takes a pooled GATT
 * connection, opens a CapabilitiesClient and FirmwareData from the stored key, and calls
 * uploadFirmware and then resetIndicationConfig in that order. uploadFirmware sends the image
 * through FileManagerDevice and runs FirmwareUpdater. resetIndicationConfig compares the device's
 * file list with the bundle from IndConfigsProvider, deletes surplus type-2 files, uploads missing
 * ones and then the bundle's config file when it has one. Progress, stage codes and errors go out
 * as local broadcasts: the firmware transfer fills the first half of progress and the indication
 * upload fills the second half.
 */
package com.mellelor.configapp.firmwares;

import app.ble.capabilities.CapabilitiesClient;
import config.FirmwareUpdater;
import auth.AuthException;
import auth.FirmwareData;
import errors.AddressException;
import errors.DeviceErrorSource;
import app.firmware.FileManagerDevice;
import app.firmware.FirmwareInfo;
import app.firmware.FirmwareStreamSource;
import storage.ConfigStore;
import logging.Logger;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ble.ConnectionPool;
import ble.GattConnection;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.ApplicationImpl;
import com.mellelor.configapp.indication.IndConfigsProvider;
import com.mellelor.configapp.indication.FirmwareConfig;
import com.mellelor.configapp.serviceactions.BleActionService;
import com.mellelor.configapp.serviceactions.DeviceActionResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public final class UploadFirmwareService
        extends BleActionService {

    private static final String LOG_TAG = "UploadFirmwareService";

    /**
     * Holds per-address keys. A missing key ends a device with AddressException, and an
     * AuthException removes the key. The store is created in onCreate and flushed at the end of
     * every request that has rules.
     */
    private ConfigStore keyStore;
    /**
     * Supplies the indication bundle for a device and its capabilities: the sound files and an
     * optional root config. It is taken from the application object in onCreate.
     */
    private IndConfigsProvider indicationManager;

    public UploadFirmwareService() {
        super(UploadFirmwareService.class.getSimpleName());
    }

    /**
     * Sums the stream sizes as an int; an empty collection gives 0. The result is the byte count
     * of the files still to upload.
     */
    private static int calculateTotalSize(Collection<FirmwareStreamSource> files) {
        int totalSize = 0;
        for (FirmwareStreamSource file : files) {
            totalSize += file.getInfo().getSize();
        }
        return totalSize;
    }

    /**
     * Returns true when some stream has the given MD5. A non-null major must also match, while
     * null ignores the index so only content counts. Example: a device file with md5 A at major 3
     * matches an expected stream with md5 A at major 5 only when major is null.
     */
    private static boolean sameFileIsUploaded(Collection<FirmwareStreamSource> files,
                                              byte[] md5, Short major) {
        for (FirmwareStreamSource file : files) {
            if (Arrays.equals(file.getInfo().getMd5(), md5)) {
                if (major == null) {
                    return true;
                }
                if (file.getInfo().getMajor() == major) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same matching rule as sameFileIsUploaded, but over the device's FirmwareInfo list
     * instead of the upload streams.
     */
    private static boolean fileExistsOnDevice(Collection<FirmwareInfo> files,
                                              byte[] md5, Short major) {
        for (FirmwareInfo file : files) {
            if (Arrays.equals(file.getMd5(), md5)) {
                if (major == null) {
                    return true;
                }
                if (file.getMajor() == major) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first file with both the given major and minor, or null. Callers pass major 2
     * and minor 1 to find the config file.
     */
    private static FirmwareInfo findServiceFile(Collection<FirmwareInfo> files, short major, byte minor) {
        for (FirmwareInfo file : files) {
            if (file.getMajor() == major && file.getMinor() == minor) {
                return file;
            }
        }
        return null;
    }

    /**
     * Keeps the files whose minor equals the given type; callers pass minor 2 to select indication
     * files.
     */
    private static Set<FirmwareInfo> filterByType(Collection<FirmwareInfo> files, byte minor) {
        Set<FirmwareInfo> filtered = new HashSet<>();
        for (FirmwareInfo file : files) {
            if (file.getMinor() == minor) {
                filtered.add(file);
            }
        }
        return filtered;
    }

    /**
     * Returns the smallest non-negative index missing from the sorted set, walking it in ascending
     * order. Example: for {0, 1, 3}, 0 and 1 match, then 3 is compared with 2 and 2 is returned.
     * For {0, 1, 2} the loop runs out and returns 3. An empty set returns 0.
     */
    private static short firstFreeIndex(TreeSet<Short> indices) {
        short index = 0;
        for (Short i : indices) {
            if (i != index++) {
                return (short) (index - 1);
            }
        }
        return index;
    }

    /**
     * Returns the expected streams that have no matching type-2 file on the device. When named is
     * true a match also needs the same major, so identical content stored under another index
     * still counts as missing.
     */
    private static Collection<FirmwareStreamSource> missingFiles(Collection<FirmwareInfo> files,
                                                                 Collection<FirmwareStreamSource> expected,
                                                                 boolean named) {
        Set<FirmwareStreamSource> missingFiles = new HashSet<>();
        // Keep only those expected files which are not present among indication files on device.
        Set<FirmwareInfo> indicationFiles = filterByType(files, (byte) 2);
        for (FirmwareStreamSource expectedFile: expected) {
            if (fileExistsOnDevice(indicationFiles, expectedFile.getInfo().getMd5(),
                    named ? expectedFile.getInfo().getMajor() : null)) {
                continue;
            }
            missingFiles.add(expectedFile);
        }
        return missingFiles;
    }

    /**
     * Collects the majors into a sorted set so that firstFreeIndex can scan them in order.
     */
    private static TreeSet<Short> collectIndices(Collection<FirmwareInfo> files) {
        TreeSet<Short> indices = new TreeSet<>();
        for (FirmwareInfo file : files) {
            indices.add(file.getMajor());
        }
        return indices;
    }

    /**
     * The reverse of missingFiles: returns the type-2 files on the device that have no matching
     * expected stream, using the same named rule. Files of other types are never returned, so the
     * config file is untouched here.
     */
    private static Collection<FirmwareInfo> redundantFiles(Collection<FirmwareInfo> local,
                                                           Collection<FirmwareStreamSource> expected,
                                                           boolean named) {
        // Get all existed indication files.
        Set<FirmwareInfo> indicationFiles = filterByType(local, (byte) 2);
        ArrayList<FirmwareInfo> redundantFiles = new ArrayList<>();
        for (FirmwareInfo file : indicationFiles) {
            if (sameFileIsUploaded(expected, file.getMd5(), named ? file.getMajor() : null)) {
                continue;
            }
            redundantFiles.add(file);
        }
        return redundantFiles;
    }

    /**
     * Asks the client whether capabilities 8 and 9 are supported. A false answer forces the
     * hard-reset path in resetIndicationConfig.
     */
    private static boolean isNamingFilesSupported(CapabilitiesClient client) throws DeviceErrorSource {
        return client.supports(8, 9);
    }

    /**
     * Event code 2 marks the end of the whole request. It is sent from the finally block of
     * onHandleIntent after all devices, or after an interrupt.
     */
    private void broadcastDone() {
        Intent done = new Intent(ACTION_UPDATE_EVENT);
        done.putExtra(EXTRA_EVENT_CODE, 2);
        LocalBroadcastManager.getInstance(UploadFirmwareService.this).sendBroadcast(done);
    }

    /**
     * Event code 1 carries a DeviceActionResult, which may hold a progress fraction, a stage code
     * or an error.
     */
    private void broadcastStatus(DeviceActionResult status) {
        Intent update = new Intent(ACTION_UPDATE_EVENT);
        update.putExtra(EXTRA_EVENT_CODE, 1);
        update.putExtra(EXTRA_PROGRESS, status);
        LocalBroadcastManager.getInstance(UploadFirmwareService.this).sendBroadcast(update);
    }

    /**
     * Rebuilds the indication files only when no config file (major 2, minor 1) remains after the
     * optional hard-reset deletion. Redundant files are deleted before the missing set is
     * computed, so fileList reflects the device when uploads are chosen.
     */
    private void resetIndicationConfig(CapabilitiesClient client,
                                       FirmwareData auth,
                                       DeviceInfo deviceInfo)
            throws IOException, InterruptedException {
        //noinspection ConstantConditions
        BluetoothDevice device = deviceInfo.getBluetoothDevice();
        // Requests a 515-byte MTU before any transfer, as uploadFirmware also does.
        client.getConnection().requestMtu(515);
        // A key must still be stored for the address; otherwise the device ends with
        // AddressException before any file is touched.
        if (keyStore.getKey(device.getAddress()) == null) {
            throw new AddressException(device.getAddress());
        }
        FirmwareConfig config = indicationManager.loadSoundFiles(deviceInfo, client.getCapabilities());
        // The manager is closed on every exit, including the DeviceErrorSource thrown for a failed
        // upload.
        try (FileManagerDevice manager = new FileManagerDevice(client)) {
            broadcastStatus(new DeviceActionResult(deviceInfo, 0.5f));
            broadcastStatus(new DeviceActionResult(deviceInfo, 2));
            // Any one of capabilities 15, 11 or 6 enables listing. Without it, fileList stays
            // empty, hard reset is forced, and every bundle file counts as missing.
            boolean supportsBleAndFM = client.supportsAny(15, 11, 6);
            Set<FirmwareInfo> fileList = new HashSet<>();

            if (supportsBleAndFM) {
                // Fill the list with the files currently stored on device.
                manager.listFiles(fileList, auth);
            }

            // Create list of streams from format of indication that will be uploaded if needed.
            List<FirmwareStreamSource> toUploadFiles = new ArrayList<>();

            int hwRev = deviceInfo.getInt("hwRev", -1);
            // -1 is the default when "hwRev" is absent. The device is then reported as not
            // supported, and the loop goes on with the remaining devices.
            if (hwRev == -1) {
                throw new DeviceErrorSource(2, 0, 2);
            }
            boolean namingFilesSupported = isNamingFilesSupported(client);
            FirmwareInfo serviceFile = findServiceFile(fileList, (short) 2, (byte) 1);

            // Hard reset applies to hardware revisions 0x43 and 0x49, and to devices lacking
            // naming or listing support. It deletes an existing config file and places each sound
            // file at the index parsed from its name instead of the first free slot.
            boolean hardResetRequired = hwRev == 0x43
                    || hwRev == 0x49
                    || !namingFilesSupported
                    || !supportsBleAndFM;

            Logger.debug(LOG_TAG, "Hard reset: " + hardResetRequired);

            if (hardResetRequired && serviceFile != null) {
                Logger.debug(LOG_TAG, "Config file found. Remove it: " + serviceFile);
                // Delete status: 0 - removed, 2 - the file does not exist.
                int status = manager.delete(serviceFile, auth);
                // Only status 0 removes the entry from fileList. With any other status, including
                // 2, the entry stays, so the lookup below still finds it and the rebuild is
                // skipped.
                if (status == 0) {
                    fileList.remove(serviceFile);
                    Logger.debug(LOG_TAG, "File " + serviceFile + " removed.");
                } else if (status == 2) {
                    Logger.warn(LOG_TAG, "File " + serviceFile + " does not exist. There is nothing to delete. Skip.");
                }
            }

            // The file is looked up again because the deletion above may have removed it. If a
            // config file is still present, the indication files are left as they are.
            serviceFile = findServiceFile(fileList, (short) 2, (byte) 1);
            if (serviceFile == null) {
                Logger.debug(LOG_TAG, "Config file not exists. Perform reset ind configuration taking names into account: " + hardResetRequired);

                Logger.debug(LOG_TAG, "LS: " + Arrays.toString(fileList.toArray()));

                // The indices already used by type-2 files on the device seed the free-slot
                // search.
                TreeSet<Short> indices = collectIndices(filterByType(fileList, (byte) 2));
                for (FirmwareConfig.ConfigFile fileInfo : config.files) {
                    short major;
                    // Example: under hard reset, a file named "7.bin" gets major 7; otherwise it
                    // gets the lowest index not yet in indices.
                    if (hardResetRequired) {
                        String fileName = fileInfo.getName();
                        major = Short.parseShort(fileName.substring(0, fileName.lastIndexOf(".")));
                    } else {
                        major = firstFreeIndex(indices);
                    }
                    toUploadFiles.add(FirmwareStreamSource.openFirmware(fileInfo, major, (byte) 2));
                    // Adding the chosen major stops the next firstFreeIndex call from returning
                    // the same slot.
                    indices.add(major);
                }

                // named follows hardResetRequired. Under hard reset, a device file matches only at
                // the same index, so content stored at another index is deleted and uploaded
                // again.
                Collection<FirmwareInfo> redundantFiles = redundantFiles(fileList, toUploadFiles, hardResetRequired);
                Logger.debug(LOG_TAG, "Found redundant files: " + Arrays.toString(redundantFiles.toArray()));
                for (FirmwareInfo file : redundantFiles) {
                    Logger.debug(LOG_TAG, "Start removing file: " + file);
                    int status = manager.delete(file, auth);
                    // As with the config file, only status 0 updates fileList, so missingFiles
                    // below works from the device's current state.
                    if (status == 0) {
                        fileList.remove(file);
                        Logger.debug(LOG_TAG, "File " + file + " removed.");
                    } else if (status == 2) {
                        Logger.warn(LOG_TAG, "File " + file + " does not exist. There is nothing to delete. Skip.");
                    }
                }

                // Computed after the deletions. With named false, a bundle file whose content
                // already exists at any index is skipped.
                Collection<FirmwareStreamSource> missingFiles = missingFiles(fileList, toUploadFiles, hardResetRequired);

                Logger.debug(LOG_TAG, "Found " + missingFiles.size() + " missing entries: "
                        + Arrays.toString(missingFiles.toArray()));

                // Progress starts at S, the sum of the missing sizes, and runs to 2S, so this
                // stage covers 0.5 to 1.0. Example: sizes 100 and 300 give S = 400 and a total of
                // 800. The first file reports from 400/800 up to 500/800, and the second from
                // 500/800 up to 1.0.
                int transferred = calculateTotalSize(missingFiles);
                int total = transferred + transferred;
                for (FirmwareStreamSource file : missingFiles) {
                    Logger.debug(LOG_TAG, "Start uploading file: " + file.getInfo());
                    int result = manager.transferFirmware(file, auth,
                            new ProgressReporter(deviceInfo, total, transferred, file.getInfo().getSize()));
                    // Result 3 ends this device with DeviceErrorSource(2, 0, 7). Result 0 records
                    // the file and advances the offset; other results do neither.
                    if (result == 3) {
                        throw new DeviceErrorSource(2, 0, 7);
                    } else if (result == 0) {
                        fileList.add(file.getInfo());
                        transferred += file.getInfo().getSize();
                        Logger.debug(LOG_TAG, "File " + file.getInfo() + " uploaded.");
                    }
                }

                // The root config file is sent last, at major 2 and minor 1, with no progress
                // listener. Finding it on a later run is what makes that run skip the rebuild.
                if (config.root != null) {
                    Logger.debug(LOG_TAG, "Configuration bundle contains config file");
                    FirmwareStreamSource fileStream = FirmwareStreamSource.openFirmware(
                            config.root, (short) 2, (byte) 1);
                    Logger.debug(LOG_TAG, "Start uploading file: " + fileStream.getInfo());
                    int result = manager.transferFirmware(fileStream, auth, null);
                    if (result == 3) {
                        throw new DeviceErrorSource(2, 0, 7);
                    } else if (result == 0) {
                        fileList.add(fileStream.getInfo());
                        Logger.debug(LOG_TAG, "File " + fileStream.getInfo() + " uploaded.");
                    }
                }
            }

            // Stage 4 is broadcast whether or not the rebuild ran.
            broadcastStatus(new DeviceActionResult(deviceInfo, 4));
        }
    }

    /**
     * Uploads the firmware chosen by updateRules unless the device already lists an equal
     * FirmwareInfo, then installs it with FirmwareUpdater and broadcasts ACTION_DEVICE_UPDATED.
     */
    private void uploadFirmware(FirmwareUpdateRules updateRules,
                                CapabilitiesClient client,
                                FirmwareData auth,
                                DeviceInfo deviceInfo)
            throws IOException, InterruptedException {
        broadcastStatus(new DeviceActionResult(deviceInfo, 1));
        FirmwareStreamSource source = FirmwareStreamSource.forFirmware(
                this.getApplication(), updateRules.getFirmware(deviceInfo));
        client.getConnection().requestMtu(515);
        broadcastStatus(new DeviceActionResult(deviceInfo, 2));
        // The listener scales raw transfer progress into the first half of the progress range.
        FileManagerDevice.ProgressListener reporter = (progress) -> reportProgress(deviceInfo, progress);
        try (FileManagerDevice manager = new FileManagerDevice(client)) {
            // Devices that can list files get the dedupe-and-retry path. Devices supporting only
            // capability 2 get a plain transfer whose result is not checked. Devices with neither
            // go straight to the update.
            if (client.supportsAny(6, 11, 15)) {
                Logger.debug(LOG_TAG, "Checking if file with the same digest already exists...");
                Set<FirmwareInfo> fileList = new HashSet<>();
                manager.listFiles(fileList, auth);
                // Relies on FirmwareInfo equality. When the firmware is already listed, the
                // transfer is skipped but performUpdate still runs below.
                if (!fileList.contains(source.getInfo())) {
                    // For each listed file at the source's major and minor, a delete of the
                    // source's own FirmwareInfo is issued to clear that slot before the upload.
                    for (FirmwareInfo file : fileList) {
                        if (file.getMajor() != source.getInfo().getMajor()
                                || file.getMinor() != source.getInfo().getMinor()) {
                            continue;
                        }

                        Logger.debug(LOG_TAG, "File with the same name already exists. Removing it...");
                        int status = manager.delete(source.getInfo(), auth);
                        if (status == 0) {
                            Logger.debug(LOG_TAG, "File " + source.getInfo() + " removed.");
                        } else if (status == 2) {
                            Logger.warn(LOG_TAG, "File " + source.getInfo() + " does not exist. There is nothing to delete. Skip.");
                        }
                    }

                    Logger.debug(LOG_TAG, "Start uploading file: " + source.getInfo());
                    int writeResult = manager.transferFirmware(source, auth, reporter);
                    if (writeResult == 3) {
                        // The upload failed: remove the config file together with the indication files
                        // and try to upload the firmware once more.
                        FirmwareInfo serviceFile = findServiceFile(fileList, (short) 2, (byte) 1);
                        // Cleanup runs only when a config file is listed; otherwise the retry goes
                        // to an unchanged device.
                        if (serviceFile != null) {
                            int status = manager.delete(serviceFile, auth);
                            if (status == 0) {
                                Logger.debug(LOG_TAG, "File " + serviceFile + " deleted.");
                            } else if (status == 2) {
                                Logger.warn(LOG_TAG, "File " + serviceFile + " does not exist. There is nothing to delete. Skip.");
                            }
                            // Removed from fileList whatever the delete status, so the type-2
                            // filter below works on the remaining files.
                            fileList.remove(serviceFile);
                            // Delete all indication files with type 2.
                            for (FirmwareInfo file : filterByType(fileList, (byte) 2)) {
                                // Iterating the copy returned by filterByType lets fileList.remove
                                // run inside the loop without disturbing the iteration.
                                int fileStatus = manager.delete(file, auth);
                                if (fileStatus == 0) {
                                    Logger.debug(LOG_TAG, "File " + file + " deleted.");
                                } else if (fileStatus == 2) {
                                    Logger.warn(LOG_TAG, "File " + file + " does not exist. There is nothing to delete. Skip.");
                                }
                                fileList.remove(file);
                            }
                        }

                        // Only one retry is made. A second result 3 ends the device with
                        // DeviceErrorSource(2, 0, 7); other results fall through to the update.
                        if (manager.transferFirmware(source, auth, reporter) == 3) {
                            throw new DeviceErrorSource(2, 0, 7);
                        }
                    }
                } else {
                    Logger.debug(LOG_TAG, "File " + source.getInfo() + " already exists. Skip uploading.");
                }
            } else if (client.supports(2)) {
                Logger.debug(LOG_TAG, "Start uploading file: " + source.getInfo());
                manager.transferFirmware(source, auth, reporter);
                Logger.debug(LOG_TAG, "File " + source.getInfo() + " uploaded.");
            }
        }

        // Progress jumps to 0.5 and stage 3 is announced before installation.
        broadcastStatus(new DeviceActionResult(deviceInfo, 0.5f));
        broadcastStatus(new DeviceActionResult(deviceInfo, 3));
        // The updater is closed after performUpdate. ACTION_DEVICE_UPDATED is sent only if
        // performUpdate returns without throwing.
        try (FirmwareUpdater updater = new FirmwareUpdater(client)) {
            updater.performUpdate(source.getInfo(), auth);
            Intent deviceUpdated = new Intent(ACTION_DEVICE_UPDATED);
            deviceUpdated.putExtra(EXTRA_DEVICE, deviceInfo);
            LocalBroadcastManager.getInstance(UploadFirmwareService.this).sendBroadcast(deviceUpdated);
        }
    }

    /**
     * A null intent or missing rules returns before the try block, so no done event is broadcast
     * and the key store is not flushed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        FirmwareUpdateRules rules =
                intent.getParcelableExtra("ExtraUpdateRules");
        if (rules == null) {
            return;
        }
        Logger.info(LOG_TAG, "Firmware update started. Update rules: " + rules);
        try {
            // Devices are handled in list order. A caught error on one device is broadcast and the
            // loop moves on; an InterruptedException ends the whole request.
            for (DeviceInfo deviceInfo : rules.getDevices()) {
                BluetoothDevice device = deviceInfo.getBluetoothDevice();
                //noinspection ConstantConditions
                GattConnection connection = ConnectionPool.getInstance(this)
                        .getConnection(device);
                // The client and the auth data are closed before the finally block below releases
                // the pooled connection.
                try (CapabilitiesClient client =
                             CapabilitiesClient.create(connection, deviceInfo, true)) {
                    byte[] key = keyStore.getKey(device.getAddress());
                    if (key != null) {
                        try (FirmwareData authData =
                                     new FirmwareData(1, key, client)) {
                            Logger.debug(LOG_TAG, "Begin firmware update for " + device.getAddress());
                            // uploadFirmware runs before resetIndicationConfig, whose progress
                            // fills the second half after the upload's first half.
                            uploadFirmware(rules, client, authData, deviceInfo);
                            Logger.debug(LOG_TAG, "Firmware updated successfully. Begin resetting indication configuration for " + device.getAddress());
                            resetIndicationConfig(client, authData, deviceInfo);
                            Logger.debug(LOG_TAG, "Resetting indication configuration for " + device.getAddress() + " is over.");
                        }
                    } else {
                        throw new AddressException(device.getAddress());
                    }
                } catch (AuthException e) {
                    Logger.error(LOG_TAG, "", e);
                    // A failed authentication removes the stored key for the address before the
                    // error is reported.
                    keyStore.removeKey(device.getAddress());
                    broadcastStatus(new DeviceActionResult(deviceInfo, e));
                } catch (DeviceErrorSource e) {
                    Logger.error(LOG_TAG, "", e);
                    broadcastStatus(new DeviceActionResult(deviceInfo, e));
                } catch (IOException e) {
                    Logger.error(LOG_TAG, "", e);
                    // IO failures are wrapped in a DeviceErrorSource with codes 0, 0, 1, so
                    // listeners receive a single error type.
                    broadcastStatus(new DeviceActionResult(deviceInfo,
                            new DeviceErrorSource(e, 0, 0, 1)));
                } finally {
                    // Runs after success and after any exception, so each device's connection goes
                    // back to the pool.
                    ConnectionPool.getInstance(this).releaseConnection(device);
                }
            }
        } catch (InterruptedException e) {
            Thread thread = Thread.currentThread();
            Logger.info(LOG_TAG, "Thread ID: " + thread.getId() + ", name: " + thread.getName() + " interrupted.");
            // Sets the interrupt flag again, because throwing InterruptedException cleared it, so
            // code further up still sees the interrupt.
            thread.interrupt();
        } finally {
            // The done event and the key-store flush happen once per request, after all devices or
            // after an interrupt.
            broadcastDone();
            keyStore.flush();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both fields are set here, before any intent is handled.
        indicationManager = ((ApplicationImpl) getApplication()).getIndication();
        keyStore = new ConfigStore(this);
    }

    /**
     * Maps transfer progress p to p/2, so a finished firmware transfer reports 0.5.
     */
    private void reportProgress(DeviceInfo deviceInfo, float progress) {
        broadcastStatus(new DeviceActionResult(deviceInfo, progress * .5f));
    }

    /**
     * Maps one file's progress onto a shared range: the reported value is (offset + chunk ×
     * progress) / total.
     */
    private class ProgressReporter
            implements FileManagerDevice.ProgressListener {

        private final DeviceInfo deviceInfo;
        private final long total;
        private final long offset;
        private final long chunk;

        private ProgressReporter(DeviceInfo deviceInfo, long total, long offset, long chunk) {
            // deviceInfo must be non-null; a null value throws here rather than at the first
            // progress callback.
            this.deviceInfo = Objects.requireNonNull(deviceInfo);
            this.total = total;
            this.offset = offset;
            this.chunk = chunk;
        }

        @Override
        public void onProgress(float progress) {
            // Example: chunk 300 at progress 0.5 gives a partial of 150. With offset 500 and total
            // 800, the broadcast value is 650/800 = 0.8125.
            long partial = (int) (chunk * progress);
            progress = (float) (offset + partial) / total;
            broadcastStatus(new DeviceActionResult(deviceInfo, progress));
        }

    }

}
