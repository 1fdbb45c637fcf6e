/*
 * Single-constant enum holding the v2 service UUID, plus a ParcelUuid form built once for APIs
 * that take ParcelUuid.
 */
package protocol;

import android.os.ParcelUuid;

import java.util.UUID;

/**
 * The reader's v2 GATT service. It has one characteristic, 0x0001 (see GattUtils.deriveUuid),
 * which every v2 component shares: each frame starts with the component id (u16 LE). Readers that
 * have it advertise it under company 1772.
 */
public enum FwUpdateService {
    /** The v2 service UUID, read by the components, the scan filters and the advert parser. */
    SERVICE(UUID.fromString("74630000-f0ec-4c6a-a63f-84fb9873879e"));

    /**
     * Built in static initialization after the enum constant exists, so SERVICE is never null
     * here.
     */
    public static final ParcelUuid SERVICE_UUID = new ParcelUuid(SERVICE.getUuid());

    private final UUID uuid;

    FwUpdateService(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }
}
