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
     * Both subclasses return 0 when the update completes.
     */
    public abstract int performUpdate(FirmwareData firmware) throws InterruptedException, DeviceErrorSource;
}
