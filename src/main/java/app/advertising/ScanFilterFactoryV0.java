/*
 * Builds no scan filters: every call returns a new, empty and mutable list, so callers may add
 * their own filters to it.
 */
package app.advertising;

import android.bluetooth.le.ScanFilter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Filters for version 0 adverts. DeviceInfoParser reads no version 0 layout, so such adverts are
 * never listed and no filter is built for them, whatever fields are given.
 */
public final class ScanFilterFactoryV0 {

    public static Collection<ScanFilter> buildScanFilters(Object... fields) {
        return new ArrayList<>();
    }
}
