/*
 * ORMLite row in table Devices that holds a snapshot of one device: address, name, category,
 * signal readings, up/down status, tag flag, type, flap count and unknown flag. The address must
 * be non-null and unique, and getId returns it, so it is the device's identity outside the
 * database. The generated row id stays internal. The setters change only in-memory fields; nothing
 * in this class writes to the database.
 */
package com.brivovan.sdk.impl.domain;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brivovan.sdk.NADevice;
import com.brivovan.sdk.NADeviceStatus;
import com.brivovan.sdk.NADeviceType;

import java.util.List;

/** Database copy of a device. */
@DatabaseTable(tableName = "Devices")
public class BrivovanDeviceMemento extends NADevice {

    /**
     * setRowId sets this directly; ORMLite matches updates and deletes by this generated id field.
     */
    @DatabaseField(generatedId = true)
    private
    long id;

    private static final String deviceAddressColName = "deviceAddress";

    /**
     * Unique constraint: the database rejects a second row with the same address.
     */
    @DatabaseField(columnName = deviceAddressColName, canBeNull = false, unique = true)
    private String address;

    @DatabaseField(canBeNull = false)
    private String name;

    @DatabaseField
    private String category;

    @DatabaseField(canBeNull = true)
    private double signalStrength;

    @DatabaseField(canBeNull = true)
    private int powerbars;

    protected final static String statusColumnName = "status";

    @DatabaseField(canBeNull = true, columnName = statusColumnName)
    private boolean status;

    /**
     * Backs both isTagged and isEnabled, so tagged and enabled always read the same flag.
     */
    @DatabaseField(canBeNull = true)
    private boolean enableTag;

    protected final static String deviceTypeColName = "deviceType";

    /**
     * ENUM_INTEGER stores the enum's ordinal, so reordering the NADeviceType constants would
     * change what stored rows mean.
     */
    @DatabaseField(columnName = deviceTypeColName, dataType = DataType.ENUM_INTEGER, canBeNull = false)
    private NADeviceType type;

    protected final static String flappingColumnName = "flapCount";
    /**
     * This class only stores and reads the count; nothing here increments it.
     */
    @DatabaseField(canBeNull = true, columnName = flappingColumnName)
    private int flapCount;

    protected final static String unknownColumnName = "isUnknown";

    @DatabaseField(canBeNull = true, columnName = unknownColumnName)
    private boolean isUnknown;

    @Override
    public String toString() {
        // Returns only the name, which is null until set on an object not yet loaded.
        return name;
    }

    public final long getRowId() {
        return id;
    }

    public final void setRowId(long rowId) {
        this.id = rowId;
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    @Override
    public String getCategory() {
        return category;
    }

    public final void setCategory(String category) {
        this.category = category;
    }

    @Override
    public double getSignalStrength() {
        return signalStrength;
    }

    public final void setSignalStrength(double signalStrength) {
        this.signalStrength = signalStrength;
    }

    @Override
    public int getPowerbars() {
        return powerbars;
    }

    public final void setPowerbars(int powerbars) {
        this.powerbars = powerbars;
    }

    /**
     * Get the up/down status of this device
     *
     * @return true if up, false otherwise
     */
    public final boolean isStatus() {
        return status;
    }

    public final void setStatus(boolean status) {
        this.status = status;
    }

    public final boolean isTagged() {
        return enableTag;
    }

    public final void setTagged(boolean tagged) {
        this.enableTag = tagged;
    }

    @Override
    public NADeviceType getType() {
        return type;
    }

    public final void setType(NADeviceType type) {
        this.type = type;
    }

    @Override
    public List getRules(Context ctx) {


        // Not enabling
        throw new RuntimeException("Not Implemented.");
    }

    public final int getFlapCount() {
        return flapCount;
    }

    public final void setFlapCount(int flapCount) {
        this.flapCount = flapCount;
    }

    public final boolean isUnknown() {
        return isUnknown;
    }

    public final void setUnknown(boolean isUnknown) {
        this.isUnknown = isUnknown;
    }

    /**
     * The NADevice id is the address, not the generated row id.
     */
    @Override
    public String getId() {
        return address;
    }

    @Override
    public NADeviceStatus getStatus() {
        throw new RuntimeException("Not Implemented.");
    }

    @Override
    public boolean isEnabled() {
        // Reads the same enableTag field as isTagged.
        return enableTag;
    }

    @Override
    public void setTagged(Context ctx, boolean taggedStatus) {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void setName(Context ctx, String name) {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void setEnabled(Context ctx, boolean enabled) {
        throw new RuntimeException("Not Implemented");
    }
}
