/*
 * Keeps a set of 16-byte entries in keys.raw under the app's files directory and answers whether a
 * given digest belongs to it. The set is read lazily on the first saveKeys or isKeyAccepted call
 * and then kept in memory. saveKeys merges new entries, rewrites the whole file and notifies
 * listeners, but only when something was actually added. encryptKey returns an MD5 digest, which
 * is exactly the 16-byte form isKeyAccepted demands. Every public method synchronizes on the
 * store, so loading, merging and listener changes run one at a time.
 */
package com.mellelor.configapp;

import android.content.Context;

import com.mellelor.configapp.firmwares.FirmwareKeysProvider;
import com.mellelor.configapp.firmwares.FirmwareKeysProvider.KeysChangeListener;

import logging.Logger;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

final class FirmwareKeyStore implements FirmwareKeysProvider {
    private static final String TAG = "p";

    /**
     * All instances share this digest, and the static initializer fails class loading with a
     * RuntimeException if MD5 is unavailable.
     */
    private static final MessageDigest md5Digest;

    static {
        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps a byte array so that sets compare entries by content rather than by array identity. It
     * keeps the array passed in without copying it.
     */
    private static class KeyDigest {

        private final byte[] bytes;

        private KeyDigest(byte[] bytes) {
            this.bytes = Objects.requireNonNull(bytes);
        }

        private byte[] getBytes() {
            return bytes;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof KeyDigest && Arrays.equals(((KeyDigest) o).bytes, bytes);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(bytes);
        }
    }

    private final Context appContext;
    private final Set<KeysChangeListener> listeners = new HashSet<>();
    /**
     * Null means the file has not been read yet. It is volatile because isKeyAccepted checks it
     * before taking the inner lock.
     */
    private volatile Set<KeyDigest> keys;

    FirmwareKeyStore(Context context) {
        appContext = Objects.requireNonNull(context).getApplicationContext();
        keys = null;
    }

    /**
     * Reads the file as back-to-back 16-byte records, and a missing file yields an empty set.
     */
    private static Set<KeyDigest> loadKeys(Context context) {
        final Set<KeyDigest> res = new HashSet<>();

        final File file = new File(Objects.requireNonNull(context).getFilesDir(), "keys.raw");
        if (!file.exists()) {
            return res;
        }

        try (final InputStream stream = new FileInputStream(file);
             final DataInputStream inputStream = new DataInputStream(stream)) {

            // The loop ends only by exception, because readFully throws EOFException at end of
            // file, even partway through a record. A 40-byte file therefore gives two entries, and
            // its trailing 8 bytes are dropped.
            while (true) {
                final byte[] buf = new byte[16];
                inputStream.readFully(buf); // May throw EOF
                res.add(new KeyDigest(buf));
            }
        } catch (EOFException e) {
            // nothing to do
        } catch (IOException e) {
            // On any other read error the entries read so far are kept and returned.
            Logger.error(TAG, "", e);
        }

        return res;
    }

    @Override
    public synchronized void saveKeys(byte[]... newKeys) {
        if (keys == null) {
            keys = loadKeys(appContext);
        }

        boolean isModified = false;
        for (byte[] newKey : newKeys) {
            // Set.add returns false for a duplicate, so isModified is true only if at least one
            // new entry arrived. Empty varargs writes nothing.
            isModified |= keys.add(new KeyDigest(newKey));
        }

        if (!isModified) {
            return;
        }

        try {
            final File appDir = appContext.getFilesDir();
            appDir.mkdirs();

            final File file = new File(appDir, "keys.raw");
            file.createNewFile();

            // FileOutputStream truncates the file, so the whole in-memory set is rewritten in
            // HashSet iteration order.
            try (FileOutputStream stream = new FileOutputStream(file)) {
                for (KeyDigest digest : keys) {
                    stream.write(digest.getBytes());
                }
            }

            // Listeners run only after a successful write. On IOException the new entries stay in
            // memory but are not saved and no one is notified.
            for (KeysChangeListener listener : listeners) {
                listener.onKeysChanged();
            }
        } catch (IOException e) {
            Logger.error(TAG, "", e);
        }
    }

    @Override
    public synchronized byte[] encryptKey(byte[] key) {
        return md5Digest.digest(Objects.requireNonNull(key));
    }

    @Override
    public synchronized boolean isKeyAccepted(byte[] digest) {
        // Requires exactly 16 bytes (the MD5 length) and throws before any file access otherwise.
        if (digest.length != md5Digest.getDigestLength()) {
            throw new IllegalStateException("Illegal digest length: " + digest.length);
        }

        if (keys == null) {
            synchronized (this) {
                if (keys == null) {
                    keys = loadKeys(appContext);
                }
            }
        }

        // A temporary KeyDigest lets the set find the entry by content.
        return keys.contains(new KeyDigest(digest));
    }

    @Override
    public synchronized void unregisterListener(KeysChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void registerListener(KeysChangeListener listener) {
        listeners.add(listener);
    }
}
