/*
 * Base type for firmware update components bound to a GATT connection and an id. Subclasses
 * implement performUpdate, which takes the firmware details and a cipher object and returns an
 * int.
 */
package firmware.update;

import app.firmware.FirmwareInfo;

import ble.GattConnection;

import auth.FirmwareData;

import errors.DeviceErrorSource;

public abstract class FirmwareUpdateComponent extends component.BaseComponent {
    protected FirmwareUpdateComponent(GattConnection connection, int id) {
        super(connection, id);
    }

    public abstract int performUpdate(FirmwareInfo firmwareDetails, FirmwareData cipherComponent) throws InterruptedException, DeviceErrorSource;
}
