/*
 * Prerequisite the app still needs; RequestsViewModel picks which one applies, or null.
 */
package com.mellelor.configapp;

public enum RequestState {
    BLUETOOTH_ENABLE,
    BLUETOOTH_PERMISSION,
    LOCATION_PERMISSION,
    LOCATION_ENABLE
}
