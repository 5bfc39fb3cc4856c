/*
 * Append only: reordering would change what every stored event ordinal means.
 */
package com.brivovan.sdk;

/**
 * The device event a rule fires on. Rows store these by ordinal.
 */
public enum NAEventType {
    ON_CONNECT, ON_DISCONNECT
}
