package com.brivovan.sdk.impl.domain;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.SelectArg;
import com.brivovan.sdk.NADevice;
import com.brivovan.sdk.impl.NamedObject;
import com.brivovan.sdk.impl.storage.BrivovanDatabaseHelper;
import com.brivovan.sdk.impl.core.Dispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class keeps two indexes of DeviceGroupMap rows, one by group name and one by device
 * address. The lists are loaded by separate queries, so they hold distinct instances of the same
 * row. Removal from both works only because equality compares ids. An entry whose address or
 * group has no list is removed from the other list only.
 */
public final class DeviceGroupCache extends CachedStore {

    /* The store from which we obtain the devices */
    private final DeviceRepository deviceStore;

    /* The store from which we obtain the groups */
    private final GroupManager groupStore;

    /* group entries: groupName:deviceAddrress mapped */
    private final Map groupMembers;

    /* group entries: deviceAddress:groupName mapped */
    private final Map groupsByDevice;

    /**
     * Constructor
     * 
     * @param aOrmHelper the orm helper object
     * @param aExecutor the orm thread manager
     * @param aGroupStore the group store
     * @param aDeviceStore the device store 
     */
    public DeviceGroupCache(final BrivovanDatabaseHelper aOrmHelper,
            final Dispatcher aExecutor,
            final GroupManager aGroupStore,
            final DeviceRepository aDeviceStore) {

        // call the super constructor
        super(DeviceGroupMap.class, aOrmHelper, aExecutor);

        // store a handle to the device and group stores
        this.deviceStore = aDeviceStore;
        this.groupStore = aGroupStore;

        // construct the internal data model
        this.groupMembers = new HashMap();
        this.groupsByDevice = new HashMap();

        // load the internal cache
        this.loadMappings();
    }

    /**
     * Loads the group entries of every known group and device
     * from the database
     */
    private void loadMappings() {

        // declare
        List entries;

        // Only groups and devices already in their stores are indexed. A group with no rows gets
        // the empty list returned by the query.
        for (final NamedObject group : (List<NamedObject>)this.groupStore.getItems()) {
            entries = queryByGroupName(group.getName());
            this.groupMembers.put(group.getName(), entries);
        }

        for (final NADevice device : (List<NADevice>)this.deviceStore.getDevices()) {
            // The device's getId() value is matched against the deviceAddress column.
            entries = queryByDeviceAddress(device.getId());
            this.groupsByDevice.put(device.getId(), entries);
        }
    }

    private List queryByGroupName(final String aGroupName) {
        try {
            RuntimeExceptionDao dao = ormHelper.getDao(DeviceGroupMap.class);
            // The query finishes before the finally block, so unlock runs only after the rows are
            // read.
            return dao.queryForEq("groupName", new SelectArg(aGroupName));
        }
        finally {
            this.ormHelper.unlock();
        }
    }

    private List queryByDeviceAddress(final String aDeviceAddress) {
        try {
            RuntimeExceptionDao dao = ormHelper.getDao(DeviceGroupMap.class);
            return dao.queryForEq("deviceAddress", new SelectArg(aDeviceAddress));
        }
        finally {
            this.ormHelper.unlock();
        }
    }

    /**
     * @see CachedStore#uncacheItem(Object)
     */
    @Override
    protected final void uncacheItem(final Object item) {

        // declare
        final DeviceGroupMap entry = (DeviceGroupMap)item;

        List pairs;
        if ((pairs = (List)this.groupsByDevice.get(entry.getDeviceAddress())) != null) {
            pairs.remove(entry);
        }
        if ((pairs = (List)this.groupMembers.get(entry.getGroupName())) != null) {
            pairs.remove(entry);
        }
    }

    /**
     * @see CachedStore#cacheItem(Object)
     */
    @Override
    protected final void cacheItem(final Object item) {

        // declare
        final DeviceGroupMap entry = (DeviceGroupMap)item;

        // get the list of groups entires for this device,
        // creating as needed
        List pairs;
        // The list for a device is created with its first entry. There is no duplicate check, so
        // caching an entry twice lists it twice.
        if ((pairs = (List)this.groupsByDevice.get(entry.getDeviceAddress())) == null) {
            pairs = new ArrayList();
            pairs.add(entry);
            this.groupsByDevice.put(entry.getDeviceAddress(), pairs);
        }
        else {
            pairs.add(entry);
        }

        // create a list of devices as needed
        if ((pairs = (List)this.groupMembers.get(entry.getGroupName())) == null) {
            // The same create-on-first-entry rule applies to each group's member list.
            pairs = new ArrayList();
            pairs.add(entry);
            this.groupMembers.put(entry.getGroupName(), pairs);
        }
        else {
            pairs.add(entry);
        }
    }
}
