/*
 * Builds an in-range device for the serving cell from its id and dBm reading. Each call makes a
 * new object that is neither registered nor stored.
 */
package com.brivovan.sdk.impl.domain;

import com.brivovan.sdk.NADeviceStatus;

/**
 * Builds the device of the serving cell tower; it has no NADeviceType and is not stored.
 */
public final class CellTowerFactory {

    public static BrivovanDevice create(final String cellId, final double dbm, final String typeName) {
        final BrivovanDevice tower = new BrivovanDevice(cellId, null);
        tower.setDisplayName(typeName + " " + cellId);
        tower.setTypeName(typeName);
        tower.initialize();
        tower.setSignalLevel(dbm);
        tower.setPresent(true);
        // Set after initialize, which would otherwise leave the tower UNKNOWN.
        tower.status = NADeviceStatus.IN_RANGE;
        return tower;
    }
}
