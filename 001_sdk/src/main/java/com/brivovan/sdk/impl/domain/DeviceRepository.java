/*
 * Loads every device row at construction and caches a live BrivovanDevice for each, keyed by
 * address. The cache hooks keep two side indexes in step: one list per device type and one per
 * status. save writes the row and then posts the cache change. updateStatus passes offline changes
 * to DeviceStatusTask through the dispatcher. Tagged queries filter the indexes into new lists on
 * every call.
 */
package com.brivovan.sdk.impl.domain;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brivovan.sdk.NADevice;
import com.brivovan.sdk.NADeviceStatus;
import com.brivovan.sdk.NADeviceType;
import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.impl.storage.BrivovanDatabaseHelper;
import com.brivovan.sdk.utils.ReadWriteList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Cache of the stored devices, keyed by id, with lists by type and by status. Rows are
 * BrivovanDeviceMemento; the cache holds the live BrivovanDevice of each.
 */
public final class DeviceRepository extends KeyedCache {

    /**
     * Both maps get one list per enum constant in the constructor, before any device is cached.
     */
    final Map devicesByType = new EnumMap(NADeviceType.class);
    final Map devicesByStatus = new EnumMap(NADeviceStatus.class);

    public DeviceRepository(BrivovanDatabaseHelper databaseHelper, Dispatcher dispatcher) {
        super(BrivovanDeviceMemento.class, databaseHelper, dispatcher);
        for (NADeviceType type : NADeviceType.values()) {
            devicesByType.put(type, new ReadWriteList(new ArrayList()));
        }
        for (NADeviceStatus status : NADeviceStatus.values()) {
            devicesByStatus.put(status, new ReadWriteList(new ArrayList()));
        }
        List rows;
        // unlock runs in finally, so the helper is released even if the query throws; the rows are
        // converted only after that.
        try {
            rows = ormHelper.getDao(BrivovanDeviceMemento.class).queryForAll();
        } finally {
            ormHelper.unlock();
        }
        for (Object row : rows) {
            // Rows are cached directly here, while save goes through postCache and postReplace.
            cacheItem(BrivovanDevice.fromMemento((BrivovanDeviceMemento) row));
        }
    }

    @Override
    protected final String getKey(Object value) {
        return ((NADevice) value).getId();
    }

    @Override
    protected final void onItemCached(Object item) {
        BrivovanDevice device = (BrivovanDevice) item;
        // A device with a null type, such as a cell tower, has no type list and is skipped.
        List byType = (List) devicesByType.get(device.getType());
        if (byType != null) {
            byType.add(device);
        }
        ((List) devicesByStatus.get(device.getStatus())).add(device);
    }

    @Override
    protected final void onItemUncached(Object item) {
        List byType = (List) devicesByType.get(((BrivovanDevice) item).getType());
        if (byType != null) {
            byType.remove(item);
        }
        // The device is removed from every status list, because its status may have changed since
        // it was cached.
        for (Object list : devicesByStatus.values()) {
            ((List) list).remove(item);
        }
    }

    /**
     * Inserts a new device or updates a stored one, then replaces it in the cache.
     */
    public final synchronized void save(BrivovanDevice device) {
        try {
            RuntimeExceptionDao dao = ormHelper.getDao(BrivovanDeviceMemento.class);
            // Presence in the cache decides between insert and update, and toMemento writes the
            // current values in either branch.
            if (getByKey(device.getId()) == null) {
                dao.create(device.toMemento());
                postCache(device);
            } else {
                dao.update(device.toMemento());
                postReplace(device);
            }
        } finally {
            // If the DAO call throws, unlock still runs and the cache change is skipped.
            ormHelper.unlock();
        }
    }

    public final BrivovanDevice getById(String id) {
        return (BrivovanDevice) getByKey(id);
    }

    public final List getDevices() {
        return getItems();
    }

    /** The stored devices of a type; null for a type without a list. */
    public final List getDevices(NADeviceType type) {
        // Returns the live index list, not a copy. Every enum constant has a list, so null comes
        // only for a null type.
        return (List) devicesByType.get(type);
    }

    public final List getTaggedDevices(NADeviceType type) {
        return tagged(getDevices(type));
    }

    public final List getAllTagged() {
        return tagged(getDevices());
    }

    /**
     * The status lists hold the status each device had when it was last cached or replaced.
     */
    public final List getAllTaggedByStatus(NADeviceStatus status) {
        return tagged((List) devicesByStatus.get(status));
    }

    /** The tagged device with this name, or null. */
    public final NADevice getTagged(String name) {
        // The first tagged device with an equal name wins; a null name throws.
        for (Object device : getAllTagged()) {
            if (name.equals(((NADevice) device).getName())) {
                return (NADevice) device;
            }
        }
        return null;
    }

    private static List tagged(List devices) {
        List result = new ArrayList();
        if (devices != null) {
            for (Object device : devices) {
                if (((BrivovanDevice) device).isTagged()) {
                    result.add(device);
                }
            }
        }
        // Always a new list, empty for null input, so changing the result leaves the indexes
        // untouched.
        return new ReadWriteList(Collections.synchronizedList(result));
    }

    /** Sets the offline flag of every device of a type; see DeviceStatusTask. */
    public final void updateStatus(NADeviceType type, boolean offline) {
        // containsKey is false only for a null type, so such calls do nothing; otherwise the task
        // goes through runOnMainThreadAndWait.
        if (devicesByType.containsKey(type)) {
            executor.runOnMainThreadAndWait(new DeviceStatusTask(this, type, offline));
        }
    }

    /**
     * Exposes notifyChanged to classes in this package.
     */
    final void notifyDevicesChanged() {
        notifyChanged();
    }
}
