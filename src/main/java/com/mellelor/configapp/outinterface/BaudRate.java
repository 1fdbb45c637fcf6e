/*
 * Five constants declared slowest first, so ordinal order follows speed.
 */
package com.mellelor.configapp.outinterface;

/**
 * Available baud rates.
 */
public enum BaudRate {
    BR9600,
    BR19200,
    BR38400,
    BR57600,
    BR115200,
}
