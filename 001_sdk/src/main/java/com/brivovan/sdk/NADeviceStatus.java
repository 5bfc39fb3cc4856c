/*
 * Append only: reordering would change what every stored status ordinal means.
 */
package com.brivovan.sdk;

/**
 * Whether a device is in range of its source. Rows store these by ordinal.
 */
public enum NADeviceStatus {
    IN_RANGE, OUT_OF_RANGE, UNKNOWN
}
