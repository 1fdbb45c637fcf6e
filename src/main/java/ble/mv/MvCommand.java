/*
 * Abstract base for components that send source and destination major/minor numbers with
 * FirmwareData over a GattConnection.
 */
package ble.mv;

import ble.GattConnection;

import errors.DeviceErrorSource;

import component.BaseComponent;

import auth.FirmwareData;

public abstract class MvCommand extends BaseComponent {

    MvCommand(GattConnection connection, int id) {
        super(connection, id);
    }

    /**
     * In MvVer1Component, this returns 0, 1 or 2 and throws DeviceErrorSource for other reply
     * codes or timeouts.
     */
    public abstract int sendCommand(short srcMajor, byte srcMinor, short dstMajor, byte dstMinor, FirmwareData data) throws InterruptedException, DeviceErrorSource;

}
