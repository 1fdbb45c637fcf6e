/*
 * Describes a sound played count times from a named config source and serialises it for the config
 * file. In the output the sound is identified by the MD5 of its content rather than by its name;
 * the name is available only through getName.
 */
package com.mellelor.configapp.indication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import source.ConfigSource;
import logging.Logger;

/**
 * Serialises as a 1 marker byte, the low byte of count, the MD5 of the source's whole content, then
 * delta as 4 bytes in the given order: 1 + 1 + 16 + 4 = 22 bytes.
 */
class DiscreteSoundEffect extends SoundEffect {
    private final String name;
    private final ConfigSource source;
    private final int count;
    private final int delta;

    DiscreteSoundEffect(String name, ConfigSource source, int count, int delta) {
        Objects.requireNonNull(name);
        this.name = name;

        Objects.requireNonNull(source);
        this.source = source;

        this.count = count;
        this.delta = delta;
    }

    @Override
    public byte[] toBytes(ByteOrder byteOrder) {
        try (ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream()) {
            dataBuffer.write(1);
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so count 0x1A5 is written
            // as 0xA5.
            dataBuffer.write(count);

            try {
                // MD5 is an algorithm every Java platform must provide, so the
                // NoSuchAlgorithmException branch is not expected to run.
                MessageDigest digest = MessageDigest.getInstance("MD5");

                // Reads in chunks of 1024 bytes and feeds only the bytes actually read each time.
                byte[] bytes = new byte[1024];

                // The source is read to its end on every call, so the digest reflects its current
                // content.
                try (InputStream stream = getSource().open()) {
                    int readed;
                    while ((readed = stream.read(bytes)) != -1)
                        digest.update(bytes, 0, readed);
                }

                // digest() yields 16 bytes; a new MessageDigest is created on every call.
                dataBuffer.write(digest.digest());
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }

            // A delta of 1000 gives 00 00 03 E8 in big-endian order and E8 03 00 00 in
            // little-endian order.
            ByteBuffer buffer = ByteBuffer.allocate(4).order(byteOrder);
            buffer.putInt(delta);
            dataBuffer.write(buffer.array());
            
            dataBuffer.flush();
            
            return dataBuffer.toByteArray();
        } catch (IOException e) {
            Logger.error("FirmwareUpdateRules", "", e);
            // An IOException while reading the source yields null instead of an exception.
            return null;
        }
    }

    ConfigSource getSource() {
        return source;
    }
    
    String getName() {
        return name;
    }
}
