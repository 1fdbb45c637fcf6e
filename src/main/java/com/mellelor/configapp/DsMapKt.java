/*
 * Typed getters and a reader for DSMap2. readDsMap parses a header, a version byte that must be 2,
 * an entry count and a table of key, offset and length triples. It then reads the values block
 * that follows, handing each entry's bytes to an optional EntryReader and falling back to
 * ByteArrayValue. The getters look a key up and cast the stored value; they return null when the
 * key is absent and throw ClassCastException for a value of another type.
 */
package com.mellelor.configapp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import logging.Logger;

public final class DsMapKt {
    public static final Boolean getBoolean(
        DSMap2 dsMap,
        short key
    ) {
        DSMap2.Writable obj = dsMap.getEntry(key);
        return obj == null ? null : ((BooleanValue) obj).getValue();
    }

    public static final Byte getByte(
        DSMap2 dsMap,
        short key
    ) {
        DSMap2.Writable obj = dsMap.getEntry(key);
        return obj == null ? null : ((ByteValue) obj).getValue();
    }

    public static final DSMap2 getDsMap(
        DSMap2 dsMap,
        short key
    ) {
        DSMap2.Writable obj = dsMap.getEntry(key);
        return obj == null ? null : ((DsMapValue) obj).getDsMap();
    }

    public static final DSMap2 readDsMap(
        InputStream input,
        ByteOrder endianness,
        DSMap2.EntryReader customEntryReader
    ) throws IOException {
        DataInputStream dis = new DataInputStream(input);

        short dsMapHeader = EndianKt.orderShortRead(dis.readShort(), endianness);

        byte version = dis.readByte();
        if (version != 2) {
            throw new IllegalStateException(
                "Illegal DSMap version. Expected 2, found " + ((int) version) + "."
            );
        }

        short filledCount = EndianKt.orderShortRead(dis.readShort(), endianness);

        short key;
        short offset;
        short length;
        Map<Short, Map<Short, Set<Short>>> offsetToLengthToKeysMapMap;
        short offsetToLengthToKeysMapMapIdx;

        // Entries are grouped by offset, then by length. TreeMap sorts offsets as signed shorts,
        // so the values block is read in ascending offset order.
        offsetToLengthToKeysMapMap = new TreeMap<>();
        offsetToLengthToKeysMapMapIdx = 0;

        while (offsetToLengthToKeysMapMapIdx < filledCount) {
            offsetToLengthToKeysMapMapIdx++;

            key = EndianKt.orderShortRead(dis.readShort(), endianness);
            offset = EndianKt.orderShortRead(dis.readShort(), endianness);
            length = EndianKt.orderShortRead(dis.readShort(), endianness);

            Map<Short, Set<Short>> lengthToKeysMapMap = offsetToLengthToKeysMapMap.get(offset);
            if (lengthToKeysMapMap == null) {
                lengthToKeysMapMap = new TreeMap<>();
                offsetToLengthToKeysMapMap.put(offset, lengthToKeysMapMap);
            }

            Set<Short> keys = lengthToKeysMapMap.get(length);
            if (keys == null) {
                keys = new HashSet<>();
                lengthToKeysMapMap.put(length, keys);
            }

            keys.add(key);
        }

        TreeMap<Short, Set<Short>> multimap;
        DSMap2 dsMap = new DSMap2();
        // Position within the values block, counted from the first byte after the entry table,
        // which is the point offsets are measured from.
        int readBlockOffset = 0;

        for (Map.Entry<Short, Map<Short, Set<Short>>> multimapEntry : offsetToLengthToKeysMapMap.entrySet()) {
            short readInfoAddress = multimapEntry.getKey();

            // A group that starts inside bytes already consumed throws. For example, after offset
            // 0 with a longest length of 4 the position is 4, so a next offset of 2 fails.
            if (readBlockOffset > readInfoAddress) {
                throw new IllegalStateException(
                    "Values read position is greater than next value offset. " +
                    "Position=" + readBlockOffset + ", " +
                    "offset=" + readInfoAddress
                );
            }

            if (readInfoAddress > readBlockOffset) {
                Logger.warn(
                    DSMap2.class.getSimpleName(),
                    "DSMap2 has unused spaces in values block. " +
                    "Current position=" + readBlockOffset + ", " +
                    "next offset=" + readInfoAddress
                );

                // Gap bytes are consumed and counted so the position again equals the next offset;
                // for example, position 4 and offset 6 skips 2 bytes.
                int unreadLength = ((int) readInfoAddress) - readBlockOffset;
                skipBytes(dis, unreadLength);
                readBlockOffset += unreadLength;
            }

            multimap = (TreeMap<Short, Set<Short>>) multimapEntry.getValue();

            // Only the longest length at an offset is read from the stream; shorter values at the
            // same offset are prefixes of it.
            short storageLength = multimap.lastKey();
            if (storageLength < 0) {
                throw new IllegalStateException(
                    "Illegal DSMap value length. " +
                    "Offset=" + readInfoAddress + ", " +
                    "length=" + storageLength
                );
            }
            byte[] tmpStorage = new byte[storageLength];
            dis.readFully(tmpStorage);

            readBlockOffset += storageLength;

            for (Map.Entry<Short, Set<Short>> lengthToKeysMapEntry : multimap.entrySet()) {
                // Arrays.copyOf takes the first valueLength bytes; with lengths 4 and 2 at one
                // offset, the length-2 key gets the first 2 of the 4 bytes read.
                int valueLength = lengthToKeysMapEntry.getKey() & 0xFFFF;
                Set<Short> keysOfLength = lengthToKeysMapEntry.getValue();
                byte[] data = Arrays.copyOf(tmpStorage, valueLength);

                // All keys with the same offset and length share one data array, but each key gets
                // its own stream over it.
                for (short entryKey : keysOfLength) {
                    try (ByteArrayInputStream bais = new ByteArrayInputStream(data)) {
                        DSMap2.Writable value = null;
                        if (customEntryReader != null) {
                            value = customEntryReader.readEntry(entryKey, bais);
                        }
                        // A null from the custom reader, or no reader at all, keeps the raw bytes
                        // as a ByteArrayValue.
                        if (value == null) {
                            value = new ByteArrayValue(data);
                        }
                        dsMap.putEntry(entryKey, value);
                    }
                }
            }
        }

        return dsMap;
    }

    /**
     * Reads and discards n bytes; readFully throws EOFException if the stream ends first. Zero
     * does nothing and a negative n is rejected.
     */
    private static final void skipBytes(
        DataInputStream dis,
        int n
    ) throws IOException {
        if (n < 0) {
            throw new IllegalArgumentException("Negative length");
        }

        if (n == 0) {
            return;
        }

        byte[] skipped = new byte[n];
        dis.readFully(skipped);
    }
}
