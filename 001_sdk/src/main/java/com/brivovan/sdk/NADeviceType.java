/*
 * Append only: reordering would change what every stored type ordinal means.
 */
package com.brivovan.sdk;

/**
 * The kinds of device the platform finds. Rows store these by ordinal.
 */
public enum NADeviceType {
    WIFI, BLUETOOTH, NFC
}
