package com.mellelor.configapp.indication;

import m4.ConfigSource;

/**
 * Instances are chosen per hardware revision by ConfigLoader.
 */
class StreamFilter {
    ConfigSource wrap(ConfigSource stream) {
        throw null;
    }
}
