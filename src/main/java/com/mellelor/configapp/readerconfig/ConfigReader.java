/*
 * Turns a reader configuration into a little-endian binary encoding, and reads configurations back
 * from zip archives that hold a JSON entry. build first checks that the device capabilities allow
 * format version 2, then lets the entry write itself into a ConfigWriter and wraps the resulting
 * bytes as a source. isValid and parseConfig both locate the "configuration.1" entry through
 * unzipConfig and read it whole as UTF-8 JSON. isValid only reports whether that succeeded, while
 * parseConfig turns the JSON into a ReaderConfig and rethrows JSON errors as IOException.
 */
package com.mellelor.configapp.readerconfig;

import android.content.Context;

import com.dralevel.android.mrframework.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.zip.ZipInputStream;

import app.data.ByteArrayOpener;
import app.data.ZipEntryOpener;

import device.DeviceCapabilities;

import source.ConfigSource;

import encoding.ConfigWriter;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

class ConfigReader {
    static ConfigSource build(
        ReaderConfigEntry content,
        DeviceInfo info,
        DeviceCapabilities cap
    ) throws IOException {
        int ver = checkVersion(info, cap);
        if (ver != 2) {
            throw new IOException("Unsupported config version: " + ver);
        }

        ConfigWriter writer = new ConfigWriter();
        content.writeTo(writer);
        // The byte order is chosen here, when the collected entries are turned into bytes, not
        // when each entry is put.
        byte[] bytes = writer.toBytes(ByteOrder.LITTLE_ENDIAN);
        return new ByteArrayOpener(bytes);
    }

    /**
     * Returns false, after logging, when the entry is missing, unreadable or not a JSON object;
     * the parsed object itself is thrown away.
     */
    static boolean isValid(ConfigSource configSource) {
        try {
            readJson(unzipConfig(configSource), StandardCharsets.UTF_8);
            return true;
        } catch (IOException | JSONException e) {
            Logger.error("MrConfigBuilder", "", e);
            return false;
        }
    }

    private static JSONObject readJson(ConfigSource source, Charset encoding)
        throws IOException, JSONException {
       // The whole stream is buffered before decoding, so a multi-byte UTF-8 character split
       // across two 1024-byte reads is still decoded whole.
       try (
           var istr = source.open();
           var bos = new ByteArrayOutputStream()
       ) {
           byte[] buf = new byte[1024];
           int length;
           while ((length = istr.read(buf)) != -1) {
               bos.write(buf, 0, length);
           }
           bos.flush();
           // JSONObject throws JSONException unless the decoded text is a single JSON object.
           return new JSONObject(bos.toString(encoding.name()));
       }
    }

    private static int checkVersion(DeviceInfo info, DeviceCapabilities cap)
        throws IOException {
        // A null capabilities object fails here with NullPointerException, before any capability
        // is checked.
        Objects.requireNonNull(cap);
        // Capability 8 alone decides the version; any device without it is rejected with
        // IOException.
        if (cap.supports(8)) {
            return 2;
        } else {
            throw new IOException("Supported cfg ver for interfaces: " + cap + " not found.");
        }
    }

    /**
     * Walks the entries in archive order only to confirm that "configuration.1" exists. The
     * returned opener reopens the original source by entry name, so this stream is closed on
     * return.
     */
    private static ConfigSource unzipConfig(ConfigSource configSource) throws IOException {
        try (
            var istr = configSource.open();
            var zstr = new ZipInputStream(istr)
        ) {
            for (;;) {
                var entry = zstr.getNextEntry();
                // A null entry means the end of the archive was reached without a match.
                if (entry == null) {
                    throw new IOException("Required zip entry not found.");
                } else if (entry.getName().equals("configuration.1")) {
                    var zipEntryOpener = new ZipEntryOpener(configSource, "configuration.1");
                    return zipEntryOpener;
                } else {
                    // Skips the rest of this entry's data so that the next getNextEntry call
                    // starts at the following header.
                    zstr.closeEntry();
                }
            }
        }
    }

    static ReaderConfig parseConfig(
        Context context,
        ConfigSource source
    ) throws IOException {
        var jsonSource = unzipConfig(source);
        try {
            // A missing entry or a read failure surfaces as IOException from the calls above; only
            // JSON errors need wrapping here.
            return ReaderConfig.fromJson(readJson(jsonSource, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
