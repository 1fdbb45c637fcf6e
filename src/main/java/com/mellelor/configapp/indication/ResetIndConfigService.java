/*
 * Handles an intent that lists devices and, for each device in turn, opens a GATT connection,
 * authenticates with the key stored for its address, and brings the device's file store in line
 * with the indication configuration loaded for it. resetDevice deletes stale files, uploads
 * missing ones under free ids, then replaces the pending root configuration, broadcasting progress
 * locally as it goes. Auth, device and I/O failures become a per-device result and the loop moves
 * on, while an interrupt ends the batch. onCreate must run first, since it sets the repository and
 * key store that every handled intent uses.
 */
package com.mellelor.configapp.indication;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.ble.capabilities.CapabilitiesClient;
import storage.ConfigStore;
import app.data.AppUtils;
import errors.AddressException;
import errors.DeviceErrorSource;
import errors.ProtocolException;
import app.firmware.FileManagerDevice;
import app.firmware.FirmwareInfo;
import app.firmware.FirmwareStreamSource;
import logging.Logger;
import auth.AuthException;
import auth.FirmwareData;
import ble.ConnectionPool;
import ble.GattConnection;
import com.mellelor.configapp.serviceactions.BleActionService;
import com.mellelor.configapp.serviceactions.DeviceActionResult;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.ApplicationImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Service that resets the indication configuration on the given devices.
 */
public final class ResetIndConfigService extends BleActionService {
	
	private static final String TAG = "ResetIndConfigService";
	
	/**
	 * Both fields are assigned in onCreate and stay null until then.
	 */
	private IndConfigsProvider configRepository;
	private ConfigStore keyStore;
	
	public ResetIndConfigService() {
		super(ResetIndConfigService.class.getSimpleName());
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// Arrays.copyOf turns the Parcelable array into a DeviceInfo array, so every element must
		// be a DeviceInfo or the copy throws ArrayStoreException.
		final Parcelable[] parcelables = intent.getParcelableArrayExtra("ExtraDevices");
		final DeviceInfo[] info = Arrays.copyOf(parcelables, parcelables.length, DeviceInfo[].class);
		
		try {
			for (DeviceInfo deviceInfo : info) {
				final BluetoothDevice device = deviceInfo.getBluetoothDevice();
				// Each device gets its own pooled connection, and the finally block below returns
				// it whether the reset succeeds or fails.
				GattConnection gatt = ConnectionPool.getInstance(this).getConnection(device);
				try {
					resetDevice(gatt, deviceInfo);
				} catch (AuthException ex) {
					// After an authentication failure the stored key for this address is dropped,
					// so a later run fails at the key lookup instead of retrying the same key.
					keyStore.removeKey(device.getAddress());
					sendProgress(new DeviceActionResult(deviceInfo, ex));
					Logger.error(TAG, "", ex);
				} catch (DeviceErrorSource ex) {
					sendProgress(new DeviceActionResult(deviceInfo, ex));
					Logger.error(TAG, "", ex);
				} catch (IOException ex) {
					Logger.error(TAG, "", ex);
					// I/O failures are wrapped so listeners always receive a DeviceErrorSource
					// result.
					DeviceErrorSource ioEx = new DeviceErrorSource(ex, 0, 0, 1);
					sendProgress(new DeviceActionResult(deviceInfo, ioEx));
				} finally {
					ConnectionPool.getInstance(this).releaseConnection(device);
				}
			}
		} catch (InterruptedException e) {
			// An interrupt stops the remaining devices; re-setting the flag keeps the interrupted
			// status visible to the caller.
			Thread currentThread = Thread.currentThread();
			Logger.info(TAG, "Thread ID: " + currentThread.getId()
					+ ", name: " + currentThread.getName() + " interrupted.");
			currentThread.interrupt();
		} finally {
			// Runs on every exit path, so key removals are flushed and listeners get the
			// completion event even after an interrupt.
			keyStore.flush();
			sendCompletion();
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		ApplicationImpl app = (ApplicationImpl) getApplication();
		configRepository = app.getIndication();
		keyStore = new ConfigStore(this);
	}
	
	private void resetDevice(GattConnection gatt, DeviceInfo deviceInfo) throws IOException, InterruptedException {
		final BluetoothDevice device = deviceInfo.getBluetoothDevice();
		// Progress stages sent here are 1 before connecting, 2 after authentication and 4 after
		// all file work is done.
		sendProgress(new DeviceActionResult(deviceInfo, 1));
		// The nested try-with-resources blocks close the file manager, then the firmware data,
		// then the capabilities client, in that order.
		try (CapabilitiesClient capabilities = CapabilitiesClient.create(gatt, deviceInfo, false)) {
			capabilities.getConnection().requestMtu(515);
			// Both capabilities are checked before the key lookup, so an unsupported device fails
			// without touching the key store.
			if (!capabilities.supports(8)) {
				throw new ProtocolException(8);
			}
			if (!capabilities.supports(9)) {
				throw new ProtocolException(9);
			}
			byte[] key = keyStore.getKey(device.getAddress());
			if (key == null) {
				throw new AddressException(device.getAddress());
			}
			try (final FirmwareData fd = new FirmwareData(1, key, capabilities)) {
				fd.authenticate();
				sendProgress(new DeviceActionResult(deviceInfo, 2));
				try (FileManagerDevice fm = new FileManagerDevice(capabilities)) {
					FirmwareConfig config = configRepository.loadSoundFiles(deviceInfo, capabilities.getCapabilities());

					HashSet<FirmwareInfo> fileSet = new HashSet<>();
					fm.listFiles(fileSet, fd);

					Logger.debug(TAG, "LS: " + Arrays.toString(fileSet.toArray()));

					Set<FirmwareInfo> redundantFiles = new HashSet<>();
					// Minor 0 files are always deleted. A minor 2 file is deleted when no config
					// file matches its digest and size, or when a config file with the same id has
					// a different length or digest. Example: a file with major 5, size 100, digest
					// X is kept if a config file with code 5 has length 100 and digest X, but
					// deleted if that code 5 file has length 120. Other minors are left alone.
					for (FirmwareInfo file : fileSet) {
						if (file.getMinor() == 0) {
							redundantFiles.add(file);
						} else if (file.getMinor() == 2) {
							ArrayList<FirmwareConfig.ConfigFile> oldItems = new ArrayList<>();
							AppUtils.filterInto(config.files, oldItems, it -> matchesConfigFile(file, it));
							if (oldItems.isEmpty()) {
								redundantFiles.add(file);
							} else {
								FirmwareConfig.ConfigFile configFile = AppUtils.findFirst(
										config.files, it -> hasSameId(file, it));
								if (configFile != null) {
									if (configFile.getLength() != file.getSize()
											|| !Arrays.equals(configFile.getDigest(), file.getMd5())) {
										redundantFiles.add(file);
									}
								}
							}
						}
					}

					Logger.debug(TAG, "Found redundant files: " + Arrays.toString(redundantFiles.toArray()));

					for (FirmwareInfo fi : redundantFiles) {
						Logger.debug(TAG, "Start removing file: " + fi);
						int resultCode = fm.delete(fi, fd);
						// Codes 0 and 2 both mean the file is gone, so it leaves fileSet; any
						// other code keeps it there, and the upload matching below still treats it
						// as present.
						if (resultCode == 0) {
							fileSet.remove(fi);
							Logger.debug(TAG, "File " + fi + " removed.");
						} else if (resultCode == 2) {
							fileSet.remove(fi);
							Logger.warn(TAG, "File " + fi + " does not exist");
						}
					}

					Collection<FirmwareStreamSource> filesToUploadSoundPack = new ArrayList<>();

					ArrayList<FirmwareInfo> oldFiles = new ArrayList<>();
					AppUtils.filterInto(fileSet, oldFiles, ResetIndConfigService::isActiveFile);
					ArrayList<FirmwareConfig.ConfigFile> configFilesWithId = new ArrayList<>();
					AppUtils.filterInto(config.files, configFilesWithId, ResetIndConfigService::hasId);
					TreeSet<Short> usedFreeIds = new TreeSet<>();
					// Ids already taken are the majors of remaining minor 2 files plus every
					// explicit config code, so an auto-assigned id collides with neither.
					AppUtils.mapInto(oldFiles, usedFreeIds, FirmwareInfo::getMajor);
					AppUtils.mapInto(configFilesWithId, usedFreeIds, FirmwareConfig.ConfigFile::getCode);

					// Each config file with no match on the device is queued as minor 2 under its
					// own code or the lowest free id; adding the id to the set keeps the next
					// auto-assigned id distinct.
					for (FirmwareConfig.ConfigFile file : config.files) {
						if (!AppUtils.anyMatch(fileSet, (it) -> matchesFile(file, it))) {
							short newId;
							if (file.getCode() != null) {
								newId = file.getCode();
							} else {
								newId = nextFreeId(usedFreeIds);
							}
							usedFreeIds.add(newId);
							filesToUploadSoundPack.add(createUploadFile(
									file, newId, (byte) 2));
						}
					}

					int totalSize = sumFileSizes(filesToUploadSoundPack);
					int currentSize = 0;
					for (FirmwareStreamSource uploadFile : filesToUploadSoundPack) {
						Logger.debug(TAG, "Start uploading file: " + uploadFile.getInfo());
						long fileSize = uploadFile.getInfo().getSize();
						FileManagerDevice.ProgressListener progressListener =
								new UploadProgressListener(deviceInfo, totalSize, currentSize, fileSize);
						int resultCode = fm.transferFirmware(uploadFile, fd, progressListener);
						// Only a successful upload advances currentSize; code 3 aborts this
						// device, and any other code skips the file without moving the offset.
						if (resultCode == 0) {
							fileSet.add(uploadFile.getInfo());
							currentSize += uploadFile.getInfo().getSize();
						} else if (resultCode == 3) {
							throw new DeviceErrorSource(2, 0, 7);
						}
					}

					// The file with major 2 and minor 1 is the pending root configuration; it is
					// deleted before the new root is uploaded with the same id and minor.
					FirmwareInfo pendingFile = AppUtils.findFirst(fileSet, ResetIndConfigService::isPendingFile);

					if (pendingFile != null) {
						Logger.debug(TAG, "Going to remove ind config from device");
						int resultCode = fm.delete(pendingFile, fd);
						if (resultCode == 0) {
							fileSet.remove(pendingFile);
							Logger.debug(TAG, "File " + pendingFile + " removed");
						}
					}

					FirmwareConfig.ConfigFile configFile = config.root;
					if (configFile != null) {
						Logger.debug(TAG, "Configuration bundle contains config file");
						// The root always goes to major 2 and minor 1, which makes it the pending
						// file the next run will find and replace. No progress listener is passed
						// for it.
						FirmwareStreamSource uploadFile = createUploadFile(
								configFile, (short) 2, (byte) 1);
						Logger.debug(TAG, "Start uploading file: " + uploadFile.getInfo());
						int resultCode = fm.transferFirmware(uploadFile, fd, null);
						if (resultCode == 0) {
							fileSet.add(uploadFile.getInfo());
							Logger.debug(TAG, "File " + uploadFile.getInfo() + " uploaded.");
						} else if (resultCode == 3) {
							throw new DeviceErrorSource(2, 0, 7);
						}
					}
				}
				sendProgress(new DeviceActionResult(deviceInfo, 4));
			}
		}
	}
	
	/**
	 * Sums in an int the sizes that UploadProgressListener divides by.
	 */
	private static int sumFileSizes(Collection<FirmwareStreamSource> files) {
		int result = 0;
		for (FirmwareStreamSource file : files) {
			FirmwareInfo info = file.getInfo();
			result += info.getSize();
		}
		return result;
	}
	
	private static FirmwareStreamSource createUploadFile(
			FirmwareConfig.ConfigFile configFile, short id, byte minor) throws IOException {
		FirmwareInfo fi = new FirmwareInfo(
				id, minor, configFile.getLength(), configFile.getDigest());
		return new FirmwareStreamSource(configFile, fi);
	}
	
	/**
	 * Walks the ascending set from 0 and returns the first gap. Examples: {0, 1, 3} gives 2, {0,
	 * 1, 2} gives 3, an empty set gives 0.
	 */
	private short nextFreeId(TreeSet<Short> usedFreeIds) {
		short nextId = 0;
		for (Short usedId : usedFreeIds) {
			if (usedId != nextId) {
				return nextId;
			}
			++nextId;
		}
		return nextId;
	}

	private static boolean hasId(FirmwareConfig.ConfigFile fc) {
		return fc.getCode() != null;
	}

	/**
	 * A digest read failure is logged and counted as no match, so that file is treated as
	 * redundant.
	 */
	private static boolean matchesConfigFile(FirmwareInfo info, FirmwareConfig.ConfigFile f) {
		boolean matches;
		try {
			matches = Arrays.equals(info.getMd5(), f.getDigest()) && info.getSize() == f.getLength();
		} catch (IOException e) {
			Log.e(TAG, "", e);
			matches = false;
		}
		return matches;
	}

	private static boolean hasSameId(FirmwareInfo fi, FirmwareConfig.ConfigFile fc) {
		// A config file without a code never matches, because the boxed major is compared with
		// null.
		return Objects.equals(fi.getMajor(), fc.getCode());
	}

	private static boolean isActiveFile(FirmwareInfo info) {
		return info.getMinor() == 2;
	}

	/**
	 * Config files with a code match by id and minor 2; those without one match by content,
	 * meaning digest and size.
	 */
	private static boolean matchesFile(FirmwareConfig.ConfigFile file, FirmwareInfo arg) {
		if (file.getCode() != null) {
			return arg.getMajor() == file.getCode() && arg.getMinor() == 2;
		} else {
			try {
				return Arrays.equals(arg.getMd5(), file.getDigest()) && arg.getSize() == file.getLength();
			} catch (IOException e) {
				Log.e(TAG, "", e);
				return false;
			}
		}
	}
	
	private static boolean isPendingFile(FirmwareInfo info) {
		return info.getMajor() == 2 && info.getMinor() == 1;
	}
	
	/**
	 * Event code 2 marks the end of the whole batch, sent once per handled intent.
	 */
	private void sendCompletion() {
		Intent intent = new Intent(ACTION_UPDATE_EVENT);
		intent.putExtra(EXTRA_EVENT_CODE, 2);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Event code 1 carries one DeviceActionResult, either a stage, a fraction or an error.
	 */
	private void sendProgress(DeviceActionResult pr) {
		Intent intent = new Intent(ACTION_UPDATE_EVENT);
		intent.putExtra(EXTRA_EVENT_CODE, 1);
		intent.putExtra(EXTRA_PROGRESS, pr);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Maps one file's fraction to a fraction of the whole batch. Example: totalSize 1000,
	 * baseOffset 400, chunkSize 200 and value 0.5 give (400 + 100) / 1000 = 0.5.
	 */
	private class UploadProgressListener implements FileManagerDevice.ProgressListener {

		private final long baseOffset;
		private final long totalSize;
		private final long chunkSize;
		private final DeviceInfo device;

		private UploadProgressListener(
				DeviceInfo device, long totalSize, long baseOffset, long chunkSize) {
			this.device = Objects.requireNonNull(device);
			this.totalSize = totalSize;
			this.baseOffset = baseOffset;
			this.chunkSize = chunkSize;
		}

		@Override
		public void onProgress(float value) {
			int currentChunkSize = (int) (chunkSize * value);
			float totalProgress = (float) (baseOffset + currentChunkSize) / totalSize;
			sendProgress(new DeviceActionResult(device, totalProgress));
		}

	}
	
}
