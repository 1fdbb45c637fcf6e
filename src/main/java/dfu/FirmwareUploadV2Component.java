/*
 * Uploads a firmware image to a BLE device over one characteristic that is written without
 * response and answers by notification. upload finds and prepares the characteristic, writes an
 * encrypted start request with version, size and MD5, and reads the first reply for a status, a
 * token and a batch size. sendChunks then writes batches of encrypted packets, each tagged with
 * its offset, and every later reply names the offset to continue from, until a reply without the
 * continue flag ends the loop. The notification and disconnect callbacks run on another thread and
 * pass replies, or null for a lost link, through the exchanger to the thread blocked in upload.
 * The resend window fields, the cipher and the image are instance state that carries over between
 * sendChunks calls.
 */
package dfu;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ble.GattConnection;
import component.CharacteristicDispatcher;
import auth.FirmwareData;
import app.firmware.FileManagerDevice;
import app.firmware.FirmwareInfo;
import app.firmware.FirmwareStreamSource;
import errors.CharacteristicPropertyException;
import errors.DeviceErrorSource;
import errors.NotFoundException;
import errors.StatusException;
import gatt.GattUtils;
import logging.Logger;
import protocol.FwUpdateService;
import results.CharacteristicResult;
import results.DiscoverResponse;

/**
 * Shares its characteristic with other components and tells them apart by the 16-bit id that
 * starts every write and every notification.
 */
public final class FirmwareUploadV2Component extends FirmwareUploadComponent {

    /**
     * Hands device replies from the notification callback to the thread blocked in upload; a null
     * handed over means the connection dropped.
     */
    private final Exchanger<byte[]> exchanger = new Exchanger<>();

    /**
     * Both UUIDs are static, so every instance talks to the same service and to the characteristic
     * derived from it with the value 1.
     */
    private static final UUID serviceUuid = FwUpdateService.SERVICE.getUuid();
    private static final UUID characteristicUuid =
            GattUtils.deriveUuid(serviceUuid, (short) 1);

    /**
     * Window of image bytes kept for resending: buffer holds bufferedLength bytes that start at
     * absolute image offset lastOffset.
     */
    private int bufferedLength;
    private byte[] buffer;
    private int lastOffset;

    /**
     * Set by prepareCharacteristic and then used by authenticate and by every write, so it is null
     * until upload has prepared it.
     */
    private BluetoothGattCharacteristic characteristic;
    /**
     * Stored by upload for the helper methods, which must only run after upload has set both
     * fields.
     */
    private FirmwareStreamSource firmwareImage;
    private FirmwareData cipher;

    public FirmwareUploadV2Component(GattConnection connection, int id) {
        super(connection, id);
    }

    /**
     * Blocks until onCharacteristicChanged or onDisconnected hands over a value; returns null
     * after a disconnect.
     */
    private byte[] receiveResponse(long timeoutInMs) throws InterruptedException, TimeoutException {
        // The uploader offers null and takes the callback's value; a timeout throws
        // TimeoutException, which upload turns into device error code 2.
        return exchanger.exchange(null, timeoutInMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Resumes after a disconnect by setting up MTU, priority and notifications again, then sending
     * command 2 with the token from the first reply. A failed status only logs and returns, and
     * the upload loop then waits again.
     */
    private void authenticate(byte[] key)
            throws InterruptedException, ExecutionException, TimeoutException, DeviceErrorSource {

        Logger.debug("UFVer2Component", "onResume");

        // Repeats the link setup from upload on the new connection; here the MTU result is not
        // read and the packet size computed before the disconnect stays in use.
        getConnection().requestMtu((512 + 3));
        getConnection().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

        // Waits up to 60 s for discovery; a timeout or a failed future leaves this method and
        // reaches upload's catch blocks.
        DiscoverResponse response = getConnection().discoverServices().get(60000, TimeUnit.MILLISECONDS);

        final int status1 = response.getStatus();
        if (status1 != BluetoothGatt.GATT_SUCCESS) {
            Logger.error("UFVer2Component", "On resume get attributes status: " + status1);
            return;
        }

        if (!response.isNotificationEnabled(characteristic)) {
            final int status2 = getConnection().setNotification(characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE).get(60000, TimeUnit.MILLISECONDS).getStatus();
            if (status2 != BluetoothGatt.GATT_SUCCESS) {
                Logger.error("UFVer2Component", "On resume set characteristic status: " + status2);
                return;
            }
        }

        // The token bytes are copied unchanged; byte order has no effect when a whole array is
        // put.
        byte[] array = ByteBuffer.allocate(key.length).order(ByteOrder.LITTLE_ENDIAN).put(key).array();
        byte[] enc = cipher.encrypt(array);
        // Every write is framed as component id (u16, little-endian), command byte, then the
        // encrypted payload.
        array = ByteBuffer.allocate(enc.length + 3)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) getId())
                .put((byte) 2)
                .put(enc)
                .array();

        Logger.info("UFVer2Component", "Authentication success. Write characteristic.");
        // The write's future is not awaited; the device answers by notification, and the upload
        // loop reads that answer as the resume reply.
        getConnection().writeCharacteristic(characteristic, array);

    }

    /**
     * Fraction of the image already confirmed, e.g. offset 40000 of a 100000-byte image gives 0.4.
     */
    private float progressOf(int lastOffset) {
        // Divides in double so small offsets are not truncated to 0; a size of 0 gives NaN or
        // infinity, not an exception.
        return (float) ((double) lastOffset / firmwareImage.getInfo().getSize());
    }

    /**
     * The listener is optional, and a null listener only skips reporting.
     */
    private void reportProgress(FileManagerDevice.ProgressListener progressListener, float value) {
        if (progressListener != null) {
            progressListener.onProgress(value);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {

        // Dispatch comes first, so other listeners see every notification, including ones ignored
        // below.
        CharacteristicDispatcher.onCharacteristicChanged(this, characteristic);

        // Only notifications from the upload characteristic carry replies for this component.
        if (!characteristicUuid.equals(characteristic.getUuid())) return;

        final ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
        // Replies for other components share this characteristic and are dropped here.
        if ((buffer.getShort() & 0xffff) != getId()) return;

        // What is left after the id is the reply: a status byte followed by an encrypted body.
        final byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);

        try {
            // If no uploader thread is waiting within 5 s, the reply is lost and only logged.
            exchanger.exchange(bytes, 5000L, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Logger.warn("UFVer2Component", "Exchanging timeout reached. Looks like another thread is interrupted. Exchange aborted.", e);
        } catch (InterruptedException e) {
            final Thread thread = Thread.currentThread();
            Logger.debug("UFVer2Component", "Thread ID: " + thread.getId() + ", name: " + thread.getName() + " interrupted.");
            // Restores the interrupt flag so callers up the stack still see the interrupt.
            thread.interrupt();
        }

    }

    @Override
    public void onDisconnected(int err) {
        CharacteristicDispatcher.onDisconnected(this, err);
        Logger.debug("UFVer2Component", "Connection lost");
        try {
            // Wakes a waiting uploader with null so it can treat the link as lost instead of
            // waiting out its own timeout.
            exchanger.exchange(null, 5000L, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Logger.warn("UFVer2Component", "Exchanging timeout reached. Looks like another thread is interrupted. Exchange aborted.", e);
        } catch (InterruptedException e) {
            final Thread thread = Thread.currentThread();
            Logger.debug("UFVer2Component", "Thread ID: " + thread.getId() + ", name: " + thread.getName() + " interrupted.");
            thread.interrupt();
        }
    }

    /**
     * Returns 3 or 1 when the first reply byte is 0x07 or 0x06, and 0 after the device ends the
     * transfer.
     */
    @Override
    public int upload(FirmwareStreamSource firmwareImage,
                      FirmwareData cipher,
                      FileManagerDevice.ProgressListener progressListener) throws IOException, InterruptedException {

        // Both checks run before any GATT traffic, so a null argument fails before the device sees
        // anything.
        this.cipher = Objects.requireNonNull(cipher);
        this.firmwareImage = Objects.requireNonNull(firmwareImage);

        try {

            // Must come first, because the start request and every later write go to the
            // characteristic found here.
            prepareCharacteristic();

            getConnection().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

            // 512 + 3 asks for a 512-byte payload plus the 3-byte ATT header; the granted MTU may
            // be smaller.
            int att = getConnection().requestMtu((512 + 3))
                    .get(5L, TimeUnit.SECONDS).getMtu();

            // The status only confirms that the write was done; the device's reply comes later as
            // a notification.
            int status = sendStartRequest().get(5000, TimeUnit.MILLISECONDS).getStatus();

            if (status != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Begin file uploading status: " + status);
            }

            // A reply has 30 s to arrive; a timeout becomes device error code 2.
            byte[] response = receiveResponse(30_000L);

            if (response == null) {
                throw new StatusException("Connection lost during init write");
            }

            final ByteBuffer buffer = ByteBuffer.wrap(response);
            // The status byte picks the outcome: 0x07 returns 3, 0x06 returns 1, 0 goes on, and
            // any other value throws with its unsigned value, so a byte read as -16 is reported as
            // 240.
            byte rspStatus = buffer.get();

            if (rspStatus == 0x07) {
                return 3;
            }

            if (rspStatus == 0x06) {
                return 1;
            }

            if (rspStatus != 0) {
                Logger.error("UFVer2Component", "Rsp code: " + rspStatus);
                throw new DeviceErrorSource("Rsp code: " + rspStatus, 1, getId(), rspStatus & 0xff);
            }

            // The stream is opened once and only read forward across all batches;
            // try-with-resources closes it on every exit, including exceptions.
            try (InputStream input = firmwareImage.open()) {

                // After the status byte, the first reply decrypts to a 4-byte token, kept for
                // re-authentication, and the number of packets per batch.
                response = new byte[buffer.remaining()];
                buffer.get(response);

                final ByteBuffer wrap = ByteBuffer.wrap(cipher.decrypt(response));
                final byte[] auth = new byte[4];
                wrap.get(auth);
                // A signed byte here; sendChunks masks it with 0xff, so a count of 200 stays 200.
                final byte packetsPerBatch = wrap.get();

                reportProgress(progressListener, progressOf(lastOffset));

                // Subtracting the 3-byte ATT header gives the largest value one write can carry.
                short mtuSizePdu = (short) (att - 3);
                // The first batch always starts at image offset 0.
                sendChunks(input, 0, packetsPerBatch, mtuSizePdu);

                // flag stays true until a decrypted reply's first byte is not 1; resumed marks the
                // one reply that follows a re-authentication.
                boolean flag = true;
                boolean resumed = false;
                while (flag) {

                    // Each wait allows 60 s and ends with either a device reply or a null from
                    // onDisconnected.
                    response = receiveResponse(60_000L);

                    // A null here is a disconnect; after re-authenticating, the next reply is
                    // parsed as a resume reply.
                    if (response == null) {
                        authenticate(auth);
                        resumed = true;
                        continue;
                    }

                    final ByteBuffer rbuffer = ByteBuffer.wrap(response);
                    final byte rsp = rbuffer.get();
                    // Any nonzero status stops the upload with the unsigned status as the device
                    // error code.
                    if (rsp != 0) {
                        Logger.error("UFVer2Component", "rsp status: " + rsp);
                        throw new DeviceErrorSource(1, getId(), rsp & 0xff);
                    }

                    final byte[] resp = new byte[rbuffer.remaining()];
                    rbuffer.get(resp);
                    // A normal body decrypts to a continue byte and a u32 offset, for example 01
                    // E8 03 00 00, meaning continue from offset 1000.
                    final ByteBuffer dec = ByteBuffer.wrap(cipher.decrypt(resp)).order(ByteOrder.LITTLE_ENDIAN);

                    // the first response after a resume carries the offset without a continue flag
                    if (!resumed && dec.get() != 1) {
                        flag = false;
                    }

                    // The offset is where the device wants the next bytes; sendChunks resends what
                    // it still holds from there and reads the rest from the stream.
                    if (flag) {
                        int offset = dec.getInt();
                        reportProgress(progressListener, progressOf(offset));
                        sendChunks(input, offset, packetsPerBatch, mtuSizePdu);
                    }

                    // Cleared after every reply, so only the first reply after a re-authentication
                    // skips the continue byte.
                    resumed = false;

                }

                // Balanced priority is restored only when the loop ends normally, not when an
                // exception leaves the method.
                getConnection().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);

            }

        } catch (ExecutionException e) {
            // Failed GATT futures and timeouts map to distinct device error codes.
            throw new DeviceErrorSource(e, 2, getId(), 1);
        } catch (TimeoutException e) {
            throw new DeviceErrorSource(e, 2, getId(), 2);
        }

        // Reached only after the device ends the transfer and the stream has been closed.
        return 0;

    }

    /**
     * Finds the download characteristic, which must allow both write-without-response and notify,
     * and turns on notifications if they are off.
     */
    private void prepareCharacteristic()
            throws InterruptedException, ExecutionException,
            TimeoutException, StatusException, NotFoundException, CharacteristicPropertyException {

        // Discovery may take up to 25 s; a timeout or a failed future is turned into a device
        // error by upload.
        DiscoverResponse response = getConnection().discoverServices()
                .get(25, TimeUnit.SECONDS);

        final int status = response.getStatus();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            throw new StatusException("Discover attributes status: " + status);
        }

        final BluetoothGattService service = response.getService(serviceUuid);
        if (service == null) {
            throw new NotFoundException("There is no such download service.");
        }

        characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            throw new NotFoundException("There is no such download characteristic.");
        }

        final int properties = characteristic.getProperties();

        final int configuration =
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE |
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY;

        // Both properties must be present; extra properties on the characteristic are allowed.
        if ((properties & configuration) != configuration) {
            throw new CharacteristicPropertyException("Wrong download rsp characteristic properties. " +
                    "Required: " + configuration + ", found: " + characteristic.getProperties());
        }

        // The descriptor write is only sent when notifications are off, and its status must be
        // success.
        if (!response.isNotificationEnabled(characteristic)) {
            final int status2 = getConnection().setNotification(characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    .get(25, TimeUnit.SECONDS).getStatus();
            if (status2 != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Set characteristic status: " + status2);
            }
        }

    }

    /**
     * Resends the buffered bytes from offset onward, tops the window up from the stream to the
     * batch end, and writes the whole window as back-to-back packets, leaving buffer, lastOffset
     * and bufferedLength describing it for the next call.
     */
    private void sendChunks(InputStream input, int offset, byte packetsPerBatch, short mtuSizePdu) throws IOException {

        // payload per packet: PDU minus header, cipher padding and overhead, and the 4-byte offset
        int mtuSize = mtuSizePdu - 2 - 1;
        // Trims the payload to a whole number of cipher blocks before subtracting overhead. E.g.
        // 244 - 3 = 241, cut to 240 with 16-byte blocks; with no header or trailer that leaves
        // 236.
        mtuSize = mtuSize - (mtuSize % cipher.getBlockSize()) - cipher.getHeaderSize() - cipher.getTrailerSize() - 4;

        byte[] tempBuffer;

        // On the first call the window is empty, so the range check below lets only offset
        // lastOffset through, which is 0 on a fresh instance.
        if (buffer == null) {
            tempBuffer = new byte[0];
            buffer = tempBuffer;
        }

        // The device may only repeat bytes still buffered or ask for later ones; it can never move
        // back before lastOffset.
        if (lastOffset > offset) {
            throw new RuntimeException("Last offset: " + lastOffset + ", new offset: " + offset);
        }

        if (offset - lastOffset > buffer.length) {
            throw new IOException("Offset out of range. Last offset: " + lastOffset
                    + ", buffered: " + buffer.length + ", new offset: " + offset);
        }

        // Batch end is offset + min(packets * payload, bytes left). E.g. 10 packets of 236 bytes:
        // a first call at offset 0 reads 2360 bytes. A later request for 1180 keeps the 1180
        // buffered bytes from 1180 onward and reads 1180 more, ending at 3540.
        int bufferLength = bufferedLength + lastOffset;
        // The end is absolute and stops at the image size, e.g. 10 packets of 236 bytes from
        // offset 2360 of a 3000-byte image end at 2360 + 640 = 3000.
        int lastPackageSize = Math.min((packetsPerBatch & 0xff) * mtuSize, firmwareImage.getInfo().getSize() - offset) + offset;
        int relOffset = offset - lastOffset;
        // Zero when the requested batch ends inside the window, so nothing is read and only
        // buffered bytes are resent.
        int readLen = Math.max(0, lastPackageSize - bufferLength);

        // Drops the bytes before the requested offset; the rest are resent instead of being read
        // again.
        tempBuffer = Arrays.copyOfRange(buffer, relOffset, buffer.length);

        // May return fewer bytes if the stream ends early; the window is then shorter by that
        // amount.
        final byte[] other = readFully(input, readLen);

        tempBuffer = ByteBuffer.allocate(tempBuffer.length + other.length)
                .put(tempBuffer)
                .put(other)
                .array();

        // The window now starts at the requested offset, so the next request may repeat any of
        // these bytes.
        buffer = tempBuffer;
        lastOffset = offset;
        bufferedLength = tempBuffer.length;
        // From here offset counts within the buffer; the absolute position is lastOffset + offset.
        offset = 0;

        // Sends the whole window, not only the new bytes, e.g. a 2360-byte window with 236-byte
        // payloads makes 10 packets.
        while (offset < buffer.length) {

            // The last packet of a window may be shorter than mtuSize.
            final int min = Math.min(mtuSize, buffer.length - offset);

            // Each packet carries its absolute image offset, so the device can place it and report
            // where to resume.
            byte[] packOffset = ByteBuffer.allocate(4 + min)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(lastOffset + offset)
                    .put(buffer, offset, min)
                    .array();

            // Encryption covers the offset and data, while the id and command byte stay plain so
            // the device can route the packet.
            packOffset = cipher.encrypt(packOffset);

            final ByteBuffer packet = ByteBuffer.allocate(3 + packOffset.length);
            packet.order(ByteOrder.LITTLE_ENDIAN);
            packet.putShort((short) getId());
            packet.put((byte) 3);
            packet.put(packOffset);

            // The whole batch is written back to back without waiting for each write's result.
            getConnection().writeCharacteristic(characteristic, packet.array());

            offset += min;

        }

    }

    /**
     * Reads up to size bytes and returns fewer only when the stream ends first; size 0 gives an
     * empty array.
     */
    private byte[] readFully(InputStream input, int size) throws IOException {
        try (final ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            int b = 0;
            while (b < size) {

                // Sized to what is still missing, so one read never takes more than size bytes in
                // total.
                byte[] tmp = new byte[size - b];
                final int read = input.read(tmp);

                if (read == -1) {
                    break;
                }

                // Only the read count is copied, since a read may fill just part of tmp.
                output.write(tmp, 0, read);
                b += read;

            }
            output.flush();
            return output.toByteArray();
        }
    }

    /**
     * Builds and writes command 1; the returned future completes with the write status, which
     * upload checks.
     */
    private Future<CharacteristicResult> sendStartRequest() throws DeviceErrorSource {

        FirmwareInfo entity = firmwareImage.getInfo();

        // The 23-byte plaintext is major (u16), minor (u8), image size (u32) and the 16-byte MD5,
        // all little-endian.
        byte[] array = ByteBuffer.allocate(2 + 1 + 4 + 16)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort(entity.getMajor())
                .put(entity.getMinor())
                .putInt(entity.getSize())
                .put(entity.getMd5())
                .array();

        // The plaintext is encrypted first, then framed with the id and command byte like every
        // other write.
        byte[] packet = cipher.encrypt(array);
        array = ByteBuffer.allocate(3 + packet.length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) getId())
                .put((byte) 1)
                .put(packet)
                .array();

        return getConnection().writeCharacteristic(characteristic, array);
    }

}
