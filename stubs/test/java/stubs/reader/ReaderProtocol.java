/*
 * Stand-in reader (a device, not rebuilt): the reader's side of every protocol the app speaks,
 * written from the app's components (app/ble/auth, copy, app/device/rm, ble/mv, ble/stream, dfu,
 * firmware, app/ble/capabilities). See StandInReader.
 */
package stubs.reader;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import protocol.FwUpdateService;

/**
 * Answers the frames the app writes. All multi-byte fields are little-endian.
 * <ul>
 *     <li>v1 services (auth, file manager, firmware update): the app writes cmd (…0001), the reader
 *     answers on rsp (…0002). Auth frames are plain, the others encrypted with the session.</li>
 *     <li>v2 service: one characteristic both ways; a frame is {@code [id u16, op, Enc(payload)]},
 *     a reply {@code [id u16, status, Enc(payload)]}.</li>
 * </ul>
 * The app defines status 0 ok; 8 (auth v1) and 3 (auth v2) wrong key; 0x0A (v1) and 4 (v2) no such
 * file; 12 (v1) and 6 (v2) busy or, for reads, end of file; 13 (v1) and 7 (v2) no space. The codes
 * it leaves open are the stand-in's: 1 interface or command not supported, 2 a frame that fails
 * decryption or its CRC, 5 an upload whose MD5 does not match.
 */
final class ReaderProtocol {

    static final UUID AUTH_V1 = UUID.fromString("5ac60000-c2a2-70ac-3747-fa350999439b");
    static final UUID FILES_V1 = UUID.fromString("81d70000-f18e-31aa-0140-1de0944be646");
    static final UUID FIRMWARE_V1 = UUID.fromString("c6ff0000-d45d-43d7-917d-f2073ec1353b");
    static final UUID V2 = FwUpdateService.SERVICE.getUuid();

    private static final int NOT_SUPPORTED = 1;
    private static final int BAD_FRAME = 2;
    private static final int BAD_FILE = 5;
    private static final int WRONG_KEY_V1 = 8;
    private static final int WRONG_KEY_V2 = 3;
    private static final int ABSENT_V1 = 0x0A;
    private static final int ABSENT_V2 = 4;
    private static final int END_V2 = 6;
    private static final int NO_SPACE_V1 = 13;
    private static final int NO_SPACE_V2 = 7;

    /**
     * Upload packets the app may send before the reader answers.
     */
    private static final int CREDITS = 4;

    private final StandInReader reader;
    private Upload upload;
    /**
     * The file open for reading (v2 read), or null.
     */
    private byte[] reading;

    ReaderProtocol(StandInReader reader) {
        this.reader = reader;
    }

    /**
     * Characteristic code of a service: the service UUID with code in bits 96-111 (the xxxx of
     * 5ac6xxxx-...).
     */
    static UUID characteristic(UUID service, int code) {
        return new UUID((service.getMostSignificantBits() & ~0xFFFF00000000L) | ((long) code << 32),
                service.getLeastSignificantBits());
    }

    void onWrite(ReaderLink link, UUID uuid, byte[] frame) {
        if (reader.muted() || frame.length == 0) {
            return;
        }
        if (uuid.equals(characteristic(AUTH_V1, 1))) {
            authV1(link, frame);
        } else if (uuid.equals(characteristic(V2, 1))) {
            v2(link, frame);
        } else if (uuid.equals(characteristic(FILES_V1, 1)) || uuid.equals(characteristic(FIRMWARE_V1, 1))) {
            UUID service = uuid.equals(characteristic(FILES_V1, 1)) ? FILES_V1 : FIRMWARE_V1;
            byte[] payload = reader.crypto().open(frame);
            if (payload == null || payload.length == 0) {
                replyV1(link, service, BAD_FRAME);
            } else if (service == FILES_V1) {
                filesV1(link, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN));
            } else {
                firmwareV1(link, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN));
            }
        }
    }

    // ---- v1 services

    private void authV1(ReaderLink link, byte[] frame) {
        UUID rsp = characteristic(AUTH_V1, 2);
        ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        switch (in.get()) {
            case 0: // select interface: 4 is the identification (capabilities), 1 auth
                int id = in.getShort() & 0xFFFF;
                link.notify(rsp, id == 4 ? capabilities() : bytes(id == 1 && reader.supports(1) ? 0 : NOT_SUPPORTED));
                break;
            case 1: // app code: the reader's challenge
                link.notify(rsp, concat(bytes(0), reader.crypto().challenge()));
                break;
            case 2: // the app's proof, the reader's answer
                byte[] answer = reader.crypto().answer(Arrays.copyOfRange(frame, 1, frame.length));
                link.notify(rsp, answer == null ? bytes(WRONG_KEY_V1) : concat(bytes(0), answer));
                break;
            default:
                link.notify(rsp, bytes(NOT_SUPPORTED));
        }
    }

    private void filesV1(ReaderLink link, ByteBuffer in) {
        switch (in.get()) {
            case 0: // select interface
                int id = in.getShort() & 0xFFFF;
                replyV1(link, FILES_V1, (id == 2 || id == 6) && reader.supports(id) ? 0 : NOT_SUPPORTED);
                break;
            case 4: { // list entry at index
                List<byte[]> entries = reader.files().entries();
                int index = in.getShort() & 0xFFFF;
                sendV1(link, FILES_V1, index < entries.size() ? concat(bytes(0), entries.get(index)) : bytes(ABSENT_V1));
                break;
            }
            case 6: // delete
                replyV1(link, FILES_V1, reader.files().remove(in.getShort(), in.get()) ? 0 : ABSENT_V1);
                break;
            case 1: // begin upload: major, md5, size, minor
            case 2: { // resume after a lost link, same fields
                boolean resume = in.get(0) == 2;
                int major = in.getShort() & 0xFFFF;
                byte[] md5 = new byte[16];
                in.get(md5);
                int size = in.getInt();
                int minor = in.get() & 0xFF;
                if (!reader.files().fits(major, minor, size)) {
                    replyV1(link, FILES_V1, NO_SPACE_V1);
                    return;
                }
                if (upload == null || upload.id != 0 || !upload.is(major, minor, size, md5)) {
                    if (resume) {
                        replyV1(link, FILES_V1, ABSENT_V1);
                        return;
                    }
                    upload = new Upload(0, major, minor, size, md5);
                }
                upload.packets = 0;
                // a resume is answered like the end of a batch; the app reads it as "continue"
                sendV1(link, FILES_V1, concat(resume ? bytes(0, 1) : bytes(0), windowV1(link)));
                break;
            }
            case 3: { // upload data: offset, bytes
                if (upload != null && upload.id == 0) {
                    int offset = in.getInt();
                    byte[] data = new byte[in.remaining()];
                    in.get(data);
                    afterPacket(link, upload.accept(offset, data));
                }
                break;
            }
            default:
                replyV1(link, FILES_V1, NOT_SUPPORTED);
        }
    }

    private void firmwareV1(ReaderLink link, ByteBuffer in) {
        if (reader.dropsLinkAtFirmwareReply()) {
            link.drop();
            return;
        }
        switch (in.get()) {
            case 0: // select interface
                replyV1(link, FIRMWARE_V1, (in.getShort() & 0xFFFF) == 3 && reader.supports(3) ? 0 : NOT_SUPPORTED);
                break;
            case 2: // check firmware: the reader holds the image of its running firmware
                replyV1(link, FIRMWARE_V1, reader.files().holds(reader.firmwareRevision()) ? 0 : ABSENT_V1);
                break;
            case 1: // apply the firmware file major, minor
                replyV1(link, FIRMWARE_V1, apply(in.getShort() & 0xFFFF, in.get() & 0xFF) ? 0 : ABSENT_V1);
                break;
            default:
                replyV1(link, FIRMWARE_V1, NOT_SUPPORTED);
        }
    }

    /**
     * Offset, credits and the largest write the link carries: the fields of an upload reply.
     */
    private byte[] windowV1(ReaderLink link) {
        return ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).putInt(upload.received).put((byte) CREDITS)
                .putShort((short) (Math.min(link.mtu() - 3, 512))).array();
    }

    private void replyV1(ReaderLink link, UUID service, int status) {
        sendV1(link, service, bytes(status));
    }

    private void sendV1(ReaderLink link, UUID service, byte[] payload) {
        ReaderCrypto crypto = reader.crypto();
        link.notify(characteristic(service, 2), crypto.hasSession() ? crypto.seal(payload) : payload);
    }

    // ---- v2 service

    private void v2(ReaderLink link, byte[] frame) {
        if (frame.length < 3) {
            return;
        }
        ByteBuffer head = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        int id = head.getShort() & 0xFFFF;
        int op = head.get();
        byte[] sealed = Arrays.copyOfRange(frame, 3, frame.length);
        if (id == 13 && op == 0) {
            send(link, id, capabilities());
        } else if (!reader.supports(id)) {
            reply(link, id, NOT_SUPPORTED);
        } else if (id == 10) {
            if (op == 1) {
                send(link, id, concat(bytes(0), reader.crypto().challenge()));
            } else {
                byte[] answer = reader.crypto().answer(sealed);
                send(link, id, answer == null ? bytes(WRONG_KEY_V2) : concat(bytes(0), answer));
            }
        } else if (id == 12 && op == 2) {
            // check firmware, a plain command
            reply(link, id, reader.files().holds(reader.firmwareRevision()) ? 0 : ABSENT_V2);
        } else if (id == 11 || id == 12 || id == 15) {
            byte[] payload = sealed.length == 0 ? new byte[0] : reader.crypto().open(sealed);
            if (payload == null) {
                reply(link, id, BAD_FRAME);
            } else {
                ByteBuffer in = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                if (id == 12) {
                    reply(link, id, op == 1 && apply(in.getShort() & 0xFFFF, in.get() & 0xFF) ? 0 : ABSENT_V2);
                } else {
                    filesV2(link, id, op, in);
                }
            }
        } else {
            reply(link, id, NOT_SUPPORTED);
        }
    }

    private void filesV2(ReaderLink link, int id, int op, ByteBuffer in) {
        FileStore files = reader.files();
        switch (op) {
            case 1: { // begin upload: major, minor, size, md5
                int major = in.getShort() & 0xFFFF;
                int minor = in.get() & 0xFF;
                int size = in.getInt();
                byte[] md5 = new byte[16];
                in.get(md5);
                if (!files.fits(major, minor, size)) {
                    reply(link, id, NO_SPACE_V2);
                    return;
                }
                upload = new Upload(id, major, minor, size, md5);
                send(link, id, bytes(0), ByteBuffer.allocate(5).put(upload.token).put((byte) CREDITS).array());
                break;
            }
            case 2: { // resume with the upload's token
                byte[] token = new byte[4];
                in.get(token);
                if (upload == null || upload.id != id || !Arrays.equals(upload.token, token)) {
                    reply(link, id, ABSENT_V2);
                    return;
                }
                upload.packets = 0;
                send(link, id, bytes(0), int32(upload.received));
                break;
            }
            case 3: // upload data: offset, bytes
                if (upload != null && upload.id == id) {
                    int offset = in.getInt();
                    byte[] data = new byte[in.remaining()];
                    in.get(data);
                    afterPacket(link, upload.accept(offset, data));
                }
                break;
            case 4: { // list from index: one entry (11), or as many as fit (15)
                List<byte[]> entries = files.entries();
                int index = in.getShort() & 0xFFFF;
                if (id == 11) {
                    if (index < entries.size()) {
                        send(link, id, bytes(0), entries.get(index));
                    } else {
                        reply(link, id, ABSENT_V2);
                    }
                    return;
                }
                int count = Math.max(0, Math.min(entries.size() - index, (sealedRoom(link) - 6) / 23));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(count);
                for (int i = 0; i < count; i++) {
                    out.writeBytes(entries.get(index + i));
                }
                send(link, id, bytes(0), out.toByteArray());
                break;
            }
            case 6: // delete major, minor
                reply(link, id, files.remove(in.getShort(), in.get()) ? 0 : ABSENT_V2);
                break;
            case 7: // move src major, minor to dst major, minor
                reply(link, id, !reader.refusesMoves() && files.move(in.getShort(), in.get(), in.getShort(), in.get())
                        ? 0 : ABSENT_V2);
                break;
            case 8: // open major, minor for reading; the answer is the largest chunk
                reading = files.get(in.getShort(), in.get());
                if (reading == null) {
                    reply(link, id, ABSENT_V2);
                } else {
                    send(link, id, bytes(0), int32(sealedRoom(link) - 5));
                }
                break;
            case 9: { // read offset, length
                int offset = in.getInt();
                int length = in.getInt();
                if (reading == null) {
                    reply(link, id, NOT_SUPPORTED);
                } else if (offset >= reading.length) {
                    reply(link, id, END_V2);
                } else {
                    int end = offset + Math.min(length, Math.min(reading.length - offset, sealedRoom(link) - 5));
                    send(link, id, bytes(0), Arrays.copyOfRange(reading, offset, end));
                }
                break;
            }
            case 10: // close the read
                reading = null;
                reply(link, id, 0);
                break;
            default:
                reply(link, id, NOT_SUPPORTED);
        }
    }

    /**
     * The largest encrypted payload a v2 reply carries on this link: whole blocks after the
     * 3-byte ATT and 3-byte frame headers. The plain text (with its 4-byte CRC) must stay at
     * least one byte shorter, for the padding.
     */
    private static int sealedRoom(ReaderLink link) {
        return (Math.min(link.mtu() - 3, 512) - 3) / 16 * 16;
    }

    private void reply(ReaderLink link, int id, int status) {
        send(link, id, bytes(status));
    }

    /**
     * Sends {@code [id, head..., Enc(payload)]}.
     */
    private void send(ReaderLink link, int id, byte[] head, byte[] payload) {
        send(link, id, concat(head, reader.crypto().seal(payload)));
    }

    private void send(ReaderLink link, int id, byte[] body) {
        link.notify(characteristic(V2, 1), concat(new byte[]{(byte) id, (byte) (id >> 8)}, body));
    }

    // ---- shared

    /**
     * After an upload packet: the reply at the end of a batch, the result when the file is
     * complete, or a lost link where the reader was told to drop it.
     */
    private void afterPacket(ReaderLink link, boolean complete) {
        Upload current = upload;
        boolean v1 = current.id == 0;
        if (complete) {
            upload = null;
            boolean intact = Arrays.equals(FileStore.md5(current.data), current.md5);
            if (intact) {
                reader.files().put(current.major, current.minor, current.data);
            }
            if (v1) {
                sendV1(link, FILES_V1, intact ? bytes(0, 0) : bytes(BAD_FILE));
            } else if (intact) {
                send(link, current.id, bytes(0), bytes(0));
            } else {
                reply(link, current.id, BAD_FILE);
            }
        } else if (current.packets == CREDITS) {
            current.packets = 0;
            if (reader.dropsLinkAt(current.received)) {
                link.drop();
            } else if (v1) {
                sendV1(link, FILES_V1, concat(bytes(0, 1), windowV1(link)));
            } else {
                send(link, current.id, bytes(0), concat(bytes(1), int32(current.received)));
            }
        }
    }

    private boolean apply(int major, int minor) {
        if (reader.files().get(major, minor) == null) {
            return false;
        }
        reader.firmwareRevision(major);
        return true;
    }

    /**
     * Status 0, then the reported interface ids, u16 each.
     */
    private byte[] capabilities() {
        int[] ids = reader.capabilities();
        ByteBuffer out = ByteBuffer.allocate(1 + 2 * ids.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0);
        for (int id : ids) {
            out.putShort((short) id);
        }
        return out.array();
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static byte[] int32(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * A file being received: its bytes fill up in order from the offsets of the packets.
     */
    private static final class Upload {
        final int id;
        final int major;
        final int minor;
        final byte[] md5;
        final byte[] data;
        final byte[] token = Arrays.copyOf(ReaderCrypto.random(), 4);
        int received;
        int packets;

        Upload(int id, int major, int minor, int size, byte[] md5) {
            this.id = id;
            this.major = major;
            this.minor = minor;
            this.md5 = md5;
            data = new byte[size];
        }

        boolean is(int major, int minor, int size, byte[] md5) {
            return this.major == major && this.minor == minor && data.length == size && Arrays.equals(this.md5, md5);
        }

        /**
         * Takes a packet that continues the file (or repeats part of it) and returns whether the
         * file is complete. A packet past a gap is lost.
         */
        boolean accept(int offset, byte[] bytes) {
            packets++;
            if (offset >= 0 && offset <= received && offset + bytes.length <= data.length) {
                System.arraycopy(bytes, 0, data, offset, bytes.length);
                received = Math.max(received, offset + bytes.length);
            }
            return received == data.length;
        }
    }
}
