/*
 * Uploads a firmware image over the v1 file manager service, with credit-based flow control.
 * upload buffers the whole image, finds the command and response characteristics and sends
 * encrypted init and begin frames. It then writes slices whenever a reply grants credits, until a
 * reply clears the continue flag. Replies arrive on the GATT callback thread in
 * onCharacteristicChanged and are handed to the uploading thread through responseExchanger;
 * onDisconnected hands over null instead, which makes the upload reauthenticate and keep waiting.
 * The fields hold the state of the current upload and are set when it starts.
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
import errors.CharacteristicPropertyException;
import errors.DeviceErrorSource;
import errors.NotFoundException;
import errors.StatusException;
import app.firmware.FileManagerDevice.ProgressListener;
import app.firmware.FirmwareStreamSource;
import gatt.GattUtils;
import logging.Logger;
import results.CharacteristicResult;
import results.DescriptorResponse;
import results.DiscoverResponse;

public final class FirmwareUploadV1Component extends FirmwareUploadComponent {
    /**
     * The same service as the v1 file list; the command and response UUIDs below are derived from
     * it with codes 1 and 2.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("81d70000-f18e-31aa-0140-1de0944be646");
    private static final UUID CMD_UUID = GattUtils.deriveUuid(SERVICE_UUID, (short) 1);
    private static final UUID RSP_UUID = GattUtils.deriveUuid(SERVICE_UUID, (short) 2);

    /**
     * The whole image, filled by upload before any chunk is written; writeChunks copies slices
     * from it at whatever offsets the device asks for.
     */
    private byte[] firmwareBytes;
    /**
     * A rendezvous point: each exchange pairs one waiting upload with one callback. A reply
     * therefore gets through only while the uploader is waiting, or arrives within the callback's
     * 5-second window.
     */
    private final Exchanger<byte[]> responseExchanger = new Exchanger<>();
    /**
     * Set by discoverCharacteristics and reused for every write, including those after a
     * reconnection.
     */
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic responseCharacteristic;
    /**
     * The session cipher supplied by the caller; every frame sent is encrypted with it, and every
     * non-null reply is decrypted with it.
     */
    private FirmwareData cipher;
    private FirmwareStreamSource firmware;

    public FirmwareUploadV1Component(GattConnection connection, int id) {
        super(connection, id);
    }

    /**
     * The fraction of the declared size already reached. For example, offset 51200 of 204800 bytes
     * gives 0.25. It uses the size from FirmwareInfo, not the buffered length.
     */
    private float toProgress(int uploaded) {
        return (float) ((double) uploaded / this.firmware.getInfo().getSize());
    }

    /**
     * The answer to this frame arrives as a notification on the response characteristic, not
     * through the returned future.
     */
    private Future<CharacteristicResult> sendBeginUpload() throws DeviceErrorSource {
        // Opcode 1, then major, md5, size and minor: 1 + 2 + 16 + 4 + 1 = 24 bytes.
        byte[] data = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putShort(this.firmware.getInfo().getMajor()).put(this.firmware.getInfo().getMd5()).putInt(this.firmware.getInfo().getSize()).put(this.firmware.getInfo().getMinor()).array();
        byte[] data2 = this.cipher.encrypt(data);
        // Returns the write future without waiting; upload calls get on it to check the GATT
        // status.
        return getConnection().writeCharacteristic(this.commandCharacteristic, data2);
    }

    private Future<CharacteristicResult> sendInitFile() throws DeviceErrorSource {
        // Opcode 0 followed by getId(); the short cast sends only its low 16 bits.
        byte[] data = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putShort((short) getId()).array();
        byte[] data2 = this.cipher.encrypt(data);
        return getConnection().writeCharacteristic(this.commandCharacteristic, data2);
    }

    /**
     * Fills commandCharacteristic and responseCharacteristic; any failure throws before the MTU,
     * priority or notifications are touched.
     */
    private void discoverCharacteristics() throws InterruptedException, ExecutionException, TimeoutException, StatusException, NotFoundException, CharacteristicPropertyException {
        // Discovery here has a 5-second limit, shorter than the 25 seconds the file list
        // operations use.
        DiscoverResponse response = getConnection().discoverServices().get(5, TimeUnit.SECONDS);
        if (response.getStatus() != BluetoothGatt.GATT_SUCCESS) {
            throw new StatusException("Discover attributes status: " + response.getStatus());
        }
        BluetoothGattService service = response.getService(SERVICE_UUID);
        if (service == null) {
            throw new NotFoundException("There is no such download service.");
        }
        this.commandCharacteristic = service.getCharacteristic(CMD_UUID);
        if (this.commandCharacteristic == null) {
            throw new NotFoundException("There is no such download cmd characteristic.");
        }
        this.responseCharacteristic = service.getCharacteristic(RSP_UUID);
        if (this.responseCharacteristic == null) {
            throw new NotFoundException("There is no such download rsp characteristic.");
        }
        // 18 is PROPERTY_NOTIFY (16) plus PROPERTY_READ (2), and both bits must be set.
        if ((this.responseCharacteristic.getProperties() & 18) != 18) {
            throw new CharacteristicPropertyException("Wrong download rsp characteristic properties. Required: 18, found: " + this.responseCharacteristic.getProperties());
        }
        // 12 is PROPERTY_WRITE (8) combined with PROPERTY_WRITE_NO_RESPONSE (4).
        if (!GattUtils.hasProperties(this.commandCharacteristic.getProperties(), 12)) {
            throw new CharacteristicPropertyException("Wrong download cmd characteristic properties. Required: 12, found: " + this.commandCharacteristic.getProperties());
        }
    }

    @Override
    public int upload(FirmwareStreamSource firmware, FirmwareData cipher, ProgressListener progressListener) throws IOException, InterruptedException {
        // Both are stored in fields because writeChunks, awaitResponse and reauthenticate read
        // them; a null value throws before anything is sent.
        this.cipher = Objects.requireNonNull(cipher);
        this.firmware = Objects.requireNonNull(firmware);
        // The whole image is buffered so that writeChunks can copy from any offset the device asks
        // for, including after a reconnect.
        try (InputStream stream = firmware.open()) {
            byte[] buf = new byte[1024];
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                while (true) {
                    // Reads in 1 KiB blocks until the end of the stream; try-with-resources closes
                    // the stream even if reading fails.
                    int len = stream.read(buf);
                    if (len == -1) {
                        break;
                    }
                    baos.write(buf, 0, len);
                }
                baos.flush();
                this.firmwareBytes = baos.toByteArray();
            }
        }

        try {
            discoverCharacteristics();
            // Asks for a 515-byte MTU without waiting for the result; the slice size actually used
            // comes from the mtu the device reports in its replies.
            getConnection().requestMtu(515);
            getConnection().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            // This get has no time limit, unlike the awaitResponse waits that follow.
            DescriptorResponse descriptorResponse = getConnection().setNotification(this.responseCharacteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE).get();
            if (descriptorResponse.getStatus() != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Set characteristic status: " + descriptorResponse.getStatus());
            }
            // The interface is selected first; the device answers on the response characteristic,
            // not in the write result.
            CharacteristicResult characteristicResult = sendInitFile().get();
            if (characteristicResult.getStatus() != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Init file uploading status: " + characteristicResult.getStatus());
            }
            // Returns null when onDisconnected hands over null; if nothing arrives within the
            // wait, TimeoutException is mapped to the DeviceErrorSource in the catch below.
            byte[] response = awaitResponse(30000);
            // Null means onDisconnected fired while the init reply was awaited. Unlike the
            // transfer loop later, this phase fails instead of reconnecting.
            if (response == null) {
                throw new StatusException("Select interface connection lost");
            }
            byte initStatus = response[0];
            // Device codes 12 and 13 end the upload early with results 1 and 3, both here and
            // after begin-upload. Any other nonzero code throws.
            if (initStatus == 12) {
                return 1;
            }
            if (initStatus == 13) {
                return 3;
            }
            if (initStatus != 0) {
                // The status is passed unsigned; for example, byte 0xF0 becomes 240.
                throw new DeviceErrorSource(1, getId(), initStatus & 255);
            }
            // Reached only after an init status of 0.
            CharacteristicResult characteristicResult2 = sendBeginUpload().get();
            if (characteristicResult2.getStatus() != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Begin file uploading status: " + characteristicResult2.getStatus());
            }
            byte[] response2 = awaitResponse(30000);
            // A connection lost while waiting for the begin reply also fails the upload rather
            // than reauthenticating.
            if (response2 == null) {
                throw new StatusException("Init write connection lost");
            }
            // After begin, byte 0 is the status and the rest is the first credit grant, which
            // writeChunks parses.
            byte beginStatus = response2[0];
            if (beginStatus == 0) {
                // The leading status byte is dropped so the offset, credits and mtu fields start
                // at index 0.
                writeChunks(progressListener, stripHeader(response2));
                boolean relogin = false;
                boolean uploading = true;
                // The loop ends only on a reply whose continue flag is not 1 outside a
                // reconnection, or on an exception such as a 60-second timeout.
                while (uploading) {
                    // Each later reply is awaited for up to 60 seconds, twice the setup waits; a
                    // timeout ends the upload with code 2.
                    byte[] indResponse = awaitResponse(60000);
                    if (indResponse == null) {
                        // A lost connection restarts authentication and keeps waiting instead of
                        // failing the upload.
                        reauthenticate();
                        relogin = true;
                    } else {
                        byte status = indResponse[0];
                        if (status != 0) {
                            // During the transfer any nonzero status aborts with the unsigned
                            // code, whereas during setup codes 12 and 13 return results instead.
                            throw new DeviceErrorSource(1, getId(), status & 255);
                        }
                        // After a reconnection the next response always continues the upload
                        uploading = relogin || indResponse[1] == 1;
                        // Cleared after one reply, so only the first reply after a reconnection is
                        // forced to continue.
                        relogin = false;
                        if (uploading) {
                            // Bytes 0 and 1 hold status and the continue flag; the rest has the
                            // same layout writeChunks expects.
                            writeChunks(progressListener, Arrays.copyOfRange(indResponse, 2, indResponse.length));
                        }
                    }
                }
                // Returned only after a status-0 reply whose continue flag is not 1, received
                // outside a reconnection.
                return 0;
            } else if (beginStatus == 12) {
                return 1;
            } else {
                if (beginStatus == 13) {
                    return 3;
                }
                throw new DeviceErrorSource(1, getId(), beginStatus & 255);
            }
        } catch (ExecutionException e) {
            // GATT future failures are mapped as in the file list: an execution error gives code 1
            // and a timeout code 2, both with 2 as the second argument.
            throw new DeviceErrorSource(e, 2, getId(), 1);
        } catch (TimeoutException e2) {
            throw new DeviceErrorSource(e2, 2, getId(), 2);
        } finally {
            // Runs on every exit, early returns included, so the raised priority and notifications
            // never outlive the upload.
            getConnection().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            // The disable write is not awaited, so the method can return before it completes.
            getConnection().setNotification(this.responseCharacteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
    }

    private byte[] stripHeader(byte[] response) {
        // For example, the 8-byte begin reply 00 00 00 00 00 04 F4 01 becomes 7 bytes, which parse
        // as offset 0, 4 credits and mtu 500.
        return Arrays.copyOfRange(response, 1, response.length);
    }

    private void writeChunks(ProgressListener progressListener, byte[] rsp) throws DeviceErrorSource {
        // The body must hold at least 7 bytes: a 4-byte offset, a 1-byte credit count and a 2-byte
        // mtu, all little-endian.
        if (rsp.length < 7) {
            throw new StatusException("Upload response too short: " + rsp.length);
        }
        ByteBuffer buffer = ByteBuffer.wrap(rsp).order(ByteOrder.LITTLE_ENDIAN);
        // This is the position the device wants next. Any in-range offset is accepted, including
        // one already sent, which the buffered image makes possible.
        int offset = buffer.getInt();
        // Masked to 0..255, so a byte such as 0xFF gives 255 credits rather than -1.
        short credits = (short) (buffer.get() & 0xff);
        // The mtu is read as signed, so 0xFFFF becomes -1, which the slice-size check below
        // rejects.
        short mtu = buffer.getShort();
        // The offset must lie within both the buffered bytes and the declared size. An offset
        // equal to the size is allowed, and then nothing is sent.
        if (offset < 0 || offset > this.firmwareBytes.length || offset > this.firmware.getInfo().getSize()) {
            throw new StatusException("Upload response offset out of range: " + offset);
        }
        // Slice size keeps the slice plus 10 bytes of overhead a multiple of 16
        int maxSliceSize = (mtu + 10) - ((mtu + 10) % 16) - 10;
        // For example, with mtu 500: 510 - (510 % 16) - 10 = 510 - 14 - 10 = 486 bytes per slice.
        // Any mtu below 6 yields 0 or less and is rejected.
        if (maxSliceSize <= 0) {
            throw new StatusException("Upload response mtu out of range: " + mtu);
        }
        // Progress is reported from the device's offset before any new slice is written.
        notifyProgress(progressListener, toProgress(offset));
        // Each credit allows one slice. Credits read as an unsigned byte, so zero sends nothing,
        // and the loop stops at the declared length.
        for (int i = 0; i < credits && offset < this.firmware.getInfo().getSize(); i++) {
            // The last slice is cut to what remains; for example, with 100 bytes left and a
            // 486-byte maximum, 100 bytes are sent and the loop ends.
            int sliceSize = Math.min(maxSliceSize, this.firmware.getInfo().getSize() - offset);
            byte[] firmwareSlice = Arrays.copyOfRange(this.firmwareBytes, offset, sliceSize + offset);

            // Each slice goes out with a 5-byte prefix: opcode 3 and the little-endian offset. The
            // write result is not awaited.
            ByteBuffer wr = ByteBuffer.allocate(firmwareSlice.length + 5);
            wr.order(ByteOrder.LITTLE_ENDIAN);
            wr.put((byte) 3);
            wr.putInt(offset);
            wr.put(firmwareSlice);

            // The whole frame, opcode and offset included, is encrypted as one unit.
            byte[] encryptedWr = this.cipher.encrypt(wr.array());
            getConnection().writeCharacteristic(this.commandCharacteristic, encryptedWr);

            // Advancing by the slice length makes the next slice follow this one; the next reply
            // then supplies a fresh offset.
            offset += firmwareSlice.length;
        }
    }

    private void notifyProgress(ProgressListener progressListener, float progress) {
        // A null listener simply skips progress reports.
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }

    /**
     * The uploader always offers null, so the value it receives is whatever the callback thread
     * offered.
     */
    private byte[] awaitResponse(long timeout) throws InterruptedException, TimeoutException, DeviceErrorSource {
        // Blocks until a callback thread offers a value; its raw bytes are decrypted here, and
        // null passes through unchanged.
        byte[] response = responseExchanger.exchange(null, timeout, TimeUnit.MILLISECONDS);
        if (response != null) return cipher.decrypt(response);
        return null;
    }

    /**
     * Called on the uploading thread after onDisconnected has handed over null. It repeats the
     * MTU, priority and notification setup before resending the file header.
     */
    private void reauthenticate() throws InterruptedException, ExecutionException, DeviceErrorSource {
        Logger.info("UFVer1Component", "On resume");

        // The discovery future is not waited on, and the characteristics found before the
        // connection was lost are reused.
        getConnection().discoverServices();
        getConnection().requestMtu(515);
        getConnection().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

        // Like the initial notification setup, this get has no time limit.
        DescriptorResponse descriptorResponse = getConnection().setNotification(responseCharacteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE).get();

        if (descriptorResponse.getStatus() != BluetoothGatt.GATT_SUCCESS) {
            throw new StatusException("Set characteristic status: " + descriptorResponse.getStatus());
        }

        Logger.debug("UFVer1Component", "Reconnection authentication begin.");
        // Same layout as begin-upload but with opcode 2. The device's reply is read by the waiting
        // loop in upload, not here.
        byte[] data = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).put((byte) 2).putShort(firmware.getInfo().getMajor()).put(firmware.getInfo().getMd5()).putInt(firmware.getInfo().getSize()).put(firmware.getInfo().getMinor()).array();
        byte[] data2 = cipher.encrypt(data);

        Logger.debug("UFVer1Component", "Authentication success. Write characteristic.");
        // Like the slice writes, this write's result is not awaited.
        getConnection().writeCharacteristic(commandCharacteristic, data2);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // The dispatcher sees every characteristic; only the response characteristic is handed to
        // the waiting upload.
        CharacteristicDispatcher.onCharacteristicChanged(this, characteristic);
        if (characteristic.getUuid().equals(RSP_UUID)) {
            try {
                // Waits up to 5 s for the uploader; if none takes it, the value is dropped after
                // logging.
                this.responseExchanger.exchange(characteristic.getValue(), 5000, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                Logger.warn("UFVer1Component", "Exchanging timeout reached. Looks like another thread is interrupted. Exchange aborted.", e);
            } catch (InterruptedException e2) {
                Thread th = Thread.currentThread();
                Logger.info("UFVer1Component", "Thread ID: " + th.getId() + ", name: " + th.getName() + " interrupted.");
                // Restores the interrupt flag that exchange cleared, so callers still see it.
                th.interrupt();
            }
        }
    }

    @Override
    public void onDisconnected(int status) {
        // Runs the shared default handling first, then signals the waiting upload.
        CharacteristicDispatcher.onDisconnected(this, status);
        Logger.info("UFVer1Component", "Connection lost");
        try {
            // Null tells awaitResponse the link dropped, which makes the upload loop
            // reauthenticate.
            this.responseExchanger.exchange(null, 5000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Logger.warn("UFVer1Component", "Exchanging timeout reached. Looks like another thread is interrupted. Exchange aborted.", e);
        } catch (InterruptedException e2) {
            Thread th = Thread.currentThread();
            Logger.info("UFVer1Component", "Thread ID: " + th.getId() + ", name: " + th.getName() + " interrupted.");
            // Re-sets the interrupt flag, as onCharacteristicChanged does.
            th.interrupt();
        }
    }
}
