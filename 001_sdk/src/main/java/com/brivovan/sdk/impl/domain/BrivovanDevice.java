/*
 * Live device objects come from three paths. fromMemento builds them from stored rows,
 * DeviceFactory and CellTowerFactory build them from scans, and lookup and register let scanners
 * find the same object again. Stored devices live in DeviceRepository, reached through the
 * platform of a Context. Every mark method and every Context setter ends in refresh, which saves
 * only devices that are already stored. setTagged is the one path that saves a device not yet
 * stored. The offline flag overlays status without changing it.
 */
package com.brivovan.sdk.impl.domain;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.brivovan.sdk.NADevice;
import com.brivovan.sdk.NADeviceStatus;
import com.brivovan.sdk.NADeviceType;
import com.brivovan.sdk.NAPlatform;
import com.brivovan.sdk.impl.PlatformImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A live device. Its connection state (UNKNOWN while pending, then IN_RANGE or OUT_OF_RANGE) is
 * driven by DeviceSyncer; while its source is offline its status reads UNKNOWN. Stored devices are
 * written to the Devices table as a BrivovanDeviceMemento on every refresh.
 */
public class BrivovanDevice extends NADevice {

    /** Devices found but not stored, keyed by type and id. */
    private static final Map registry = new HashMap();

    private String id;
    private NADeviceType type;
    private String displayName;
    private String typeName;
    /**
     * Only setSignalLevel writes this raw level, and it is not copied into the row.
     */
    protected double signalLevel;
    private double signalStrength;
    private int powerbars;
    private boolean present;
    private boolean offline;
    private boolean enabled;
    private boolean tagged;
    /**
     * Package-visible so CellTowerFactory can set IN_RANGE directly; every device starts UNKNOWN.
     */
    NADeviceStatus status = NADeviceStatus.UNKNOWN;
    /**
     * Counts scans that missed the device. It is reset by several mark methods and stored as the
     * row's flap count.
     */
    private int missCount;
    /**
     * The row this device was loaded from or last written as, reused by toMemento.
     */
    private BrivovanDeviceMemento memento;

    /**
     * Used by the factories, which then set the names and call initialize.
     */
    protected BrivovanDevice(final String id, final NADeviceType type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Used by fromMemento, which fills every field itself.
     */
    protected BrivovanDevice() { }

    /**
     * The cast throws if the platform of the Context is not a PlatformImpl.
     */
    private static DeviceRepository repository(final Context c) {
        return ((PlatformImpl) NAPlatform.get(c)).getComponents().getDeviceRepository();
    }

    /**
     * The stored device with this id, else the one found earlier, else null.
     */
    protected static BrivovanDevice lookup(final Context c, final String id, final NADeviceType type) {
        // A stored device wins only when its type matches as well; for example, a BLUETOOTH lookup
        // of an id stored as WIFI falls through to the registry.
        final BrivovanDevice stored = repository(c).getById(id);
        if (stored != null && stored.getType() == type) {
            return stored;
        }
        // The key joins type and id, as in "BLUETOOTH:" plus the address, so equal ids of
        // different types stay apart.
        synchronized (registry) {
            return (BrivovanDevice) registry.get(type + ":" + id);
        }
    }

    protected static void register(final NADeviceType type, final BrivovanDevice device) {
        synchronized (registry) {
            // A later register with the same type and id replaces the earlier device.
            registry.put(type + ":" + device.getId(), device);
        }
    }

    /**
     * The stored, tagged device with this address, or null.
     */
    public static BrivovanDevice getTagged(final Context c, final String address) {
        // Unlike lookup, this ignores type and the registry and returns only stored devices.
        final BrivovanDevice device = repository(c).getById(address);
        return device != null && device.isTagged() ? device : null;
    }

    /** Builds the live device of a stored row. */
    static BrivovanDevice fromMemento(final BrivovanDeviceMemento m) {
        // The stored type picks the class: WIFI and NFC get their own subclasses, and every other
        // type, BLUETOOTH included, gets this base class.
        final BrivovanDevice d = m.getType() == NADeviceType.WIFI ? new WifiDevice()
                : m.getType() == NADeviceType.NFC ? new NfcDevice() : new BrivovanDevice();
        d.id = m.getAddress();
        d.type = m.getType();
        d.displayName = m.getName();
        d.typeName = m.getCategory();
        // Runs before the stored values are copied, so the stored enabled flag and miss count
        // replace its defaults while status stays UNKNOWN.
        d.initialize();
        d.signalStrength = m.getSignalStrength();
        d.powerbars = m.getPowerbars();
        d.tagged = m.isTagged();
        d.enabled = m.isEnabled();
        d.missCount = m.getFlapCount();
        d.memento = m;
        return d;
    }

    /** The row of this device, with its current values. */
    final BrivovanDeviceMemento toMemento() {
        // A new row object is made only for a device that was not loaded from storage.
        if (memento == null) {
            memento = new BrivovanDeviceMemento();
        }
        memento.setAddress(id);
        memento.setName(displayName);
        memento.setCategory(typeName);
        memento.setType(type);
        memento.setSignalStrength(signalStrength);
        memento.setPowerbars(powerbars);
        // The row holds a boolean that is true only for IN_RANGE, taken from the raw status.
        memento.setStatus(status == NADeviceStatus.IN_RANGE);
        memento.setTagged(tagged);
        memento.setFlapCount(missCount);
        // Goes through getStatus, so an offline device is written as unknown even when its raw
        // status is IN_RANGE.
        memento.setUnknown(getStatus() == NADeviceStatus.UNKNOWN);
        return memento;
    }

    /** Sets a new device to pending, enabled and with no misses. */
    public final void initialize() {
        status = NADeviceStatus.UNKNOWN;
        enabled = true;
        missCount = 0;
    }

    /** Writes the device to the repository when it is stored there. */
    public final void refresh(final Context c) {
        final DeviceRepository repo = repository(c);
        // Only devices already in the repository are written; a device that was found but never
        // tagged stays in memory.
        if (repo.getById(id) != null) {
            repo.save(this);
        }
    }

    public final void setDisplayName(final String name) {
        this.displayName = name;
    }

    public final void setTypeName(final String name) {
        this.typeName = name;
    }

    /** Stores a level in dBm and buckets it into a strength of 0 to 5. */
    public void setSignalLevel(final double d) {
        signalLevel = d;
        // Double.MIN_VALUE means no reading and gives 0. Otherwise the dBm value is truncated to
        // int and spread over six levels, so a very weak reading also gives 0 and a strong one
        // gives 5.
        setSignalStrength(d == Double.MIN_VALUE ? 0 : WifiManager.calculateSignalLevel((int) d, 6));
    }

    public final void setSignalStrength(final double strength) {
        this.signalStrength = strength;
    }

    public final boolean isSignalSufficient() {
        // A strength of 0, from no reading or from the weakest bucket, counts as insufficient.
        return signalStrength > 0;
    }

    public final void setPowerbars(final int powerbars) {
        this.powerbars = powerbars;
    }

    public final void setPresent(final boolean present) {
        this.present = present;
    }

    /**
     * Marks the device's source offline (true) or reporting (false); an offline device reads
     * UNKNOWN.
     */
    public final void setOffline(final boolean offline) {
        this.offline = offline;
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isTagged() {
        return tagged;
    }

    public final boolean isPending() {
        return status == NADeviceStatus.UNKNOWN;
    }

    public final boolean isConnected() {
        return status == NADeviceStatus.IN_RANGE;
    }

    /**
     * Anything but IN_RANGE counts, so a pending UNKNOWN device is both pending and disconnected;
     * these checks read the raw status and ignore the offline flag.
     */
    public final boolean isDisconnected() {
        return status != NADeviceStatus.IN_RANGE;
    }

    /**
     * markConnected and markDisconnected set the status and reset misses, markStillConnected only
     * resets misses, markMissing keeps both, and markNotFound sets OUT_OF_RANGE but keeps the
     * count; each then refreshes.
     */
    public final void markConnected(final Context c) {
        status = NADeviceStatus.IN_RANGE;
        missCount = 0;
        refresh(c);
    }

    public final void markStillConnected(final Context c) {
        missCount = 0;
        refresh(c);
    }

    public final void markMissing(final Context c) {
        refresh(c);
    }

    public final void markNotFound(final Context c) {
        status = NADeviceStatus.OUT_OF_RANGE;
        refresh(c);
    }

    public final void markDisconnected(final Context c) {
        status = NADeviceStatus.OUT_OF_RANGE;
        missCount = 0;
        refresh(c);
    }

    /**
     * Does not save; the count reaches storage at the next mark method or setter that refreshes.
     */
    public final void incrementMissCount() {
        missCount++;
    }

    public final int getMissCount() {
        return missCount;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return displayName;
    }

    @Override
    public void setName(final Context ctx, final String name) {
        // Same as setDisplayName, plus a save when the device is stored.
        this.displayName = name;
        refresh(ctx);
    }

    @Override
    public String getCategory() {
        return typeName;
    }

    @Override
    public double getSignalStrength() {
        return signalStrength;
    }

    @Override
    public int getPowerbars() {
        return powerbars;
    }

    @Override
    public NADeviceType getType() {
        return type;
    }

    @Override
    public NADeviceStatus getStatus() {
        // For example, an IN_RANGE device whose source goes offline reads UNKNOWN here, and reads
        // IN_RANGE again after setOffline(false).
        return offline ? NADeviceStatus.UNKNOWN : status;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(final Context ctx, final boolean enabled) {
        this.enabled = enabled;
        refresh(ctx);
    }

    /** Tagging stores the device, so it is kept across restarts. */
    @Override
    public void setTagged(final Context ctx, final boolean taggedStatus) {
        // Saves unconditionally: tagging a found device inserts its row, and untagging a stored
        // one updates the row but keeps it stored.
        this.tagged = taggedStatus;
        repository(ctx).save(this);
    }

    @Override
    public List getRules(final Context ctx) {
        // The rules come from the platform rather than from the repository.
        return NAPlatform.get(ctx).getAllRulesByDevice(this);
    }

    @Override
    public String toString() {
        return displayName + "[" + id + "]";
    }
}
