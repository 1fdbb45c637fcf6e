/*
 * Implements list for the v1 service. It finds a writable command characteristic and a readable,
 * notifying response characteristic, selects the interface once, then requests entries one index
 * at a time until the reader reports the index absent. Every request and reply passes through
 * data's cipher. transceive is called without id filtering because these replies carry no id.
 */
package copy;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import app.firmware.FirmwareInfo;
import auth.FirmwareData;
import ble.GattConnection;
import errors.DeviceErrorSource;
import results.DiscoverResponse;

/**
 * File list on the v1 file manager service (interface 6). Each frame is encrypted with the session
 * cipher; a command goes to cmd and the reply is read from rsp after its notification:
 * <ol>
 *     <li>select interface: {@code Enc[00, id LE16]}, reply {@code Enc[status]};</li>
 *     <li>per index: {@code Enc[04, index LE16]}, reply {@code Enc[00, entry]}, or {@code Enc[0A]}
 *     when no file has the index (0x0A is "absent", as for delete).</li>
 * </ol>
 */
public final class CopyVer1Operation extends CopyOperation {
    private static final UUID SERVICE_UUID = UUID.fromString("81d70000-f18e-31aa-0140-1de0944be646");

    public CopyVer1Operation(GattConnection connection, int id) {
        super(connection, id);
    }

    @Override
    void list(Collection<FirmwareInfo> out, FirmwareData data)
            throws InterruptedException, ExecutionException, TimeoutException, DeviceErrorSource {
        DiscoverResponse discovered = discover();
        BluetoothGattCharacteristic cmd = find(discovered, SERVICE_UUID, (short) 1,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        BluetoothGattCharacteristic rsp = find(discovered, SERVICE_UUID, (short) 2,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);

        // Builds 00 followed by the id as 16 little-endian bits; for example, id 6 gives 00 06 00.
        byte[] select = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0).putShort((short) getId()).array();
        // Only the first decrypted byte is examined, and any nonzero value aborts before any index
        // is requested.
        byte status = data.decrypt(transceive(cmd, rsp, data.encrypt(select), false))[0];
        if (status != 0) {
            throw new DeviceErrorSource("Select interface rsp status: " + status, 1, getId(), status);
        }

        // One round trip per file: for three files the loop sends indexes 0, 1, 2 and 3, and the
        // reply to index 3 ends it.
        for (short index = 0; ; index++) {
            byte[] request = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 4).putShort(index).array();
            ByteBuffer reply = ByteBuffer.wrap(data.decrypt(transceive(cmd, rsp, data.encrypt(request), false)))
                    .order(ByteOrder.LITTLE_ENDIAN);
            // Reading the status byte advances the buffer, leaving it at the start of the entry
            // for readEntry.
            status = reply.get();
            if (status == 0x0A) {
                return;
            }
            if (status != 0) {
                throw new DeviceErrorSource("List files rsp status: " + status, 1, getId(), status);
            }
            out.add(readEntry(reply));
        }
    }
}
