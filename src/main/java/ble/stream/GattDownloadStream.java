package ble.stream;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import app.firmware.FirmwareInfo;

import ble.command.WriteCharacteristicAwaitNotificationCommand;
import ble.command.WriteCharacteristicAwaitNotificationCommand.NotificationAction;
import ble.command.WriteCharacteristicAwaitNotificationCommand.NotificationHandler;

import gatt.GattUtils;

import results.CharacteristicResult;
import results.DescriptorResponse;
import results.DiscoverResponse;

import errors.CharacteristicPropertyException;
import errors.DeviceErrorSource;
import errors.NotFoundException;
import errors.StatusException;

import protocol.FwUpdateService;

import component.CharacteristicDispatcher;

import auth.FirmwareData;

/**
 * Reads a firmware file through the gate characteristic. It discovers the characteristic, enables
 * notifications, opens the gate (0x08), reads chunks (0x09) and closes the gate (0x0A). Each read
 * redoes any step undone by close or a disconnect.
 */
public abstract class GattDownloadStream extends GattStreamBase {

    private static final UUID SERVICE_UUID = FwUpdateService.SERVICE.getUuid();
    private static final UUID GATE_CHARACTERISTIC_UUID = GattUtils.deriveUuid(SERVICE_UUID, (short) 0x0001);
    // A response arrives in a single characteristic value, which cannot exceed 512 bytes
    private static final int MAX_RESPONSE_SIZE = 512;

    private final FirmwareData authentication;
    private final FirmwareInfo file;

    private BluetoothGattCharacteristic gateCharacteristic;
    /**
     * Non-null exactly while the gate is open. Holds the largest chunk the device reported it will
     * return.
     */
    private Integer responseSize;
    /**
     * File offset sent with each chunk request. skip moves it without contacting the device.
     */
    private long bytesRead;
    private boolean closed;

    public GattDownloadStream(FirmwareInfo file, FirmwareData auth, int id) {
        super(auth.getConnection(), id);
        Intrinsics.checkNotNullParameter(file, "file");
        this.file = file;
        authentication = auth;
    }

    /**
     * Returns at once while the characteristic is cached. onDisconnected and disableNotifications
     * clear it, forcing rediscovery. The waits here have no timeout.
     */
    private void discoverGateService() throws StatusException, NotFoundException, CharacteristicPropertyException {
        if (hasCharacteristic()) {
            return;
        }
        try {
            // discover gate service
            DiscoverResponse discoverResponse = getConnection().discoverServices().get();
            BluetoothGattService gateService = discoverResponse.getService(SERVICE_UUID);
            if (gateService == null) {
                throw new NotFoundException("There is no gate service.");
            }

            BluetoothGattCharacteristic characteristic = gateService.getCharacteristic(GATE_CHARACTERISTIC_UUID);
            if (characteristic == null) {
                throw new NotFoundException("There is no gate characteristic.");
            }

            int required = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            if ((characteristic.getProperties() & required) != required) {
                throw new CharacteristicPropertyException("Wrong download rsp characteristic properties. " +
                        "Required: " + required + ", found: " + characteristic.getProperties());
            }
            if (!discoverResponse.isNotificationEnabled(characteristic)) {
                DescriptorResponse dsp = getConnection()
                        .setNotification(characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        .get();
                int status = dsp.getStatus();
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    throw new StatusException("Set characteristic status: " + status);
                }
            }
            // Cached only once set up, so a failed setup is redone by the next read.
            gateCharacteristic = characteristic;
        } catch (InterruptedException e) {
            // Rethrown unchecked so the declared exceptions stay unchanged.
            throw sneakyThrow(e);
        } catch (ExecutionException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * request[requestOffset] is the command byte. The frame sent is the little-endian id short, the
     * command, then the encrypted rest. Returns the number of response bytes written, or 0 when
     * either length is 0. A zero responseLength still sends the request.
     */
    private int transmitReceive(byte[] request, int requestOffset, int requestLength,
                                byte[] response, int responseOffset, int responseLength) throws DeviceErrorSource {
        if (requestLength == 0) {
            return 0;
        }

        // This buffer contains cmd and payload
        byte[] buffer = ArraysKt.copyOfRange(request, requestOffset, requestOffset + requestLength);
        // if only 1 byte - than this is 1 byte cmd without payload
        // else crypt cmd payload
        byte[] payload = buffer.length > 1 ? authentication.encrypt(ArraysKt.copyOfRange(request, 1, buffer.length)) : null;
        ByteBuffer buff = ByteBuffer.allocate(3 + (payload != null ? payload.length : 0));
        buff.order(ByteOrder.LITTLE_ENDIAN);
        // The stream's interface id is the request id, and classify accepts only notifications
        // echoing it.
        buff.putShort((short) getId());             // id
        buff.put(buffer[0]);                        // cmd
        if (payload != null) buff.put(payload);

        byte[] send = buff.array();

        NotificationHandler callback = new NotificationHandler() {
            @Override
            public int getMtu() {
                return GattDownloadStream.this.getConnection().getMtu();
            }

            @Override
            public NotificationAction classify(BluetoothGattCharacteristic characteristic) {
                if (!Intrinsics.areEqual(getGateUuid(), characteristic == null ? null : characteristic.getUuid())) {
                    return NotificationAction.SKIP;
                }
                ByteBuffer buff = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
                if (buff.remaining() < 2) return NotificationAction.SKIP;
                // getShort is signed, so only ids up to 32767 can match here.
                if (buff.getShort() != GattDownloadStream.this.getId()) {
                    return NotificationAction.SKIP;
                }
                return NotificationAction.READ;
            }
        };

        WriteCharacteristicAwaitNotificationCommand command = new WriteCharacteristicAwaitNotificationCommand(gateCharacteristic, send, callback);

        CharacteristicResult notificationResult = getConnection().executeSync(command);

        int status = notificationResult.getStatus();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            throw new StatusException("Write characteristic returned status " + status);
        }

        if (responseLength == 0) {
            return 0;
        }

        // Starts at 1 to count the response code byte.
        int length = 1;

        // Two leading bytes carry the id, the third one the response code
        byte[] encrypted = notificationResult.getCharacteristic().getValue();
        response[responseOffset] = encrypted[2];

        if (encrypted.length > 3) {
            byte[] rsp = authentication.decrypt(ArraysKt.copyOfRange(encrypted, 3, encrypted.length));

            // Decrypted data beyond responseLength - 1 bytes is dropped.
            int rspLength = Math.min(responseLength - 1, rsp.length);
            ArraysKt.copyInto(rsp, response, responseOffset + 1, 0, rspLength);
            length += rspLength;
        }

        return length;
    }

    private byte[] transmitReceiveBuffer(byte[] request, int offset, int length) throws DeviceErrorSource {
        // Before the gate opens, the buffer is 512 bytes. Afterwards it is the reported size plus
        // one code byte, capped at 512. For example, size 200 gives 201, and size 1000 gives 512.
        int maxResSize = responseSize == null ? MAX_RESPONSE_SIZE : Math.min(responseSize, MAX_RESPONSE_SIZE - 1) + 1;
        byte[] response = new byte[maxResSize];

        int actualResLength = transmitReceive(request, offset, length, response, 0, response.length);

        // Trimmed to the received length, so callers can rely on response.length.
        return actualResLength < maxResSize
                ? ArraysKt.copyOfRange(response, 0, actualResLength)
                : response;
    }

    private boolean isOpen() {
        return responseSize != null;
    }

    public static UUID getGateUuid() {
        return GATE_CHARACTERISTIC_UUID;
    }

    /**
     * The cached characteristic is dropped even when the descriptor write fails, so the next read
     * rediscovers it.
     */
    private void disableNotifications() {
        if (!hasCharacteristic()) return;
        try {
            getConnection()
                    .setNotification(gateCharacteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                    .get();
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        } catch (ExecutionException e) {
            throw sneakyThrow(e);
        } finally {
            gateCharacteristic = null;
        }
    }

    /**
     * responseSize is cleared in finally, so the gate counts as closed even when the device
     * rejects the command.
     */
    private void closeGate() throws DeviceErrorSource {
        if (!isOpen()) return;

        byte[] cmd = new byte[]{0x0A};
        try {
            byte[] response = transmitReceiveBuffer(cmd, 0, cmd.length);

            if (response[0] != 0) {
                throw new DeviceErrorSource(1, getId(), response[0]);
            }
        } finally {
            responseSize = null;
        }
    }

    private boolean hasCharacteristic() {
        return gateCharacteristic != null;
    }

    private long remainingBytes() {
        return file.getSize() - bytesRead;
    }

    /**
     * The gate must close while the characteristic and notifications still exist, so it comes
     * before disableNotifications, which runs even when closing the gate fails. closed is set
     * regardless, making later reads return -1. A second close makes no device calls.
     */
    @Override
    public synchronized void close() throws IOException {
        try {
            super.close();
            try {
                closeGate();
            } finally {
                disableNotifications();
            }
        } finally {
            closed = true;
        }
    }

    /**
     * The reply is a status byte, then a little-endian int chunk size. For example, 00 F4 01 00 00
     * means status 0 and size 500. A negative size is rejected.
     */
    private void openGate() throws DeviceErrorSource {
        if (isOpen()) return;

        // Four bytes: 0x08, a two-byte major and a one-byte minor.
        ByteBuffer cmdBuff = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0x08)           // cmd 0x8, open gate
                .putShort(file.getMajor()).put(file.getMinor());

        byte[] cmd = cmdBuff.array();
        ByteBuffer rspBuffer = ByteBuffer.wrap(transmitReceiveBuffer(cmd, 0, cmd.length)).order(ByteOrder.LITTLE_ENDIAN);
        byte status = rspBuffer.get();

        if (status != 0) {
            throw new DeviceErrorSource("peripheral response code: " + status, 1, getId(), status);
        }
        int size = rspBuffer.getInt();
        if (size < 0) {
            throw new DeviceErrorSource("peripheral response size: " + size, 1, getId(), status);
        }
        responseSize = size;
    }

    /**
     * Requests min(length, remaining, responseSize) bytes at offset bytesRead. Returns -1 at end
     * of file and 0 when the device answers code 6.
     */
    private int readChunk(byte[] buffer, int offset, int length) throws DeviceErrorSource {
        if (bytesRead >= file.getSize()) {
            return -1;
        }
        int remaining = (int) remainingBytes();
        length = Math.min(length, Math.min(remaining, responseSize));
        // Nine bytes: 0x09, an int offset and an int length. Offsets beyond the int range wrap.
        byte[] cmdBuff = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0x09).putInt((int) bytesRead).putInt(length).array();

        byte[] response = transmitReceiveBuffer(cmdBuff, 0, cmdBuff.length);

        // 6: read over, 0: ok
        if (response[0] == 6) {
            return 0;
        } else if (response[0] == 0) {
            // A shorter reply than requested advances bytesRead only by what arrived.
            int received = Math.min(length, response.length - 1);
            System.arraycopy(response, 1, buffer, offset, received);
            bytesRead += received;
            return received;
        }
        throw new DeviceErrorSource(1, getId(), response[0]);
    }

    @Override
    public synchronized void onDisconnected(int status) {
        CharacteristicDispatcher.onDisconnected(this, status);
        responseSize = null;
        gateCharacteristic = null;
    }

    @Override
    public synchronized int read() throws DeviceErrorSource {
        if (closed) {
            return -1;
        }
        discoverGateService();

        openGate();
        byte[] result = new byte[1];
        int length = readChunk(result, 0, 1);
        // Masked to 0..255 so a 0xFF data byte is not mistaken for end of stream. No byte read
        // (code 6, read over) is the end of stream.
        return length > 0 ? result[0] & 0xFF : -1;
    }

    @Override
    public synchronized int read(byte[] b) throws DeviceErrorSource {
        Intrinsics.checkNotNullParameter(b, "b");
        if (closed) {
            return -1;
        }
        discoverGateService();

        openGate();

        return readChunk(b, 0, b.length);
    }

    @Override
    public synchronized int read(byte[] b, int offset, int length) throws DeviceErrorSource {
        Intrinsics.checkNotNullParameter(b, "b");
        if (closed) {
            return -1;
        }
        discoverGateService();

        openGate();

        return readChunk(b, offset, length);
    }

    @Override
    public synchronized long skip(long n) {
        if (closed) {
            return 0;
        }
        long toSkip = Math.min(remainingBytes(), n);
        bytesRead += toSkip;
        return toSkip;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so callers can write throw sneakyThrow(e). It never
        // returns.
        throw (T) thrown;
    }

}
