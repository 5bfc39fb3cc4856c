/*
 * Stores which devices belong to which rule as DeviceRuleMap rows and indexes both directions
 * through RelationCache. The action side of RelationCache is reused for devices: getActionColumn
 * names the device address column and getActionId reads a device id. As a result, getRules looks
 * up by device and getDevices by rule. rebuildIndex runs once, after the super constructor has
 * received both stores.
 */
package com.brivovan.sdk.impl.domain;

import com.brivovan.sdk.NADevice;
import com.brivovan.sdk.NARule;
import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.impl.storage.BrivovanDatabaseHelper;

import java.util.List;

/**
 * The device:rule map, kept like RuleActionMapCache keeps actions: devices take the place of
 * actions.
 */
public final class StateRepository extends RelationCache {

    public StateRepository(final BrivovanDatabaseHelper aOrmHelper, Dispatcher aExecutor,
            DeviceRepository aDeviceStore, RuleManager aRuleStore) {
        super(DeviceRuleMap.class, aOrmHelper, aExecutor, aDeviceStore, aRuleStore);
        this.rebuildIndex();
    }

    /** The devices of a rule. */
    public final List getDevices(final String aRuleId) {
        return getByRuleId(aRuleId);
    }

    /** The rules of a device. */
    public final List getRules(final String aDeviceId) {
        return getByActionId(aDeviceId);
    }

    /**
     * addMapping and removeMapping take the rule id first and the device address second.
     */
    public final void addDevice(final String aRuleId, final String aDeviceId) {
        addMapping(aRuleId, aDeviceId);
    }

    public final void removeDevice(final String aRuleId, final String aDeviceId) {
        removeMapping(aRuleId, aDeviceId);
    }

    @Override
    protected final String getRuleColumn() {
        // These names are used as the rule and device column names, so they must match
        // DeviceRuleMap's columns.
        return "ruleIdentifier";
    }

    @Override
    protected final String getActionColumn() {
        return "deviceAddress";
    }

    @Override
    protected final String getRuleId(final Object value) {
        return ((NARule) value).getId();
    }

    @Override
    protected final String getActionId(final Object value) {
        return ((NADevice) value).getId();
    }

    @Override
    protected final String getMappedActionId(final Object value) {
        // As in RuleActionMapCache, this yields the id of the mapped object: the device.
        return ((DeviceRuleMap) value).getDeviceAddress();
    }

    @Override
    protected final String getMappedRuleId(final Object value) {
        return ((DeviceRuleMap) value).getRuleIdentifier();
    }

    @Override
    protected final Object createMapping(final String deviceAddress, final String ruleId) {
        // Passes the device address first and the rule id second, in the order of DeviceRuleMap's
        // constructor.
        return new DeviceRuleMap(deviceAddress, ruleId);
    }
}
