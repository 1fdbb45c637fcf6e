/*
 * Checks firmware through one command characteristic that both takes the command and notifies the
 * reply. checkFirmware discovers the service within 60 s, validates cmd, and enables its
 * notifications when discovery reports them off. It then authenticates the cipher if needed and
 * writes an unencrypted three-byte command. onCharacteristicChanged keeps only cmd notifications
 * whose first two bytes, read as a little-endian id, equal this component's id, and passes the raw
 * bytes through responseExchanger. checkFirmware then reads the status byte at index 2.
 */
package firmware;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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

import protocol.FwUpdateService;

import component.CharacteristicDispatcher;

import auth.FirmwareData;

/**
 * Checks firmware on devices by BLE ({@link GattConnection}), authenticated by {@link FirmwareData}.
 * This component supports 2nd version of firmware update service. Use {@link CfVer1Component}
 * for checking firmware on 1st version of service.
 * @see GattConnection
 * @see FirmwareData
 */
public final class CfVer2Component extends CfComponent {
    /**
     * cmd is derived from this service UUID with offset 1, and replies come back on cmd itself.
     */
    private static final UUID serviceUuid = FwUpdateService.SERVICE.getUuid();
    private static final UUID cmdUuid = GattUtils.deriveUuid(serviceUuid, (short) 1);

    /**
     * Carries raw notification bytes from the callback thread to checkFirmware.
     */
    private final Exchanger<byte[]> responseExchanger = new Exchanger<>();

    /**
     * Filled by discoverCharacteristics before each check; it is both the write target and the
     * notification source.
     */
    private BluetoothGattCharacteristic cmdCharacteristic;

    public CfVer2Component(GattConnection connection, int id) {
        super(connection, id);
    }

    /**
     * The cipher is authenticated once, if needed, before the command is written. The command is not
     * encoded: the id as a little-endian short, then 0x02. Id 0x0102 gives 02 01 02.
     */
    private Future<CharacteristicResult> sendCheckCommand(FirmwareData cipher) throws DeviceErrorSource {
        if (!cipher.isReady()) {
            cipher.authenticate();
        }
        byte[] data = ByteBuffer.allocate(3)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) getId())
                .put((byte) 0x02)
                .array();
        return getConnection().writeCharacteristic(cmdCharacteristic, data);
    }

    /**
     * Discovery is bounded at 60 s and must report GATT_SUCCESS before the service is looked up; a
     * timeout reaches checkFirmware's catch as DeviceErrorSource(2, id, 2).
     */
    private void discoverCharacteristics() throws InterruptedException, ExecutionException,
            TimeoutException, StatusException, NotFoundException, CharacteristicPropertyException {
        Future<DiscoverResponse> discoverResponseFuture = getConnection().discoverServices();
        DiscoverResponse discoverResponse = discoverResponseFuture.get(60000L, TimeUnit.MILLISECONDS);
        if (discoverResponse.getStatus() != BluetoothGatt.GATT_SUCCESS) {
            throw new StatusException("Discover attributes status: " + discoverResponse.getStatus());
        }
        BluetoothGattService service = discoverResponse.getService(serviceUuid);
        if (service == null) {
            throw new NotFoundException("There is no such fw update service.");
        }
        cmdCharacteristic = service.getCharacteristic(cmdUuid);
        if (cmdCharacteristic == null) {
            throw new NotFoundException("There is no such fw update cmd characteristic.");
        }
        // cmd must carry read, write-without-response and notify, because it takes the command and
        // also notifies the reply; GattUtils.hasProperties decides the match.
        int cmdProperties = BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        if (!GattUtils.hasProperties(cmdCharacteristic.getProperties(), cmdProperties)) {
            throw new CharacteristicPropertyException("Update fw rsp characteristic has no required properties." +
                    " Required: " + cmdProperties + ", found: " + cmdCharacteristic.getProperties());
        }
        // Skips the descriptor write when discovery already reports notifications on; otherwise
        // the enable is bounded at 60 s.
        if (!discoverResponse.isNotificationEnabled(cmdCharacteristic)) {
            Future<DescriptorResponse> future = getConnection().setNotification(
                    cmdCharacteristic,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            int errorStatus = future.get(60000L, TimeUnit.MILLISECONDS).getStatus();
            if (errorStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Set characteristic notification status: " + errorStatus);
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Every change is dispatched first; only cmd notifications continue past the check below.
        CharacteristicDispatcher.onCharacteristicChanged(this, characteristic);
        if (!cmdUuid.equals(characteristic.getUuid())) {
            return;
        }
        byte[] responseBytes = characteristic.getValue();
        // A notification shorter than two bytes makes getShort throw BufferUnderflowException on
        // the callback thread.
        ByteBuffer responseBuffer = ByteBuffer.wrap(responseBytes)
                .order(ByteOrder.LITTLE_ENDIAN);
        // & 0xffff reads the id unsigned: bytes 02 01 give 0x0102, that is 258, matching the
        // command sent for that id.
        int id = responseBuffer.getShort() & 0xffff;
        // Replies for other ids are dropped without touching the exchanger, so only this
        // component's answer can release checkFirmware.
        if (getId() != id) {
            return;
        }
        try {
            // If checkFirmware is not waiting within 5 s, the response is dropped and a warning is
            // logged.
            responseExchanger.exchange(responseBytes, 5000L, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            String message = "Exchanging timeout reached." +
                    " Looks like another thread is interrupted." +
                    " Exchange aborted.";
            Logger.warn("CFVer2Component", message, e);
        } catch (InterruptedException e) {
            Thread thread = Thread.currentThread();
            String message = "Thread ID: " + thread.getId() + ", name: " +
                    thread.getName() + " interrupted.";
            Logger.error("CFVer2Component", message, e);
        }
    }

    @Override
    public int checkFirmware(FirmwareData cipher) throws InterruptedException, DeviceErrorSource {
        try {
            discoverCharacteristics();
            // The write status only confirms delivery; the device's verdict arrives later as a
            // notification.
            Future<CharacteristicResult> future = sendCheckCommand(cipher);
            int errorStatus = future.get().getStatus();
            if (errorStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Write cmd characteristic status: " + errorStatus);
            }
            // Offers null and receives the raw notification bytes; if no matching reply comes
            // within 5 s, the TimeoutException becomes DeviceErrorSource(2, id, 2).
            byte[] receivedData = responseExchanger.exchange(null, 5000L, TimeUnit.MILLISECONDS);
            // Index 2 follows the echoed two-byte id: reply 02 01 00 for id 258 passes and returns
            // 0.
            byte errorCode = receivedData[2];
            if (errorCode != 0) {
                String message = "Check firmware rsp status: " + errorCode;
                throw new DeviceErrorSource(message, 1, getId(), errorCode);
            }
        } catch (ExecutionException e) {
            // A failed future from discovery, notification setup or the write becomes
            // DeviceErrorSource(e, 2, id, 1), keeping the cause.
            throw new DeviceErrorSource(e, 2, getId(), 1);
        } catch (TimeoutException e) {
            throw new DeviceErrorSource(2, getId(), 2);
        }
        return 0;
    }

}
