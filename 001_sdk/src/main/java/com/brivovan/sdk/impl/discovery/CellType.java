/*
 * Kind of mobile network, GSM or CDMA, that a cell belongs to.
 */
package com.brivovan.sdk.impl.discovery;

public enum CellType {
    GSM, CDMA
}
