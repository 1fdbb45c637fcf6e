/*
 * Finds out which interface ids a connected reader offers and caches the answer per DeviceInfo.
 * create either reuses a cached answer or runs query. query discovers services, picks the v2 or v1
 * path, enables notifications on the reply characteristic, sends the request through transceive
 * and parses the status and the id list. supports and supportsAny then test ids against the stored
 * DeviceCapabilities, and close drops the cached answer only for clients created to change the
 * reader.
 */
package app.ble.capabilities;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.dralevel.android.mrframework.DeviceInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ble.GattConnection;
import ble.command.WriteCharacteristicAwaitNotificationCommand;
import ble.command.WriteCharacteristicAwaitNotificationCommand.NotificationAction;
import device.DeviceCapabilities;
import errors.CharacteristicPropertyException;
import errors.DeviceErrorSource;
import errors.NotFoundException;
import errors.StatusException;
import gatt.GattUtils;
import protocol.FwUpdateService;
import results.CharacteristicResult;
import results.DiscoverResponse;

/**
 * Asks the reader which interfaces it has. The query is the reader's identification interface and
 * is sent in plain text, since no session exists yet. The reply is a status byte, then every
 * interface id as u16 LE; the app reads the reply characteristic after its notification, so the
 * list may be longer than one notification.
 * <ul>
 *     <li>Readers with the v2 service ({@link FwUpdateService#SERVICE}), interface 13, on the shared
 *     characteristic: write {@code [0D 00, 00]}, reply {@code [0D 00, status, id LE16 ...]}.</li>
 *     <li>Others, interface 4, on the v1 authentication service: write the select frame
 *     {@code [00, 04 00]} to cmd, reply on rsp {@code [status, id LE16 ...]}.</li>
 * </ul>
 * A non-zero status throws DeviceErrorSource(1, 13 or 4, status).
 */
public final class CapabilitiesClient implements AutoCloseable {

    /**
     * Looked up only when the v2 service is absent; its characteristics come from deriving codes 1
     * and 2 from this UUID.
     */
    private static final UUID AUTH_V1_SERVICE_UUID = UUID.fromString("5ac60000-c2a2-70ac-3747-fa350999439b");
    /**
     * These ids go into the request and into error reports. query starts with ID_V1 and switches
     * to ID_V2 once the v2 service is found, so a failure before that point reports interface 4.
     */
    private static final int ID_V1 = 4;
    private static final int ID_V2 = 13;

    /**
     * Answers kept per scanned reader, so that the jobs started from the actions list do not ask
     * again.
     */
    private static final Map<DeviceInfo, DeviceCapabilities> ANSWERS = new ConcurrentHashMap<>();

    private final GattConnection connection;
    private final DeviceInfo info;
    private final DeviceCapabilities capabilities;
    /**
     * Also decides what close does: a client made without it never removes the entry, so a cached
     * answer stays until a client that changes the reader closes for the same info.
     */
    private final boolean changesReader;

    private CapabilitiesClient(GattConnection connection, DeviceInfo info, DeviceCapabilities capabilities,
                               boolean changesReader) {
        this.connection = connection;
        this.info = info;
        this.capabilities = capabilities;
        this.changesReader = changesReader;
    }

    /**
     * @param changesReader true for a job that changes the reader's firmware or config, which may
     *                      change its interfaces: the reader is asked afresh and the answer is
     *                      forgotten on close
     */
    public static CapabilitiesClient create(GattConnection connection, DeviceInfo info, boolean changesReader)
            throws InterruptedException, DeviceErrorSource {
        // Fails fast here: a null info would otherwise be rejected only later, at the
        // ConcurrentHashMap call, since that map refuses null keys.
        Objects.requireNonNull(connection);
        Objects.requireNonNull(info);
        // A job that changes the reader skips the cache and always queries the device; other jobs
        // query only on a cache miss.
        DeviceCapabilities capabilities = changesReader ? null : ANSWERS.get(info);
        if (capabilities == null) {
            capabilities = query(connection);
            // A changing job's answer is never cached. Two clients created at the same time for
            // the same info may both query, and the later put wins.
            if (!changesReader) {
                ANSWERS.put(info, capabilities);
            }
        }
        return new CapabilitiesClient(connection, info, capabilities, changesReader);
    }

    private static DeviceCapabilities query(GattConnection connection) throws InterruptedException, DeviceErrorSource {
        // Starts at the v1 id, so a discovery failure or timeout is reported against interface 4.
        int id = ID_V1;
        try {
            // Every wait in this method is bounded to 25 seconds, and a timeout becomes
            // DeviceErrorSource code 2 below.
            DiscoverResponse discovered = connection.discoverServices().get(25, TimeUnit.SECONDS);
            if (discovered.getStatus() != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Discover attributes status: " + discovered.getStatus());
            }
            byte[] reply;
            int statusIndex;
            BluetoothGattService service = discovered.getService(FwUpdateService.SERVICE.getUuid());
            // The v2 service is used whenever it is present; the v1 service is tried only without
            // it.
            if (service != null) {
                id = ID_V2;
                // Code 1 of the v2 service carries both the request and the reply, so it must be
                // readable, writable without response and notifying.
                BluetoothGattCharacteristic characteristic = find(service, (short) 1,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                // Enabled before the request is written, so the reply notification that transceive
                // waits for is sent to the app.
                enableNotifications(connection, discovered, characteristic);
                byte[] request = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN)
                        .putShort((short) ID_V2).put((byte) 0).array();
                // The v2 reply echoes the id in bytes 0 and 1; transceive checks those bytes, and
                // statusIndex 2 skips them.
                reply = transceive(connection, characteristic, characteristic, request, true);
                statusIndex = 2;
            } else {
                service = discovered.getService(AUTH_V1_SERVICE_UUID);
                if (service == null) {
                    throw new NotFoundException("Remote device has no identification service.");
                }
                // cmd accepts either write type, while rsp must be readable and notifying, because
                // its value is read after the notification.
                BluetoothGattCharacteristic cmd = find(service, (short) 1,
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
                BluetoothGattCharacteristic rsp = find(service, (short) 2,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                enableNotifications(connection, discovered, rsp);
                byte[] request = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN)
                        .put((byte) 0).putShort((short) ID_V1).array();
                // v1 replies carry no id prefix, so idPrefix is false and the status is byte 0.
                reply = transceive(connection, cmd, rsp, request, false);
                statusIndex = 0;
            }
            // A reply with no status byte is rejected here rather than failing with an index
            // error.
            if (reply.length <= statusIndex) {
                throw new StatusException("Identification reply too short: " + reply.length);
            }
            // The byte is sign-extended when passed as an int, so a status of 0x80 is reported as
            // -128.
            if (reply[statusIndex] != 0) {
                throw new DeviceErrorSource("Identification rsp status: " + reply[statusIndex], 1, id,
                        reply[statusIndex]);
            }
            // The id list starts right after the status: for the v2 reply 0D 00 00 01 00 0A 00,
            // the wrap covers 01 00 0A 00 and yields ids 1 and 10.
            ByteBuffer ids = ByteBuffer.wrap(reply, statusIndex + 1, reply.length - statusIndex - 1)
                    .order(ByteOrder.LITTLE_ENDIAN);
            List<Integer> list = new ArrayList<>();
            // An odd trailing byte is ignored, and the & 0xFFFF mask keeps large ids positive, so
            // FF FF reads as 65535.
            while (ids.remaining() >= 2) {
                list.add(ids.getShort() & 0xFFFF);
            }
            return new DeviceCapabilities(list);
        } catch (ExecutionException e) {
            throw new DeviceErrorSource(e, 2, id, 1);
        } catch (TimeoutException e) {
            throw new DeviceErrorSource(e, 2, id, 2);
        }
    }

    private static BluetoothGattCharacteristic find(BluetoothGattService service, short code, int properties)
            throws NotFoundException, CharacteristicPropertyException {
        // Characteristic UUIDs are derived from the service UUID and a short code, so each service
        // finds its own code 1 or 2.
        UUID uuid = GattUtils.deriveUuid(service.getUuid(), code);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        if (characteristic == null) {
            throw new NotFoundException("There is no identification characteristic " + uuid);
        }
        // A mismatch reported by GattUtils.hasProperties aborts the query, with both property
        // masks in the message.
        if (!GattUtils.hasProperties(characteristic.getProperties(), properties)) {
            throw new CharacteristicPropertyException("Identification characteristic has no required properties."
                    + " Required: " + properties + ", found: " + characteristic.getProperties());
        }
        return characteristic;
    }

    private static void enableNotifications(GattConnection connection, DiscoverResponse discovered,
                                            BluetoothGattCharacteristic characteristic)
            throws InterruptedException, ExecutionException, TimeoutException, StatusException {
        // Skips the descriptor write when discovery already reports notifications enabled for this
        // characteristic.
        if (discovered.isNotificationEnabled(characteristic)) {
            return;
        }
        // Writes the standard enable value under the same 25-second bound; a status other than
        // success stops the query.
        int status = connection.setNotification(characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                .get(25, TimeUnit.SECONDS).getStatus();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            throw new StatusException("Set characteristic notification status: " + status);
        }
    }

    /**
     * Writes request to cmd, waits for the notification on rsp (with a v2 id prefix, only the one
     * carrying interface 13) and returns rsp's value read after it.
     */
    private static byte[] transceive(GattConnection connection, BluetoothGattCharacteristic cmd,
                                     BluetoothGattCharacteristic rsp, byte[] request, boolean idPrefix)
            throws InterruptedException, ExecutionException, TimeoutException, StatusException {
        WriteCharacteristicAwaitNotificationCommand command = new WriteCharacteristicAwaitNotificationCommand(cmd, request,
                new WriteCharacteristicAwaitNotificationCommand.NotificationHandler() {
                    @Override
                    public NotificationAction classify(BluetoothGattCharacteristic characteristic) {
                        // Notifications from other characteristics are skipped, so unrelated
                        // traffic does not end the wait.
                        if (!rsp.getUuid().equals(characteristic.getUuid())) {
                            return NotificationAction.SKIP;
                        }
                        byte[] value = characteristic.getValue();
                        // The first two bytes are read as a little-endian id: 0D 00 gives 13 and
                        // passes, while a shorter value or another id is skipped. The v1 path
                        // never checks this prefix.
                        if (idPrefix && (value == null || value.length < 2
                                || ((value[0] & 0xFF) | (value[1] & 0xFF) << 8) != ID_V2)) {
                            return NotificationAction.SKIP;
                        }
                        return NotificationAction.READ;
                    }

                    @Override
                    public int getMtu() {
                        // The MTU is read from the connection on each call, so it reflects the
                        // current value.
                        return connection.getMtu();
                    }
                });
        // The write, the notification and the read must all finish within 25 seconds.
        CharacteristicResult result = connection.enqueue(command).get(25, TimeUnit.SECONDS);
        if (result.getStatus() != BluetoothGatt.GATT_SUCCESS) {
            throw new StatusException("Identification status: " + result.getStatus());
        }
        return result.getCharacteristic().getValue();
    }

    public GattConnection getConnection() {
        return connection;
    }

    public DeviceCapabilities getCapabilities() {
        return capabilities;
    }

    /**
     * True when the reader reports every one of ids, e.g. {@code supports(8, 9)}: config and
     * indication files.
     */
    public boolean supports(int... ids) throws DeviceErrorSource {
        // Stops at the first missing id and returns true for an empty list, since then no id
        // fails.
        for (int id : ids) {
            if (!capabilities.supports(id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the reader reports at least one of ids. The callers list all the versions of one
     * interface, any of which serves: {@code supportsAny(1, 10)} auth, {@code supportsAny(6, 11, 15)}
     * a file manager that can list files, {@code supportsAny(3, 12)} firmware update.
     */
    public boolean supportsAny(int... ids) throws DeviceErrorSource {
        // Stops at the first id found and returns false for an empty list.
        for (int id : ids) {
            if (capabilities.supports(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() {
        // Removing the entry makes the next non-changing create query the reader again, which
        // picks up interfaces the job may have changed.
        if (changesReader) {
            ANSWERS.remove(info);
        }
    }
}
