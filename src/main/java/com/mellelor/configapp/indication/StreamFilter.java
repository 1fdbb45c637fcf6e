/*
 * Declares a single wrap operation mapping one ConfigSource to another.
 */
package com.mellelor.configapp.indication;

import source.ConfigSource;

class StreamFilter {
    ConfigSource wrap(ConfigSource stream) {
        throw null;
    }
}
