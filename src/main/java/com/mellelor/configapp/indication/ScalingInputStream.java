/*
 * Reads 16-bit little-endian samples, multiplies each by a fixed non-negative factor, clamps the
 * result to the signed 16-bit range and hands it back byte by byte, low byte first. read() fetches
 * a new sample only on even calls and serves the odd call from lastSample; end of input returns
 * -1.
 */
package com.mellelor.configapp.indication;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

class ScalingInputStream extends InputStream {

    private final DataInputStream input;

    private final float factor;
    private int readCount = 0;
    private short lastSample = 0;

    ScalingInputStream(final InputStream input, final float factor) {
        if (factor < 0)
            throw new IllegalArgumentException("Factor must be positive! Found: " + factor);
        this.input =
                (input instanceof DataInputStream)
                        ? (DataInputStream) input
                        : new DataInputStream(Objects.requireNonNull(input));
        this.factor = factor;
    }

    @Override
    public void close() throws IOException {
        super.close();
        input.close();
    }

    @Override
    public int read() throws IOException {
        try {
            if (readCount % 2 == 0) {
                // A scaled value beyond the 16-bit range is clipped to its nearest end.
                lastSample = (short) Math.max(Short.MIN_VALUE,
                        Math.min(Short.MAX_VALUE, Short.reverseBytes(this.input.readShort()) * factor));
            }

            // An even count shifts by 0 and an odd count by 8, so lastSample 0x1234 yields 0x34
            // and then 0x12.
            return (lastSample >> ((readCount++ % 2) * 8)) & 0xFF;
        } catch (EOFException _ex) {
            return -1;
        }
    }
}
