/*
 * Immutable pair of the GATT status and the MTU that an MTU request reported.
 */
package results;

/**
 * Outcome of an MTU request: the GATT status and the MTU in force.
 */
public final class MtuResult {
    private final int status;
    private final int mtu;

    public MtuResult(int status, int mtu) {
        this.status = status;
        this.mtu = mtu;
    }

    public int getStatus() {
        return status;
    }

    public int getMtu() {
        return mtu;
    }
}
