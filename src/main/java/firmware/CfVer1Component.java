/*
 * Runs a two-step firmware check through a command characteristic and a response characteristic
 * under one fixed service. checkFirmware stores the cipher, discovers and validates both
 * characteristics, enables rsp notifications, then writes an encrypted select command and an
 * encrypted check command. After each write it blocks on rspExchanger until
 * onCharacteristicChanged, on the GATT callback thread, hands over the notified rsp
 * characteristic. The checking thread then reads rsp, decrypts the value and treats a non-zero
 * first byte as a device error. The cipher and characteristic fields are state shared by these
 * steps, so the send methods only work after checkFirmware has set them.
 */
package firmware;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ble.GattConnection;

import gatt.GattUtils;

import results.CharacteristicResult;
import results.DescriptorResponse;
import results.DiscoverResponse;

import logging.Logger;

import errors.CharacteristicPropertyException;
import errors.DeviceErrorSource;
import errors.NotFoundException;
import errors.StatusException;

import component.CharacteristicDispatcher;

import auth.FirmwareData;

/**
 * Checks firmware on devices by BLE ({@link GattConnection}), encrypted by {@link FirmwareData}.
 * This component supports 1st version of firmware update service. Use {@link CfVer2Component}
 * for checking firmware on 2nd version of service.
 * @see GattConnection
 * @see FirmwareData
 */
public final class CfVer1Component extends CfComponent {
    /**
     * The cmd and rsp UUIDs below are derived from this base UUID with the offsets 1 and 2.
     */
    private static final UUID serviceUuid = UUID.fromString("c6ff0000-d45d-43d7-917d-f2073ec1353b");
    private static final UUID cmdUuid = GattUtils.deriveUuid(serviceUuid, (short) 1);
    private static final UUID rspUuid = GattUtils.deriveUuid(serviceUuid, (short) 2);

    /**
     * Hands the rsp characteristic from the notification callback to the thread running
     * checkFirmware. Each side waits at most 5000 ms.
     */
    private final Exchanger<BluetoothGattCharacteristic> rspExchanger = new Exchanger<>();

    /**
     * Set on each checkFirmware call and read by both send methods, which must not run before it.
     */
    private FirmwareData cipher;
    /**
     * Filled by discoverCharacteristics; commands are written to cmd and notifications are enabled
     * on rsp.
     */
    private BluetoothGattCharacteristic cmdCharacteristic;
    private BluetoothGattCharacteristic rspCharacteristic;

    public CfVer1Component(GattConnection connection, int id) {
        super(connection, id);
    }

    /**
     * Waits for service discovery with no time limit, then fills cmd and rsp and checks their
     * properties; a failed discovery future surfaces as ExecutionException, which checkFirmware
     * turns into DeviceErrorSource(e, 2, id, 1).
     */
    private void discoverCharacteristics() throws InterruptedException, ExecutionException, NotFoundException, CharacteristicPropertyException {
        Future<DiscoverResponse> future = getConnection().discoverServices();
        DiscoverResponse response = future.get();
        BluetoothGattService service = response.getService(serviceUuid);
        if (service == null) {
            throw new NotFoundException("There is no such fw update service.");
        }
        cmdCharacteristic = service.getCharacteristic(cmdUuid);
        if (cmdCharacteristic == null) {
            throw new NotFoundException("There is no such fw update cmd characteristic.");
        }
        rspCharacteristic = service.getCharacteristic(rspUuid);
        if (cmdCharacteristic == null || rspCharacteristic == null) {
            throw new NotFoundException("There is no such fw update rsp characteristic.");
        }
        // cmd's required mask ORs the two write properties, and rsp's below ORs read and notify;
        // GattUtils.hasProperties decides the match, and a miss throws with both masks printed as
        // integers.
        int cmdProperties = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_WRITE;
        if (!GattUtils.hasProperties(cmdCharacteristic.getProperties(), cmdProperties)) {
            throw new CharacteristicPropertyException("Update fw cmd characteristic has no required properties." +
                    " Required: " + cmdProperties + ", found: " + cmdCharacteristic.getProperties());
        }
        int rspProperties = BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        if (!GattUtils.hasProperties(rspCharacteristic.getProperties(), rspProperties)) {
            throw new CharacteristicPropertyException("Update fw rsp characteristic has no required properties." +
                    " Required: " + rspProperties + ", found: " + rspCharacteristic.getProperties());
        }
    }

    /**
     * A one-byte command, encoded through the cipher before writing.
     */
    private Future<CharacteristicResult> sendCheckCommand() throws DeviceErrorSource {
        // Sent only after select succeeded; the encrypted bytes go to cmd and the device's answer
        // arrives as a rsp notification.
        byte[] data = {2};
        byte[] encoded = cipher.encrypt(data);
        return getConnection().writeCharacteristic(cmdCharacteristic, encoded);
    }

    /**
     * Three bytes before encryption: 0x00, then the id as a little-endian short, so id 0x0102
     * gives 00 02 01; ids above 0xFFFF keep only their low 16 bits.
     */
    private Future<CharacteristicResult> sendSelectCommand() throws DeviceErrorSource {
        byte[] data = ByteBuffer.allocate(3)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0)
                .putShort((short) getId())
                .array();
        byte[] encoded = cipher.encrypt(data);
        return getConnection().writeCharacteristic(cmdCharacteristic, encoded);
    }

    /**
     * Every change is dispatched first, and only rsp notifications reach the exchanger. If no
     * check is waiting within 5 s, the notification is dropped and a warning is logged.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Other characteristics still reach the shared dispatcher; only rsp notifications make
        // this callback thread block on the exchange below.
        CharacteristicDispatcher.onCharacteristicChanged(this, characteristic);
        if (characteristic.getUuid().equals(rspUuid)) {
            try {
                // The callback offers the characteristic while the waiting checkFirmware offers
                // null, so each side receives the other's value.
                rspExchanger.exchange(characteristic, 5000L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                String message = "Exchanging timeout reached." +
                        " Looks like another thread is interrupted." +
                        " Exchange aborted.";
                Logger.warn("CFVer1Component", message, e);
            } catch (InterruptedException e) {
                Thread thread = Thread.currentThread();
                String message = "Thread ID: " + thread.getId() + ", name: " +
                        thread.getName() + " interrupted.";
                Logger.error("CFVer1Component", message, e);
                // Restores the interrupt flag cleared by the caught exception so the callback
                // thread's caller can still see it.
                thread.interrupt();
            }
        }
    }

    @Override
    public int checkFirmware(FirmwareData cipher) throws InterruptedException, DeviceErrorSource {

        // A null cipher fails here with NullPointerException before any GATT traffic.
        this.cipher = Objects.requireNonNull(cipher);
        BluetoothGattCharacteristic response;
        try {
            discoverCharacteristics();
            Future<DescriptorResponse> future = getConnection().setNotification(
                    rspCharacteristic,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Notifications must be on before the first write, or the reply to select would never
            // reach onCharacteristicChanged; the wait is capped at 60 s and a timeout becomes
            // DeviceErrorSource(2, id, 2).
            int errorStatus = future.get(60000L, TimeUnit.MILLISECONDS).getStatus();
            if (errorStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Set characteristic notification status: " + errorStatus);
            }
            // Select must succeed on both the write status and the device's reply before check is
            // sent.
            Future<CharacteristicResult> future2 = sendSelectCommand();
            errorStatus = future2.get().getStatus();
            if (errorStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Write cmd characteristic status: " + errorStatus);
            }
            // If the notification arrives before this call, the callback side still waits up to 5
            // s, so the reply is not lost; with no reply in 5 s the TimeoutException becomes
            // DeviceErrorSource(2, id, 2).
            response = rspExchanger.exchange(null, 5000L, TimeUnit.MILLISECONDS);
            // The notified characteristic is read again instead of using its value directly, and
            // the read status is checked before decrypting.
            Future<CharacteristicResult> future3R = getConnection().readCharacteristic(response);
            CharacteristicResult readResult = future3R.get();
            if (readResult.getStatus() != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Read rsp characteristic status: " + readResult.getStatus());
            }
            BluetoothGattCharacteristic fwResponse = readResult.getCharacteristic();
            byte[] receivedData = cipher.decrypt(fwResponse.getValue());
            // The first decrypted byte is the select result; & 0xff reports it unsigned, so byte
            // 0xFF becomes 255.
            byte errorCode = receivedData[0];
            if (errorCode != 0) {
                throw new DeviceErrorSource(1, getId(), errorCode & 0xff);
            }
            Future<CharacteristicResult> future4 = sendCheckCommand();
            errorStatus = future4.get().getStatus();
            if (errorStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Write cmd characteristic status: " + errorStatus);
            }
            // Same hand-off as for select; the reply to check also arrives on rsp.
            response = rspExchanger.exchange(null, 5000L, TimeUnit.MILLISECONDS);
            Future<CharacteristicResult> future5R = getConnection().readCharacteristic(response);
            readResult = future5R.get();
            if (readResult.getStatus() != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Read rsp characteristic status: " + readResult.getStatus());
            }
            fwResponse = readResult.getCharacteristic();
            receivedData = cipher.decrypt(fwResponse.getValue());
            errorCode = receivedData[0];
            if (errorCode != 0) {
                String message = "Check firmware rsp status: " + errorCode;
                // A non-zero first byte after check is reported with a message naming the code.
                throw new DeviceErrorSource(message, 1, getId(), errorCode);
            }
        } catch (ExecutionException e) {
            // A failed future from discovery, a write or a read becomes DeviceErrorSource(e, 2,
            // id, 1), keeping the cause.
            throw new DeviceErrorSource(e, 2, getId(), 1);
        } catch (TimeoutException e) {
            // Reached by the 60 s notification wait or either 5 s exchange.
            throw new DeviceErrorSource(2, getId(), 2);
        }
        // 0 means both select and check returned a zero status byte.
        return 0;
    }

}
