/*
 * Holds only the GATT status of a descriptor write, for callers to check.
 */
package results;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * Outcome of a descriptor write: the GATT status of writing the descriptor.
 */
public final class DescriptorResponse {
    private final int status;

    public DescriptorResponse(int status, BluetoothGattDescriptor descriptor) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
