/*
 * Implements list for the shared v2 characteristic, which serves as both command and response, so
 * transceive filters notifications by the id prefix. Each round trip encrypts only the index,
 * checks the status byte in clear text and decrypts the rest. readEntries then says how many
 * entries that rest held, and that count advances the index, which lets subclasses read entries in
 * batches.
 */
package copy;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import app.firmware.FirmwareInfo;
import auth.FirmwareData;
import ble.GattConnection;
import errors.DeviceErrorSource;
import protocol.FwUpdateService;

/**
 * File list on the shared v2 characteristic (interface 11). The request is
 * {@code [id LE16, 04, Enc(index LE16)]}; the reply, read after its notification, is
 * {@code [id LE16, 00, Enc(entry)]}, or {@code [id LE16, 04]} when no file has the index (0x04 is
 * "absent", as for delete).
 */
public class CopyVer2Operation extends CopyOperation {

    public CopyVer2Operation(GattConnection connection, int id) {
        super(connection, id);
    }

    @Override
    final void list(Collection<FirmwareInfo> out, FirmwareData data)
            throws InterruptedException, ExecutionException, TimeoutException, DeviceErrorSource {
        // A single characteristic must allow read, write without response and notify, because
        // requests and replies share it.
        BluetoothGattCharacteristic characteristic = find(discover(), FwUpdateService.SERVICE.getUuid(), (short) 1,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY);

        // The index advances by the count readEntries returns, not by one, so an override can read
        // several entries per reply.
        for (int index = 0; ; ) {
            byte[] payload = data.encrypt(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) index).array());
            byte[] request = ByteBuffer.allocate(3 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) getId()).put((byte) 4).put(payload).array();
            byte[] reply = transceive(characteristic, characteristic, request, true);
            // The status is at byte 2, in clear text after the two id bytes; only the bytes from
            // index 3 onward are decrypted.
            byte status = reply[2];
            if (status == 0x04) {
                return;
            }
            if (status != 0) {
                throw new DeviceErrorSource("List files rsp status: " + status, 1, getId(), status);
            }
            int count = readEntries(ByteBuffer.wrap(data.decrypt(Arrays.copyOfRange(reply, 3, reply.length)))
                    .order(ByteOrder.LITTLE_ENDIAN), out);
            // A reply with status 0 but no entries also ends the list, so the loop cannot request
            // the same index forever.
            if (count == 0) {
                return;
            }
            // For example, starting at 0 with replies of 5 and then 3 entries, the next requests
            // use index 5 and then 8.
            index += count;
        }
    }

    /**
     * Adds the entries of one decrypted reply to out and returns their number.
     */
    int readEntries(ByteBuffer reply, Collection<FirmwareInfo> out) {
        out.add(readEntry(reply));
        return 1;
    }
}
