/*
 * Passes the short code straight to CodeKey and adds no behavior of its own.
 */
package com.mellelor.configapp.readerconfig;

/**
 * The 16-bit key of a reader config value: the indication package's key, under the name this
 * package uses.
 */
final class ConfigKey extends com.mellelor.configapp.indication.CodeKey {

    ConfigKey(short code) {
        super(code);
    }
}
