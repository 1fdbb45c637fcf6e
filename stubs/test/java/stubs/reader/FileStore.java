/*
 * Stand-in reader (a device, not rebuilt): the reader's file store. See StandInReader.
 */
package stubs.reader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The files a reader holds, (major, minor) to bytes, in a store of a given capacity. The reader
 * lists them as entries of 23 bytes, little-endian: major u16, minor u8, size u32, md5[16].
 */
public final class FileStore {

    private final Map<Integer, byte[]> files = new TreeMap<>();
    private int capacity = 1 << 20;

    private static int key(int major, int minor) {
        return (major & 0xFFFF) << 8 | (minor & 0xFF);
    }

    public synchronized byte[] get(int major, int minor) {
        byte[] content = files.get(key(major, minor));
        return content == null ? null : content.clone();
    }

    public synchronized void put(int major, int minor, byte[] content) {
        files.put(key(major, minor), content.clone());
    }

    public synchronized boolean remove(int major, int minor) {
        return files.remove(key(major, minor)) != null;
    }

    /**
     * The store's size in bytes: an upload that would take more is refused with "no space".
     */
    public synchronized void capacity(int bytes) {
        capacity = bytes;
    }

    synchronized boolean fits(int major, int minor, int size) {
        long used = 0;
        for (Map.Entry<Integer, byte[]> file : files.entrySet()) {
            if (file.getKey() != key(major, minor)) {
                used += file.getValue().length;
            }
        }
        return used + size <= capacity;
    }

    /**
     * Whether a file of this major is stored, as the image of the firmware of that revision.
     */
    synchronized boolean holds(int major) {
        for (int key : files.keySet()) {
            if (key >> 8 == major) {
                return true;
            }
        }
        return false;
    }

    synchronized boolean move(int srcMajor, int srcMinor, int dstMajor, int dstMinor) {
        byte[] content = files.remove(key(srcMajor, srcMinor));
        if (content == null) {
            return false;
        }
        files.put(key(dstMajor, dstMinor), content);
        return true;
    }

    /**
     * The list entries, in (major, minor) order.
     */
    synchronized List<byte[]> entries() {
        List<byte[]> entries = new ArrayList<>();
        for (Map.Entry<Integer, byte[]> file : files.entrySet()) {
            entries.add(ByteBuffer.allocate(23).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) (file.getKey() >> 8)).put((byte) (int) file.getKey())
                    .putInt(file.getValue().length).put(md5(file.getValue())).array());
        }
        return entries;
    }

    static byte[] md5(byte[] content) {
        try {
            return MessageDigest.getInstance("MD5").digest(content);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
