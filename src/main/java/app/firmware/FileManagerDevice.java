/*
 * Runs file-manager operations on a BLE device: listing, move, delete, read and firmware upload.
 * Each operation's implementation is chosen from the capability ids the device reports. Every
 * operation first claims a per-connection CommandSlot, kept in a static weak map so all instances
 * on one GATT connection share it. The slot's one-permit fair semaphore lets one command run at a
 * time and queues later callers in arrival order. While a command holds the slot, characteristic
 * changes, disconnects and GATT reacquisition seen by this listener are forwarded to it. Blocking
 * operations free the slot in finally, while readFile leaves it held until the returned stream is
 * closed.
 */
package app.firmware;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;

import app.ble.capabilities.CapabilitiesClient;
import app.device.rm.RmOperation;
import app.device.rm.RmVer1DownloadOperation;
import app.device.rm.RmVer2DownloadOperation;

import ble.ConnectionListener;
import ble.GattConnection;
import ble.mv.MvCommand;
import ble.mv.MvVer1Component;
import ble.stream.GattDownloadStream;
import ble.stream.GattStreamBase;

import copy.CopyOperation;
import copy.CopyVer1Operation;
import copy.CopyVer2Operation;
import copy.CopyVer3Operation;

import dfu.FirmwareUploadComponent;
import dfu.FirmwareUploadV1Component;
import dfu.FirmwareUploadV2Component;

import errors.DeviceErrorSource;
import errors.ProtocolException;

import component.ComponentCallback;

import auth.FirmwareData;

public final class FileManagerDevice extends ConnectionListener {
	private final CapabilitiesClient capabilities;
	/**
	 * Keyed weakly by connection, so an entry can be dropped once its connection is no longer
	 * referenced; the synchronized wrapper guards single calls, and getSlot also locks it for its
	 * check-then-insert.
	 */
	private static final Map<GattConnection, CommandSlot<ComponentCallback>> slots;
	
	static {
		slots = Collections.synchronizedMap(new WeakHashMap<>());
	}
	
	public interface ProgressListener {
		void onProgress(float percent);
	}
	
	public FileManagerDevice(CapabilitiesClient capabilities) {
		super(capabilities.getConnection());
		this.capabilities = capabilities;
	}
	
	
	/* Create commands for device */
	private MvCommand createMoveCommand() throws DeviceErrorSource {
		// Probes capability ids from highest to lowest and passes the first supported one to the
		// component; with neither 15 nor 11 supported the call fails before touching the slot.
		if(capabilities.supports(15))
			return new MvVer1Component(getConnection(), 15);
		if(capabilities.supports(11))
			return new MvVer1Component(getConnection(), 11);
		throw new ProtocolException("Move command available since file manager version 3");
	}
	
	private RmOperation createDeleteCommand() throws DeviceErrorSource {
		if(capabilities.supports(15))
			return new RmVer2DownloadOperation(getConnection(), 15);
		if(capabilities.supports(11))
			return new RmVer2DownloadOperation(getConnection(), 11);
		if(capabilities.supports(6))
			return new RmVer1DownloadOperation(getConnection(), 6);
		throw new ProtocolException("Device does not contain required interfaces.");
	}
	
	private GattStreamBase createReadStream(FirmwareInfo info, FirmwareData data) throws DeviceErrorSource {
		if(capabilities.supports(15)) {
			// Overrides close so that closing the stream also empties the command slot that
			// readFile filled; until then every other operation on the connection blocks in put.
			return new GattDownloadStream(info, data, 15) {
				@Override
				public void close() throws IOException {
					super.close();
					getSlot(getConnection()).take();
				}
			};
		}
		throw new ProtocolException("File reading available since file manager version 4");
	}
	
	private FirmwareUploadComponent createTransferCommand() throws DeviceErrorSource {
		if(capabilities.supports(15))
			return new FirmwareUploadV2Component(getConnection(), 15);
		if(capabilities.supports(11))
			return new FirmwareUploadV2Component(getConnection(), 11);
		if(capabilities.supports(6))
			return new FirmwareUploadV1Component(getConnection(), 6);
		if(capabilities.supports(2))
			return new FirmwareUploadV1Component(getConnection(), 2);
		throw new ProtocolException("Device does not contain required interfaces.");
	}
	
	private static CommandSlot<ComponentCallback> getSlot(GattConnection connection) {
		// WeakHashMap accepts a null key, so without this check a null connection would get a
		// shared slot of its own instead of failing.
		Objects.requireNonNull(connection);
		// containsKey and put must run as one step, or two threads could each install a different
		// slot and hold separate locks for the same connection.
		synchronized(slots) {
			if(!slots.containsKey(connection))
				slots.put(connection, new CommandSlot<>());
			return slots.get(connection);
		}
	}
	
	/* Command slot for retrieving/dropping active commands for interface */
	private static class CommandSlot<T> {
		/**
		 * One permit, fair: put takes it and take returns it, so at most one value is stored and
		 * waiting callers are served in order.
		 */
		private final Semaphore lock = new Semaphore(1, true);
		private T slot = null;
		
		synchronized T peek() {
			return slot;
		}
		
		synchronized T take() {
			// An empty slot returns null without releasing, so a repeated take, for example a
			// stream closed twice, cannot add a second permit.
			if(slot == null)
				return null;
			T value = slot;
			slot = null;
			lock.release();
			return value;
		}
		
		void put(T slot) throws InterruptedException {
			Objects.requireNonNull(slot);
			// wait outside the monitor so that take() can still release the slot
			lock.acquire();
			synchronized(this) {
				this.slot = slot;
			}
		}
	}
	
	
	/* Obtain command instances and execute them */
	private CopyOperation createCopyCommand() throws DeviceErrorSource {
		// Same descending probe as the other factories; each capability id maps to its own copy
		// operation version.
		if(capabilities.supports(15))
			return new CopyVer3Operation(getConnection(), 15);
		if(capabilities.supports(11))
			return new CopyVer2Operation(getConnection(), 11);
		if(capabilities.supports(6))
			return new CopyVer1Operation(getConnection(), 6);
		throw new ProtocolException("Device does not contain required interfaces.");
	}
	
	public int listFiles(Collection<FirmwareInfo> files, FirmwareData data) throws InterruptedException, DeviceErrorSource {
		Objects.requireNonNull(data);
		int result;
		
		CommandSlot<ComponentCallback> slot = getSlot(getConnection());
		// The command is created before waiting on the slot, so a missing capability throws
		// without queueing behind other commands.
		CopyOperation command = createCopyCommand();
		
		// Blocks until any command already running on this connection has been taken.
		slot.put(command);
		try {
			result = command.execute(files, data);
		} finally {
			// Runs even if execute throws, so a failed command does not leave the connection
			// blocked for later callers.
			slot.take();
		}
		return result;
	}
	
	public int move(short srcMajor, byte srcMinor, short dstMajor, byte dstMinor, FirmwareData data) throws InterruptedException, DeviceErrorSource {
		Objects.requireNonNull(data);
		// Starting at 1 makes the loop run at least once.
		int result = 1;
		
		CommandSlot<ComponentCallback> slot = getSlot(getConnection());
		MvCommand command = createMoveCommand();
		
		slot.put(command);
		try {
			// rerun while the command returns 1
			while(result == 1) {
				result = command.sendCommand(srcMajor, srcMinor, dstMajor, dstMinor, data);
			}
		} finally {
			slot.take();
		}
		return result;
	}
	
	public InputStream readFile(FirmwareInfo firmware, FirmwareData data) throws InterruptedException, DeviceErrorSource {
		Objects.requireNonNull(firmware);
		Objects.requireNonNull(data);
		
		CommandSlot<ComponentCallback> slot = getSlot(getConnection());
		GattStreamBase stream = createReadStream(firmware, data);
		
		// Unlike the other operations the slot is not taken here; the caller must close the
		// returned stream to free the connection.
		slot.put(stream);
		return stream;
	}
	
	public int delete(FirmwareInfo firmware, FirmwareData data) throws InterruptedException, DeviceErrorSource {
		Objects.requireNonNull(firmware);
		Objects.requireNonNull(data);
		int result = 1;
		
		CommandSlot<ComponentCallback> slot = getSlot(getConnection());
		RmOperation command = createDeleteCommand();
		
		slot.put(command);
		try {
			// Same retry rule as move: any result other than 1 ends the loop and is returned.
			while(result == 1) {
				result = command.execute(firmware, data);
			}
		} finally {
			slot.take();
		}
		return result;
	}
	
	public int transferFirmware(FirmwareStreamSource firmware, FirmwareData data, ProgressListener listener) throws IOException, InterruptedException {
		Objects.requireNonNull(firmware);
		Objects.requireNonNull(data);
		int result = 1;
		
		CommandSlot<ComponentCallback> slot = getSlot(getConnection());
		FirmwareUploadComponent command = createTransferCommand();
		
		slot.put(command);
		try {
			// Retries the whole upload while it returns 1, passing the same listener each time.
			while(result == 1) {
				result = command.upload(firmware, data, listener);
			}
		} finally {
			slot.take();
		}
		return result;
	}
	
	
	@Override
	protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(characteristic);
		// peek leaves the command in place; with no command active the event is handled only by
		// the superclass.
		ComponentCallback slot = getSlot(getConnection()).peek();
		if(slot != null)
			slot.onCharacteristicChanged(characteristic);
	}
	
	@Override
	protected void onDisconnected(int status) {
		super.onDisconnected(status);
		// Lets the running command react to the disconnect; the slot itself is still freed only by
		// the operation's own take.
		ComponentCallback slot = getSlot(getConnection()).peek();
		if(slot != null)
			slot.onDisconnected(status);
	}
	
	@Override
	protected void onGattReacquired() {
		super.onGattReacquired();
		ComponentCallback slot = getSlot(getConnection()).peek();
		if(slot != null)
			slot.onGattReacquired();
	}
}
