/*
 * Fixed build timestamp; AboutDialogFragment takes its year from it.
 */
package com.mellelor.configapp;

import java.util.Date;

public final class BuildInfo {
    public static final Date BUILD_DATE = new Date(1644344679020L);
}
