/*
 * Holds the result of a config build: a root ConfigFile plus a read-only view of the other files.
 * Each ConfigFile wraps a ConfigSource and computes its digest and byte length in one read,
 * caching both on the first request.
 */
package com.mellelor.configapp.indication;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import source.ConfigSource;

public class FirmwareConfig {
    public final ConfigFile root;
    public final Collection<ConfigFile> files;

    FirmwareConfig(ConfigFile fs, Collection<ConfigFile> cs) {
        this.root = fs;
        
        Objects.requireNonNull(cs);
        // A read-only view, so changes made through the caller's collection still show here.
        this.files = Collections.unmodifiableCollection(cs);
    }

    public static class ConfigFile implements ConfigSource {
        private final String name;
        /**
         * Null for rule sounds; 0 for the fallback sound and 2 for the root.
         */
        private final Short code;
        private final ConfigSource source;
        private final MessageDigest digest;
        
        /**
         * Both stay null until the first computeDigest and are then set together.
         */
        private Integer length;
        private byte[] digestBytes;

        ConfigFile(String name, Short code, ConfigSource source, MessageDigest digest) {
            Objects.requireNonNull(name);
            this.name = name;
            this.code = code;

            Objects.requireNonNull(source);
            this.source = source;

            Objects.requireNonNull(digest);
            this.digest = digest;
            
            length = null;
            digestBytes = null;
        }
        
        private void computeDigest() throws IOException {
            // Reset first so state left in the digest does not mix into this file's result. If
            // reading fails, both caches stay null and the next call retries.
            digest.reset();
            
            try (InputStream stream = source.open()) {
                byte[] bytes = new byte[1024];
                
                int total = 0;
                int readed;
                while ((readed = stream.read(bytes)) != -1) {
                    digest.update(bytes, 0, readed);
                    total += readed;
                }
                
                digestBytes = digest.digest();
                length = total;
            }
        }

        @Override
        public InputStream open() throws IOException {
            // Opens the underlying source directly; cached digest and length play no part here.
            return this.source.open();
        }

        public byte[] getDigest() throws IOException {
            if (digestBytes == null) {
                computeDigest();
            }

            return digestBytes;
        }

        public Short getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        /**
         * A 2500-byte source yields 2500 here, for example read as chunks of 1024, 1024 and 452.
         */
        public int getLength() throws IOException {
            if (length == null) {
                computeDigest();
            }
            
            return length;
        }
    }
}
