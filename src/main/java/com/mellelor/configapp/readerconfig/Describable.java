/*
 * Lets a configuration part render itself as HTML text built from app resources.
 */
package com.mellelor.configapp.readerconfig;

import android.content.res.Resources;

public interface Describable {
    String describe(Resources res);
}
