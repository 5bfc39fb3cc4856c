/*
 * Append only: reordering would change what every stored rule type means.
 */
package com.brivovan.sdk;

/**
 * How a rule with several devices decides to fire. Rows store these by ordinal.
 */
public enum NARuleType {
    EVERY, FIRST_LAST, ALL
}
