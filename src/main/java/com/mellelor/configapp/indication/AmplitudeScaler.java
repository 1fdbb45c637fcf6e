/*
 * Scales down 16-bit sound data whose peak exceeds maxAmplitude. wrap reads the whole source once,
 * checks the three-byte header (version 1, size code 0, rate code 0) and tracks the largest
 * absolute sample. It then returns either the source unchanged or a new source that, on each open,
 * emits a fixed header and passes the remaining bytes through ScalingInputStream with the factor.
 */
package com.mellelor.configapp.indication;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import lombok.SneakyThrows;
import source.ConfigSource;

class AmplitudeScaler extends StreamFilter {

    /**
     * Largest absolute sample value allowed; a louder source gets a factor below 1.
     */
    private final int maxAmplitude;

    AmplitudeScaler(int maxAmplitude) {
        this.maxAmplitude = maxAmplitude;
    }

    /**
     * skip may skip fewer bytes than asked, so the loop repeats until all three header bytes are
     * consumed; the header 1,0,0 put in their place is the only one wrap accepts.
     */
    private static InputStream scaledStream(ConfigSource src, float k) throws IOException {
        InputStream base = src.open();
        int n = 0;
        while (n < 3) {
            n += (int) base.skip(3 - n);
        }
        // Rewrite original header bytes
        ByteArrayInputStream head = new ByteArrayInputStream(new byte[]{1, 0, 0});
        return new SequenceInputStream(head, new ScalingInputStream(base, k));
    }

    @Override
    @SneakyThrows
    ConfigSource wrap(ConfigSource source) {
        /* Determine peak amplitude by scanning whole stream */
        int peak = 0;
        try (DataInputStream in = new DataInputStream(source.open())) {
            int version = in.readUnsignedByte();
            if (version != 1) {
                throw new IOException("Unsupported DSS version: " + version);
            }
            int sampleSize = in.readUnsignedByte();
            if (sampleSize != 0) {
                throw new IOException("Unsupported DSS sample size code: " + sampleSize);
            }
            int sampleRate = in.readUnsignedByte();
            if (sampleRate != 0) {
                throw new IOException("Unsupported DSS sample rate code: " + sampleRate);
            }
            while (true) {
                try {
                    // readShort is big-endian, so reverseBytes makes each sample little-endian;
                    // abs runs on the widened int, so -32768 gives 32768.
                    peak = Math.max(
                            Math.abs(Short.reverseBytes(in.readShort())),
                            peak);
                } catch (EOFException e) {
                    break;
                }
            }
        }
        // Example: peak 20000 with maxAmplitude 10000 gives k = 0.5; a peak at or below the limit,
        // including 0, gives 1.0.
        float k = (peak > maxAmplitude)
                ? (float) maxAmplitude / (float) peak
                : 1.0f;

        // If factor == 1.0f, just return same object without wrapper.
        if (k == 1.0f) {
            return source;
        }
        return () -> scaledStream(source, k);
    }
}
