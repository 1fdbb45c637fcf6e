/*
 * Keeps per-reader keys in a private SharedPreferences file, keyed by Bluetooth address and stored
 * as hex strings. savePassword derives a key with deriveKey and stores its hex, and getKey
 * reverses that with Bytes.fromHex. Writes use apply, so reads in this process see them at once
 * while the disk write happens asynchronously. flush commits synchronously.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import util.hex.Bytes;

/**
 * The readers' keys, stored per Bluetooth address. A key is the 16-byte AES key derived from
 * the reader's password. A change is seen at once and is written to disk in the background, or
 * by {@link #flush()}.
 */
public final class ConfigStore {

    private static final String PREFERENCES = "reader_keys";

    private final SharedPreferences preferences;

    public ConfigStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Returns the stored key of the reader, or null when there is none. */
    @Nullable
    public byte[] getKey(String address) {
        String hex = preferences.getString(address, null);
        return hex == null ? null : Bytes.fromHex(hex);
    }

    public void savePassword(String address, String password) {
        // Saving again for the same address replaces the old key; only the derived key's hex is
        // stored, never the password.
        preferences.edit().putString(address, Bytes.toHex(deriveKey(password))).apply();
    }

    public void removeKey(String address) {
        preferences.edit().remove(address).apply();
    }

    /** The reader's key for a password: the MD5 digest of its UTF-8 bytes. */
    public byte[] deriveKey(String password) {
        try {
            return MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    /** Writes the changes to disk and waits for it. */
    public void flush() {
        preferences.edit().commit();
    }
}
