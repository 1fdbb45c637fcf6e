/*
 * Picks an update component from the interfaces the reader reports and runs it on the calling
 * thread. While the update runs, characteristic changes and disconnects from the
 * ConnectionListener are forwarded to it. The running field links the blocking performUpdate call
 * to the callback thread, and events that arrive when no update is running are dropped.
 */
package config;

import android.bluetooth.BluetoothGattCharacteristic;

import app.ble.capabilities.CapabilitiesClient;
import app.firmware.FirmwareInfo;
import auth.FirmwareData;
import ble.ConnectionListener;
import errors.DeviceErrorSource;
import errors.ProtocolException;
import firmware.update.FirmwareUpdateComponent;
import firmware.update.FirmwareUpdateV1Component;
import firmware.update.FirmwareUpdateV2Component;

/**
 * Applies an uploaded firmware file: firmware update v2 (interface 12) when the reader reports it,
 * else v1 (interface 3). Connection events go to the running update.
 */
public final class FirmwareUpdater extends ConnectionListener {

    private final CapabilitiesClient client;
    /**
     * Volatile because it is set on the updating thread and read on the callback thread. It is
     * null whenever no update is active.
     */
    private volatile FirmwareUpdateComponent running;

    public FirmwareUpdater(CapabilitiesClient client) {
        super(client.getConnection());
        this.client = client;
    }

    /**
     * Returns 0 when the reader took the file, also when it restarts before answering.
     */
    public int performUpdate(FirmwareInfo info, FirmwareData auth) throws InterruptedException, DeviceErrorSource {
        FirmwareUpdateComponent update;
        // The v2 interface is checked first, so a reader that reports both 12 and 3 is updated
        // through v2.
        if (client.supports(12)) {
            update = new FirmwareUpdateV2Component(getConnection(), 12);
        } else if (client.supports(3)) {
            update = new FirmwareUpdateV1Component(getConnection(), 3);
        } else {
            // A reader that reports neither interface gets ProtocolException before running is
            // set.
            throw new ProtocolException("Device does not contain required interfaces.");
        }
        running = update;
        try {
            return update.performUpdate(info, auth);
        } finally {
            // Cleared in finally, so events that arrive after success, failure or interruption are
            // never sent to a finished component.
            running = null;
        }
    }

    @Override
    protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Read once into a local so that a concurrent clear cannot make the null check and the
        // call see different values.
        FirmwareUpdateComponent update = running;
        if (update != null) {
            update.onCharacteristicChanged(characteristic);
        }
    }

    @Override
    protected void onDisconnected(int status) {
        FirmwareUpdateComponent update = running;
        if (update != null) {
            update.onDisconnected(status);
        }
    }
}
