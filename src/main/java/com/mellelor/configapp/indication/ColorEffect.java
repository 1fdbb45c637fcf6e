/*
 * Abstract OrderedBytes type whose package-private constructor keeps subclasses in this package.
 */
package com.mellelor.configapp.indication;

import app.data.OrderedBytes;

abstract class ColorEffect implements OrderedBytes {
    ColorEffect() {}
}
