/*
 * Overrides only readEntries, so request framing, status checks and the index step all come from
 * CopyVer2Operation.
 */
package copy;

import java.nio.ByteBuffer;
import java.util.Collection;

import app.firmware.FirmwareInfo;
import ble.GattConnection;

/**
 * File list of file manager v4 (interface 15): the frames of CopyVer2Operation, but a reply holds
 * as many entries as fit, {@code [id LE16, 00, Enc(count u8, count x entry)]}. The next request
 * asks from index + count; a count of 0, like status 0x04, ends the list.
 */
public final class CopyVer3Operation extends CopyVer2Operation {

    public CopyVer3Operation(GattConnection connection, int id) {
        super(connection, id);
    }

    @Override
    int readEntries(ByteBuffer reply, Collection<FirmwareInfo> out) {
        // The count byte is read as unsigned, allowing up to 255 entries per reply. For example,
        // 03 followed by 69 bytes adds three files and moves the index on by 3.
        int count = reply.get() & 0xFF;
        for (int i = 0; i < count; i++) {
            out.add(readEntry(reply));
        }
        return count;
    }
}
