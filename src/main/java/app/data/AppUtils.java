/*
 * Small stateless helpers for the data layer. They turn the device's ANDROID_ID setting into
 * bytes, map a hardware revision read from DeviceInfo to a localized device name, and run
 * predicate and mapper loops over iterables. They also read whole streams or ConfigSource contents
 * into memory, where each reader builds on the next: readString decodes what readBytes returns,
 * and readBytes opens the source, passes it to readStream and then closes it. getConfigMimeType
 * scans a zip stream's entry names to choose which configuration MIME type string resource
 * applies.
 */
package app.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.R;

import rules.Predicate;

import mapping.Mapper;

import source.ConfigSource;

import util.hex.Bytes;

import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Misc utilities.
 */
public final class AppUtils {

    /**
     * Left-pads the ANDROID_ID with '0' to at least 16 hex digits, then adds one more '0' if the
     * length is odd, so the result is always at least 8 bytes. For example, a 17-digit id becomes
     * 18 digits and 9 bytes. Content that is not hex makes fromHex throw.
     */
    public static byte[] getAndroidIdBytes(Context context) {
        StringBuilder builder = new StringBuilder(getAndroidId(context));
        // Ensure that length is at least 16.
        while (builder.length() < 16)
            builder.insert(0, '0');
        // Ensure that length is even.
        if (builder.length() % 2 != 0)
            builder.insert(0, '0');
        return Bytes.fromHex(builder.toString());
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static <T> boolean anyMatch(Iterable<T> iterable, Predicate<T> predicate) {
        Objects.requireNonNull(iterable);
        Objects.requireNonNull(predicate);
        for (T item : iterable)
            if (predicate.matches(item))
                return true;
        return false;
    }

    /**
     * The hwRev value is compared with character codes, so a revision stored as 'K' (75) selects
     * the mr100 name. A missing key yields the default -1, which, like any unlisted revision,
     * leaves nameId at -1 and ends in the exception below.
     */
    public static String getDeviceTypeName(Context context, DeviceInfo deviceInfo) {
        int hardwareRevision = deviceInfo.getInt("hwRev", -1);
        int nameId = -1;

        switch (hardwareRevision) {
        case 'B':
        case 'H':
            nameId = R.string.device_type_mr1_ble;
            break;
        case 'C':
        case 'I':
            nameId = R.string.device_type_mr1;
            break;
        case 'D':
            nameId = R.string.device_type_mr1_mriya;
            break;
        case 'F':
            nameId = R.string.device_type_mr1_cotag;
            break;
        case 'J':
            nameId = R.string.device_type_mr100_multi;
            break;
        case 'K':
            nameId = R.string.device_type_mr100;
            break;
        case 'L':
            nameId = R.string.device_type_mr100_lite;
            break;
        }

        if (nameId < 0) throw new IllegalStateException(
                "Unknown hardware revision: " + hardwareRevision + " of device " + deviceInfo
        );
        return context.getString(nameId);
    }

    public static <T> void filterInto(Iterable<T> iterable, Collection<T> collection, Predicate<T> predicate) {
        Objects.requireNonNull(iterable);
        Objects.requireNonNull(collection);
        Objects.requireNonNull(predicate);
        for (T item : iterable)
            if (predicate.matches(item))
                collection.add(item);
    }

    /**
     * Returns the first matching item in iteration order, or null when no item matches.
     */
    public static <T> T findFirst(Iterable<T> iterable, Predicate<T> predicate) {
        Objects.requireNonNull(iterable);
        Objects.requireNonNull(predicate);
        for (T item : iterable)
            if (predicate.matches(item))
                return item;
        return null;
    }

    public static <I, O> void mapInto(Iterable<I> iterable, Collection<O> collection, Mapper<I, O> mapper) {
        Objects.requireNonNull(iterable);
        Objects.requireNonNull(collection);
        Objects.requireNonNull(mapper);
        for (I item : iterable)
            collection.add(mapper.map(item));
    }

    /**
     * Copies the stream in 1024-byte chunks until read reports -1, and an empty stream gives an
     * empty array. The caller keeps ownership of the stream, which is left open here.
     */
    public static byte[] readStream(InputStream stream) throws IOException {
        Objects.requireNonNull(stream);
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            while (true) {
                int readCount = stream.read(buffer);
                if (readCount == -1) break;
                out.write(buffer, 0, readCount);
            }
            out.flush();
            return out.toByteArray();
        }
    }

    public static byte[] readBytes(ConfigSource source) throws IOException {
        Objects.requireNonNull(source);
        // try-with-resources closes the stream that source.open() returned, even when reading
        // fails.
        try (InputStream stream = source.open()) {
            return readStream(stream);
        }
    }

    public static String readString(ConfigSource source, Charset charset) throws IOException {
        Objects.requireNonNull(source);
        Objects.requireNonNull(charset);
        return new String(readBytes(source), charset);
    }

    /**
     * The first entry named configuration.json or configuration.1, in archive order, decides the
     * result, and other entries are skipped. Null comes back when neither name occurs or when
     * reading fails; in the failure case the error is only logged. Closing the ZipInputStream also
     * closes the given stream.
     */
    public static String getConfigMimeType(InputStream stream, Resources resources) {
        try (ZipInputStream zipStream = new ZipInputStream(stream)) {
            while (true) {
                ZipEntry entry = zipStream.getNextEntry();
                if (entry == null) break;

                String entryName = entry.getName();
                zipStream.closeEntry();

                if (entryName.equals("configuration.json"))
                    return resources.getString(R.string.ind_config_mime);
                if (entryName.equals("configuration.1"))
                    return resources.getString(R.string.mr_config_mime);
            }
        } catch (IOException exc) {
            Logger.error("Utils", "", exc);
        }

        return null;
    }
}
