package ble.mv;

import ble.GattConnection;

import errors.DeviceErrorSource;

import component.BaseComponent;

import auth.FirmwareData;

/**
 * Base for commands sent over one GATT connection. sendCommand returns a result code or throws.
 */
public abstract class MvCommand extends BaseComponent {

    MvCommand(GattConnection connection, int mtu) {
        super(connection, mtu);
    }

    public abstract int sendCommand(short major, byte minor, short versionId, byte cmd, FirmwareData pair) throws InterruptedException, DeviceErrorSource;

}
