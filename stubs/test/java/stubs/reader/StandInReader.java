/*
 * Stand-in reader: a plain stand-in for the card reader the app configures over Bluetooth LE.
 * The reader is a device and is not rebuilt; this lets the project's BLE code run under
 * Robolectric, in the tests and the start. Written from the app's callers, not from any maker's
 * code.
 */
package stubs.reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A card reader in range of the phone. Set it up, then {@link #attach()} it, so that the app's
 * GATT connections to its address reach it, and {@link #advertise(int)} it, so that a scan sees
 * it:
 * <pre>
 * StandInReader reader = new StandInReader("C0:FF:EE:00:00:01").key(key).capabilities(1, 2, 3, 6)
 *         .hardwareRevision(73).firmwareRevision(0x0102).serial(0x12345678).attach();
 * reader.advertise(-60);
 * </pre>
 * The reader exposes the GATT services its capabilities need (auth v1 always, file manager v1 for
 * 2/6, firmware update v1 for 3, the v2 service for 10/11/12/15), answers every protocol of the app
 * (see ReaderProtocol) with its key and its files, and keeps its state across lost links. Bluetooth
 * must be on ({@code shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)}) to scan.
 */
public final class StandInReader {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final FileStore files = new FileStore();
    private final ReaderProtocol protocol = new ReaderProtocol(this);
    /**
     * The reader's radio: every callback and reply goes out from its one thread, in order.
     */
    private final ThreadPoolExecutor radio;
    /**
     * Until a key is set, one nobody knows.
     */
    private volatile ReaderCrypto crypto = new ReaderCrypto(ReaderCrypto.random());
    private volatile int[] capabilities = new int[0];
    private volatile int hardwareRevision;
    private volatile int firmwareRevision;
    private volatile int serial;
    private volatile boolean muted;
    private volatile boolean refusesMoves;
    private volatile int dropAt = -1;
    private volatile boolean dropAtFirmware;
    private List<BluetoothGattService> services;

    public StandInReader(String address) {
        this.address = address;
        radio = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "reader-" + address);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * The reader's 16-byte AES key, the one the app's key store holds for it.
     */
    public StandInReader key(byte[] key) {
        crypto = new ReaderCrypto(key);
        return this;
    }

    /**
     * The interface ids the reader reports, e.g. 1 auth v1, 10 auth v2, 2/6/11/15 file manager,
     * 3/12 firmware update, 8/9/14/16 config files.
     */
    public StandInReader capabilities(int... ids) {
        capabilities = ids.clone();
        return this;
    }

    public StandInReader hardwareRevision(int revision) {
        hardwareRevision = revision;
        return this;
    }

    /**
     * The running firmware's revision; applying a firmware file sets it to the file's major.
     */
    public StandInReader firmwareRevision(int revision) {
        firmwareRevision = revision;
        return this;
    }

    public StandInReader serial(int serial) {
        this.serial = serial;
        return this;
    }

    /**
     * The store's size in bytes (1 MiB unless set).
     */
    public StandInReader capacity(int bytes) {
        files.capacity(bytes);
        return this;
    }

    public StandInReader file(int major, int minor, byte[] content) {
        files.put(major, minor, content);
        return this;
    }

    /**
     * Puts the reader in range: the app's connections to its address reach it.
     */
    public StandInReader attach() {
        shadowOf(device()).setGattConnectionInterceptor(gatt -> new ReaderLink(this, gatt));
        return this;
    }

    /**
     * Sends one advert, seen by the scans running now and by those started later, at this RSSI.
     */
    public void advertise(int rssi) {
        ReaderAdvert.send(this, rssi);
    }

    /**
     * Loses the link, once, in place of the upload reply due when the upload has reached offset, as
     * if the reader went out of range for a moment. The app connects again.
     */
    public void dropLinkAt(int offset) {
        dropAt = offset;
    }

    /**
     * Loses the link, once, in place of the reply to the next firmware update v1 command.
     */
    public void dropLinkAtFirmwareReply() {
        dropAtFirmware = true;
    }

    /**
     * A muted reader takes the app's writes but answers none.
     */
    public void mute(boolean muted) {
        this.muted = muted;
    }

    /**
     * A reader that refuses moves answers each one "no such file" and keeps its files where they are.
     */
    public void refuseMoves(boolean refuses) {
        refusesMoves = refuses;
    }

    public FileStore files() {
        return files;
    }

    public int firmwareRevision() {
        return firmwareRevision;
    }

    public String address() {
        return address;
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    // ---- for the link, the protocol and the advert

    int hardwareRevision() {
        return hardwareRevision;
    }

    int serial() {
        return serial;
    }

    int[] capabilities() {
        return capabilities.clone();
    }

    boolean supports(int id) {
        for (int capability : capabilities) {
            if (capability == id) {
                return true;
            }
        }
        return false;
    }

    boolean hasV2() {
        return supports(10) || supports(11) || supports(12) || supports(15);
    }

    boolean muted() {
        return muted;
    }

    boolean refusesMoves() {
        return refusesMoves;
    }

    synchronized boolean dropsLinkAt(int offset) {
        if (dropAt < 0 || offset < dropAt) {
            return false;
        }
        dropAt = -1;
        return true;
    }

    synchronized boolean dropsLinkAtFirmwareReply() {
        boolean drops = dropAtFirmware;
        dropAtFirmware = false;
        return drops;
    }

    ReaderCrypto crypto() {
        return crypto;
    }

    ReaderProtocol protocol() {
        return protocol;
    }

    void radio(Runnable task) {
        radio.execute(task);
    }

    /**
     * The reader's GATT database, built once, so that the app finds the same objects after a
     * reconnect.
     */
    synchronized List<BluetoothGattService> services() {
        if (services == null) {
            services = new ArrayList<>();
            services.add(v1Service(ReaderProtocol.AUTH_V1));
            if (supports(2) || supports(6)) {
                services.add(v1Service(ReaderProtocol.FILES_V1));
            }
            if (supports(3)) {
                services.add(v1Service(ReaderProtocol.FIRMWARE_V1));
            }
            if (hasV2()) {
                BluetoothGattService service = new BluetoothGattService(ReaderProtocol.V2,
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);
                service.addCharacteristic(notifying(ReaderProtocol.characteristic(ReaderProtocol.V2, 1),
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
                services.add(service);
            }
        }
        return services;
    }

    BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService service : services()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getUuid().equals(uuid)) {
                    return characteristic;
                }
            }
        }
        throw new IllegalArgumentException("No characteristic " + uuid);
    }

    /**
     * A v1 service: cmd (…0001) written by the app, rsp (…0002) read and notified by the reader.
     */
    private static BluetoothGattService v1Service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(ReaderProtocol.characteristic(uuid, 1),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(notifying(ReaderProtocol.characteristic(uuid, 2), 0));
        return service;
    }

    /**
     * A readable, notifying characteristic with its notification descriptor.
     */
    private static BluetoothGattCharacteristic notifying(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                properties | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }
}
