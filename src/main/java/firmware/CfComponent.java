/*
 * Base for components that check firmware over a GattConnection: subclasses pass the connection
 * and id to BaseComponent and implement checkFirmware with a cipher.
 */
package firmware;

import ble.GattConnection;
import component.BaseComponent;
import auth.FirmwareData;
import errors.DeviceErrorSource;

public abstract class CfComponent extends BaseComponent {

    protected CfComponent(GattConnection connection, int id) {
        super(connection, id);
    }

    /**
     * Both subclasses return 0 when the check passes.
     */
    public abstract int checkFirmware(FirmwareData cipher) throws InterruptedException, DeviceErrorSource;
}
