package app.data;

import java.nio.ByteOrder;

/**
 * Provides access to ordered bytes.
 */
public interface OrderedBytes {

    /**
     * Returns the data of this object in the given order.
     * @param order the order of the data to return
     * @return the data of this object in the given order
     */
    byte[] toBytes(ByteOrder order);
}
