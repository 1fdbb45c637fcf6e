/*
 * Abstract base for operations run over a GattConnection under an integer id; subclasses implement
 * execute, returning an int result or throwing DeviceErrorSource.
 */
package app.device.rm;

import app.firmware.FirmwareInfo;

import ble.GattConnection;

import errors.DeviceErrorSource;

import component.BaseComponent;

import auth.FirmwareData;

public abstract class RmOperation extends BaseComponent {

    RmOperation(GattConnection connection, int id) {
        super(connection, id);
    }

    public abstract int execute(FirmwareInfo firmwareMetadata, FirmwareData data)
            throws InterruptedException, DeviceErrorSource;
}
