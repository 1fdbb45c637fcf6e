/*
 * Reads JSON values stored as hex strings and returns them as bytes, checking their size. The
 * required getters throw JSONException when a value is missing, is not hex, or has the wrong
 * length. The optional getters return null when the name is absent, but still throw for a value
 * that is present and malformed.
 */
package com.mellelor.configapp.readerconfig;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import util.hex.Bytes;

final class JsonValues {
    static byte[] getHexBytes(JSONObject object, String name) throws JSONException {
        Objects.requireNonNull(object);
        Objects.requireNonNull(name);
        String value = object.getString(name);
        // Non-hex text is rejected before decoding, so fromHex only ever sees hex strings.
        if (!Bytes.isHex(value)) {
            throw new JSONException("Value named " + name + " is not a hexadecimal string");
        }
        return Bytes.fromHex(value);
    }

    static byte getByte(JSONObject object, String name) throws JSONException {
        byte[] bytes = getHexBytes(object, name);
        // Exactly one byte is required: "7f" passes, while "" or "0102" throws.
        if (bytes.length != 1) {
            throw new JSONException("Value named " + name + " is not a byte");
        }
        byte value = bytes[0];
        return value;
    }

    static Boolean getBoolean(JSONObject object, String name) throws JSONException {
        Byte value = getOptionalByte(object, name);
        // Absent gives null, "00" gives false, and any other single byte gives true.
        return value == null ? null : value != 0;
    }

    static byte[] getOptionalHexBytes(JSONObject object, String name) throws JSONException {
        Objects.requireNonNull(object);
        Objects.requireNonNull(name);
        return !object.has(name) ? null : getHexBytes(object, name);
    }

    static Byte getOptionalByte(JSONObject object, String name) throws JSONException {
        byte[] bytes = getOptionalHexBytes(object, name);
        if (bytes == null) {
            return null;
        }
        if (bytes.length != 1) {
            throw new JSONException("Value named " + name + " is not a byte");
        }
        return bytes[0];
    }

    static Short getOptionalShort(JSONObject object, String name) throws JSONException {
        byte[] bytes = getOptionalHexBytes(object, name);
        if (bytes == null) {
            return null;
        }
        if (bytes.length != 2) {
            throw new JSONException("Value named " + name + " is not a short");
        }
        // Big-endian: "12ab" gives 0x12ab. Masking the low byte stops sign extension from
        // overwriting the high bits, so "00ff" gives 255 and not -1.
        return (short)((bytes[0] << 8) | (bytes[1] & 0xFF));
    }
}
