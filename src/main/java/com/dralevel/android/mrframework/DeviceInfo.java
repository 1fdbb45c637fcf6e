/*
 * Wraps a Bluetooth device with a Bundle of metadata so the pair can be passed between components
 * as a Parcelable or as a single Bundle. Equality and hashing look inside the Bundle, recursing
 * into nested Bundles and comparing arrays by content, so two instances built from separately
 * parceled copies still compare equal. The CREATOR reads the device and then the Bundle, in the
 * same order that writeToParcel writes them. The static constants are metadata keys and code
 * values for callers; this class does not read them itself.
 */
package com.dralevel.android.mrframework;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

@Keep
public final class DeviceInfo implements Parcelable {

    public final static String KEY_HW_REVISION = "hwRev";
    public final static String KEY_FW_REVISION = "fwRev";
    public final static String KEY_SERIAL_NUMBER = "serialNumber";
    public final static String KEY_RSSI = "RSSI";
    public final static String KEY_NORMALIZED_RSSI = "normalizedRSSI";
    public final static String KEY_REQUIRED_RSSI = "requiredRSSI";
    public final static String KEY_REQUIRED_DISTANCE = "requiredDistance";
    public final static String KEY_ACCESS_POLICY = "accessPolicy";
    public final static String KEY_ADV_VER_CODE = "advVerCode";
    public final static String KEY_PROPERTIES = "properties";
    public final static String KEY_BLUETOOTH_DEVICE = "bluetoothDevice";
    public final static String KEY_SERVER_GUID = "serverGUID";
    public final static String KEY_INFO_SOURCE = "infoSource";

    public final static int HARDWARE_MR1_BLE_4XX = 72;
    public final static int HARDWARE_MR1_4XX = 73;
    public final static int HARDWARE_MR1_MRIYA = 68;
    public final static int HARDWARE_MR1_BLE_2XX = 66;
    public final static int HARDWARE_MR1_2XX = 67;
    public final static int HARDWARE_MR100 = 75;
    public final static int HARDWARE_MR100_LITE = 76;
    public final static int HARDWARE_MR100_MULTI = 74;
    public final static int HARDWARE_MR1_COTAG = 70;

    public final static int INFO_SOURCE_INVALID = -1;
    public final static int INFO_SOURCE_HCE = 1;
    public final static int INFO_SOURCE_BLE = 0;

    public final static int ACCESS_POLICY_APP_ON_SCREEN = 0;
    public final static int ACCESS_POLICY_DEVICE_UNLOCKED = 1;
    public final static int ACCESS_POLICY_DEVICE_LOCKED = 2;

    public final static int PROPERTY_SECURE_REQUIRED = 2;
    public final static int PROPERTY_FOREGROUND_REQUIRED = 4;
    public final static int PROPERTY_LICENSE_SDK = 8;
    public final static int PROPERTY_UNLOCK_REQUIRED = 1;
    public final static int PROPERTY_HCE_SUPPORTED = 16;

    public final static int ADV_VER_UNKNOWN = -1;
    public final static int ADV_VER_2 = 1;
    public final static int ADV_VER_3 = 2;
    public final static int ADV_VER_1 = 0;
    public final static int ADV_VER_4 = 3;

    private final BluetoothDevice mDevice;
    private final Bundle mBundle;

    /**
     * Reads the fields in the order writeToParcel wrote them; swapping the two reads would break
     * every round trip.
     */
    public static final Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        public DeviceInfo createFromParcel(Parcel in) {
            BluetoothDevice device = in.readParcelable(
                    BluetoothDevice.class.getClassLoader());
            Bundle bundle = in.readBundle(
                    DeviceInfo.class.getClassLoader());

            return new DeviceInfo(device, bundle);
        }

        public DeviceInfo[] newArray(int size) { return new DeviceInfo[size]; }
    };

    /**
     * Both arguments must be non-null. The Bundle is stored as given, so later changes a caller
     * makes to it show through getters, equals and hashCode.
     */
    public DeviceInfo(BluetoothDevice device, Bundle bundle) {
        Objects.requireNonNull(device);
        mDevice = device;

        Objects.requireNonNull(bundle);
        mBundle = bundle;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) return true;

        // The instanceof test also returns false for null.
        if (!(obj instanceof DeviceInfo)) return false;

        DeviceInfo other = (DeviceInfo) obj;

        // The Bundles are compared with equalBundles because Bundle.equals compares by identity.
        return other.mDevice.equals(mDevice) && equalBundles(other.mBundle, mBundle);
    }

    public BluetoothDevice getBluetoothDevice() { return mDevice; }

    public byte[] getByteArray(String key) { return mBundle.getByteArray(key); }
    public int getInt(String key, int defaultValue) { return mBundle.getInt(key, defaultValue); }

    @Override public int hashCode() {
        // Hashes the Bundle by content through bundleHash, so instances equal under equals get the
        // same hash.
        return Objects.hash(mDevice, bundleHash(mBundle));
    }

    public Bundle toBundle() {
        // Copies into a new Bundle so that adding the device entry leaves mBundle unchanged.
        Bundle bundle = new Bundle(mBundle);
        bundle.putParcelable(KEY_BLUETOOTH_DEVICE, mDevice);
        return bundle;
    }

    @Override public String toString() {
        return DeviceInfo.class.getName() + ": { " + mDevice + ", meta: " + mBundle + " }";
    }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDevice, flags);
        dest.writeBundle(mBundle);
    }

    /**
     * Example: a Bundle whose only entry is "a" mapped to null gives 1*31 + hashCode("a"), where
     * hashCode("a") = 31 + 97 = 128, so 159, and then 159*31 + 0 = 4929.
     */
    private static int bundleHash(Bundle bundle) {
        int hash = 1;

        // Keys are sorted so the hash does not depend on the bundle's iteration order.
        for (String key: new TreeSet<>(bundle.keySet())) {
            hash = hash * 31 + hashCode(key);
            hash = hash * 31 + hashCode(bundle.get(key));
        }

        return hash;
    }

    private static boolean equalBundles(Bundle o1, Bundle o2) {
        // When the sizes match and every key in the union is in both Bundles, the two key sets are
        // equal.
        if (o1.size() != o2.size()) return false;

        Set<String> keys = new HashSet<>(o1.keySet());
        keys.addAll(o2.keySet());

        for (String key: keys) {
            if (!o1.containsKey(key) || !o2.containsKey(key)) return false;

            Object arg1 = o1.get(key);
            Object arg2 = o2.get(key);

            // Values must have the same runtime class, so an Integer 1 and a Long 1 differ, and
            // null matches only null.
            if (!Objects.equals(

                    arg1 == null ? null : arg1.getClass(),
                    arg2 == null ? null : arg2.getClass()

            )) return false;

            // After the class check, arg2 is also a Bundle here, so the cast is valid.
            if (arg1 instanceof Bundle &&
                    !equalBundles((Bundle) arg1, (Bundle) arg2)) return false;

            // deepEquals compares arrays element by element, so byte[] values match by content.
            // Bundles, which compare by identity, were compared by content above.
            if (!(arg1 instanceof Bundle) && !Objects.deepEquals(arg1, arg2)) return false;
        }

        return true;
    }

    /**
     * null hashes to 0, and Bundle, byte[] and other arrays are hashed by content, as equalBundles
     * compares them. Anything else goes through Objects.hash, which gives 31 + obj.hashCode().
     */
    private static int hashCode(Object obj) {
        if (obj == null) return 0;

        if (obj instanceof Bundle) return bundleHash((Bundle) obj);
        if (obj instanceof byte[]) return Arrays.hashCode((byte[]) obj);
        // Wrapping the array in an Object[] lets deepHashCode hash a primitive array such as int[]
        // by content, matching Objects.deepEquals in equalBundles.
        if (obj.getClass().isArray()) return Arrays.deepHashCode(new Object[]{obj});

        return Objects.hash(obj);
    }
}
