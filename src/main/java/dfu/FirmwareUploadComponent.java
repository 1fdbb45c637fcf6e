/*
 * An abstract upload step shared by firmware transfer protocols. It fixes only the connection and
 * interface id, through BaseComponent, and declares upload for subclasses such as
 * FirmwareUploadV1Component to implement. The constructor is package-private, so every
 * implementation lives in the dfu package.
 */
package dfu;

import java.io.IOException;

import ble.GattConnection;
import component.BaseComponent;
import auth.FirmwareData;
import app.firmware.FileManagerDevice;
import app.firmware.FirmwareStreamSource;

/**
 * Base for components that send a firmware image to the device over a GATT connection; subclasses
 * define the transfer protocol in upload.
 */
public abstract class FirmwareUploadComponent extends BaseComponent {

    FirmwareUploadComponent(GattConnection connection, int id) {
        super(connection, id);
    }

    /**
     * Uploads the firmware image.
     *
     * @param entity   the {@link FirmwareStreamSource}.
     * @param data     the {@link FirmwareData}.
     * @param callback the listener receiving the uploaded fraction, may be null.
     * @return the upload result code.
     * @throws InterruptedException  if current task was interrupted.
     */
    public abstract int upload(FirmwareStreamSource entity, FirmwareData data, FileManagerDevice.ProgressListener callback) throws IOException, InterruptedException;

}
