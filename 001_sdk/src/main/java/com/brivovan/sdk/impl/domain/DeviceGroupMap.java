/*
 * An ORMLite row that links one group name to one device address. Equality and hashing use only
 * the generated id, so copies of a row loaded by separate queries match each other.
 */
package com.brivovan.sdk.impl.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "DeviceGroupMap")
public class DeviceGroupMap {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = "groupName", uniqueCombo = true)
    private String groupName;

    @DatabaseField(uniqueCombo = true, columnName = "deviceAddress")
    private String deviceAddress;

    DeviceGroupMap() {
    }

    public final String getGroupName() {
        return this.groupName;
    }

    public final String getDeviceAddress() {
        return this.deviceAddress;
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof DeviceGroupMap) {
            // The other fields are ignored here, so rows not yet inserted all keep the default id
            // 0 and compare equal.
            if (this.id == ((DeviceGroupMap)o).id) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.id;
    }
}
