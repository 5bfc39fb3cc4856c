/*
 * Links rules to actions through ActionRuleMap rows. It gives RelationCache the column names to
 * query and the functions that read ids from rules, actions and mapping rows. RelationCache keeps
 * both directions indexed in memory, and this class adds getActionsForRule as the lookup by rule.
 */
package com.brivovan.sdk.impl.domain;

import com.brivovan.sdk.NAAction;
import com.brivovan.sdk.NARule;
import com.brivovan.sdk.impl.storage.BrivovanDatabaseHelper;
import com.brivovan.sdk.impl.core.Dispatcher;

import java.util.List;

/**
 * A Rule:Action map cache  
 */
public final class RuleActionMapCache extends RelationCache {

    /**
     * Constructor
     */
    public RuleActionMapCache(final BrivovanDatabaseHelper aOrmHelper, 
            Dispatcher aExecutor,
            ActionRepository aActionStore,
            RuleManager aRuleStore) {

        // The super call must come first because it creates the two index maps that rebuildIndex
        // then fills from the database.
        super(
                ActionRuleMap.class,
                aOrmHelper, 
                aExecutor,
                aActionStore,
                aRuleStore);

        // rebuild the index
        this.rebuildIndex();
    }

    /**
     * Returns the cached actions mapped to the given rule
     *  
     * @return list of actions
     */
    public final List getActionsForRule(final String aRuleId) {
        // Returns an unmodifiable copy, or the immutable empty list when the rule has no mappings.
        return getByRuleId(aRuleId);
    }

    /**
     * @see RelationCache#getRuleColumn()
     */
    @Override
    protected final String getRuleColumn() {
        // These column names go into queryForEq and queryForFieldValues, so they must match the
        // ActionRuleMap columns.
        return "ruleIdentifier";
    }

    /**
     * @see RelationCache#getActionColumn() 
     */
    @Override
    protected final String getActionColumn() {
        return "actionId";
    }

    /**
     * @see RelationCache#getRuleId(Object) 
     */
    @Override
    protected final String getRuleId(final Object value) {
        return ((NARule)value).getId();
    }

    /**
     * @see RelationCache#getActionId(Object)
     */
    @Override
    protected final String getActionId(final Object value) {
        // removeRule applies this to the actions from getByRuleId to find which mappings to
        // delete.
        return ((NAAction)value).getId();
    }

    /**
     * @see RelationCache#getMappedActionId(Object) 
     */
    @Override
    protected final String getMappedActionId(final Object value) {
        return ((ActionRuleMap)value).getActionId(); 
    }

    /**
     * @see RelationCache#getMappedRuleId(Object)
     */
    @Override
    protected final String getMappedRuleId(final Object value) {
        return ((ActionRuleMap)value).getRuleIdentifier(); 
    }

    /**
     * @see RelationCache#createMapping(String, String)
     */
    @Override
    protected final Object createMapping(final String actionId, final String ruleId) {
        // addMapping passes the action id first and the rule id second, and that order is kept for
        // the ActionRuleMap constructor.
        return new ActionRuleMap(actionId, ruleId);
    }
}
