package com.brivovan.sdk.impl.domain;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.SelectArg;
import com.brivovan.sdk.impl.storage.AbstractDatabaseHelper;
import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.utils.ReadWriteList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map of Rule and Actions, allows rule
 * to be associated with multiple actions
 */
public abstract class RelationCache extends CachedStore {

    /* Actions keyed by rule id, and rules keyed by action id */
    private final Map byRuleId;
    /**
     * byRuleId maps a rule id to the list of cached action objects. byActionId maps an action id
     * to the list of cached rule objects.
     */
    private final Map byActionId;

    /* The action store in which we cache Actions */
    private final KeyedCache actionStore;

    /* The rule store in which we cache Rules */
    private final KeyedCache ruleStore;

    /**
     * Constructor
     * 
     * @param domainClass The Junction domain class that is cached
     * @param ormHelper the orm helper used to persist the mappings
     * @param executor the executor thread pool
     * @param aActionStore the store in which we can obtain NAactions
     *  corresponding to their ids
     * @param aRuleStore the rule store in which we can obtain a rule
     *  from its identifier
     */
    protected RelationCache(final Class domainClass, 
            final AbstractDatabaseHelper ormHelper,
            final Dispatcher executor,
            final KeyedCache aActionStore,
            final KeyedCache aRuleStore) {

        // call the super constructor
        super(domainClass, ormHelper, executor);

        // store a handle to the rule and action stores
        this.ruleStore = aRuleStore;
        this.actionStore = aActionStore;

        // construct the internal data model
        this.byRuleId = new HashMap();
        this.byActionId = new HashMap();
    }

    /**
     * Rebuild the rule:action map
     */
    protected final synchronized void rebuildIndex() {

        // local declarations
        final List usedActions;
        // Existing entries are overwritten but not cleared first. A rule or action absent from its
        // store's cache is never indexed.
        final List usedRules;
        List rules;
        List actions;

        //get all actions
        usedActions = this.actionStore.getItems();

        // get a list of all rules
        usedRules = this.ruleStore.getItems();


        // iterate over the list of used rules
        for (final Object item : usedRules) {

            // determine the rule identifier
            final String identifier = this.getRuleId(item);

            // get the list of corresponding actual actions
            actions = this.loadByRuleId(identifier);

            // add this to the map
            if (actions != null) {
                // getByKeys never returns null, so every cached rule gets an entry, possibly an
                // empty list.
                this.byRuleId.put(identifier, actions);
            }
        }

        // iterate over the list of used actions
        for (final Object item : usedActions) {

            // determine the action identifier
            final String identifier = this.getActionId(item);

            // get the list of corresponding actual rules
            rules = this.loadByActionId(identifier);

            // add this to the map
            if (rules != null) {
                this.byActionId.put(identifier, rules);
            }
        }

    }

    /**
     * Get the actions mapped to the given rule from the database
     * @param ruleIdentifier the rule identifier
     * @return the list of cached actions
     */
    private synchronized List loadByRuleId(final String ruleIdentifier) {

        // declare local variables
        final List identifiers = new ArrayList();
        RuntimeExceptionDao dao;

        // get the dao from the database 
        try {
            // get the dao from the database and query for a list
            // this wont make the roundtrip to the cached objects
            dao = this.ormHelper.getDao(this.entityClass);
            // SelectArg binds the identifier as a query parameter instead of inlining it into the
            // SQL.
            List mappings = dao.queryForEq(this.getRuleColumn(), new SelectArg(ruleIdentifier));
            // Each mapping's action id is collected. Ids whose action is not cached are dropped by
            // getByKeys.
            for (final Object mapping : mappings) {

                // populate the list accordingly
                identifiers.add(this.getMappedActionId(mapping));
            }
        }
        finally {
            this.ormHelper.unlock();
        }

        // return the equivalent mapped items from the store
        return this.actionStore.getByKeys(identifiers);
    }

    /**
     * Get the rules mapped to the given action from the database
     * @param actionIdentifier the action identifier
     * @return the list of cached rules
     */
    private synchronized List loadByActionId(final String actionIdentifier) {

        // declare local variables
        final List identifiers = new ArrayList();
        RuntimeExceptionDao dao;

        // get the dao from the database 
        try {
            // get the dao from the database and query for a list
            // this wont make the roundtrip to the cached objects
            dao = this.ormHelper.getDao(this.entityClass);
            // Same query on the action column. Each mapping's rule id is collected, and uncached
            // rules are dropped.
            List mappings = dao.queryForEq(this.getActionColumn(), new SelectArg(actionIdentifier));
            for (final Object mapping : mappings) {

                // populate the list accordingly
                identifiers.add(this.getMappedRuleId(mapping));
            }
        }
        finally {
            this.ormHelper.unlock();
        }

        // return the equivalent mapped items from the store
        return this.ruleStore.getByKeys(identifiers);
    }

    /**
     * @see CachedStore#cacheItem(Object)
     */
    @Override
    protected final synchronized void cacheItem(final Object item) {

        // local declarations
        List actions;
        List rules;

        // get the rule and action identifiers
        final String actionId = this.getMappedActionId(item);
        // An id missing from its store yields null, which is not added.
        final Object action = this.actionStore.getByKey(actionId);
        final String ruleId = this.getMappedRuleId(item);
        final Object rule = this.ruleStore.getByKey(ruleId);

        // get the list of actions corresponding to the rule
        actions = (List) this.byRuleId.get(ruleId);
        // There is no duplicate check, so caching the same mapping twice lists the action twice
        // under the rule.
        if (actions == null) {

            // create an empty list
            actions = new ArrayList();

            // add the action id
            if (action != null) {
                actions.add(action);
            }

            // add the new list to the map
            this.byRuleId.put(ruleId, actions);
        }
        else {

            // add the action id
            if (action != null) {
                actions.add(action);
            }
        }

        // get the list of rules corresponding to the action
        rules = (List) this.byActionId.get(actionId);
        if (rules == null) {

            // create an empty list
            rules = new ArrayList();

            // add the rule id
            if (rule != null) {
                rules.add(rule);
            }

            // add the new list to the map
            this.byActionId.put(actionId, rules);
        }
        else {

            // add the rule id
            if (rule != null) {
                rules.add(rule);
            }
        }

    }

    /**
     * @see CachedStore#uncacheItem(Object)
     */
    @Override
    protected final synchronized void uncacheItem(final Object value) {

        // local variables
        final String actionId = this.getMappedActionId(value);
        final Object action = this.actionStore.getByKey(actionId);
        final String ruleId = this.getMappedRuleId(value);
        final Object rule = this.ruleStore.getByKey(ruleId);
        List items;

        // remove the action ids to true actions mapping
        items = (List) this.byRuleId.get(ruleId);
        if (items != null) {
            // List.remove drops only the first equal element, so a twice-cached mapping leaves one
            // copy behind.
            items.remove(action);

            // if there are no more items
            if (items.size() <= 0) {
                // An emptied list is removed from the map, so getByRuleId then returns the shared
                // empty list.
                this.byRuleId.remove(ruleId);
            }
        }

        // remove the action ids to true actions mapping
        items = (List) this.byActionId.get(actionId);
        if (items != null) {
            items.remove(rule);

            // if there are no more items
            if (items.size() <= 0) {
                this.byActionId.remove(actionId);
            }
        }
    }

    /**
     * Get the list of actions keyed under the given rule
     * @param aRuleId the rule identifier
     * @return the list of actions
     */
    protected final synchronized List getByRuleId(final String aRuleId) {

        // if we have a list for this rule
        if (this.byRuleId.containsKey(aRuleId)) {

            // get the list of items by the rule identifier
            final List items = (List) this.byRuleId.get(aRuleId);

            // return a readonly snapshot
            return new ReadWriteList(Collections.unmodifiableList(new ArrayList(items)));
        }

        // A found list is copied into an unmodifiable snapshot, so later mapping changes do not
        // show through. An unknown id gets the immutable Collections.emptyList.
        return Collections.emptyList();
    }

    /**
     * Get the list of rules keyed under the given action
     * @param aActionId the action identifier
     * @return the list of rules
     */
    public final synchronized List getByActionId(final String aActionId) {

        // if we have a list for this action
        if (this.byActionId.containsKey(aActionId)) {

            // get the list of items by the action identifier
            final List items = (List) this.byActionId.get(aActionId);

            // return a readonly snapshot
            return new ReadWriteList(Collections.unmodifiableList(new ArrayList(items)));
        }

        // The same snapshot rule applies. Unknown action ids get the immutable empty list.
        return Collections.emptyList();
    }

    /**
     * Add an action to the map for a given rule
     * @param aRuleId the rule identifier
     * @param aActionId the action identifier
     */
    public final synchronized void addMapping(final String aRuleId, final String aActionId) {

        // local declarations
        final Object item;
        // The existence check matches both columns, so an existing rule and action pair is left
        // untouched.
        final RuntimeExceptionDao dao;

        try {
            // get the dao
            dao = this.ormHelper.getDao(this.entityClass);

            // determine if the map already exists in the database
            HashMap parameters = new HashMap();
            parameters.put(this.getActionColumn(), new SelectArg(aActionId));
            parameters.put(this.getRuleColumn(), new SelectArg(aRuleId));
            List exists = dao.queryForFieldValues(parameters);
            // Both a null result and an empty result mean the pair is absent.
            if ((exists == null) || (exists.size() == 0)) {
                // createMapping takes the action id first, then the rule id.
                item = this.createMapping(aActionId, aRuleId);

                // cache first, then persist
                this.postCache(item);

                // persist to the database
                dao.create(item);
            }
        }
        finally {
            this.ormHelper.unlock();
        }
    }

    /**
     * Remove the mapping between a given rule and action
     * @param aRuleId the rule identifier
     * @param aActionId the action identifier
     */
    @SuppressWarnings("unchecked")
    public final synchronized void removeMapping(final String aRuleId, final String aActionId) {

        // local declarations
        final RuntimeExceptionDao dao;

        // Every row matching the pair is deleted, and each is then uncached on the calling thread
        // without notifying observers.
        try {
            // get the dao
            dao = this.ormHelper.getDao(this.entityClass);

            // determine if the map already exists in the database
            HashMap parameters = new HashMap();
            parameters.put(this.getActionColumn(), new SelectArg(aActionId));
            parameters.put(this.getRuleColumn(), new SelectArg(aRuleId));
            List exists = dao.queryForFieldValues(parameters);
            if ((exists != null) && (exists.size() > 0)) {

                // delete from the database
                dao.delete(exists);

                // uncache after the sql delete
                for (final Object value : exists) {
                    this.uncacheImmediately(value);
                }
            }
        }
        finally {
            this.ormHelper.unlock();
        }
    }

    /**
     * Remove every mapping of the given rule
     * @param aRuleId the rule identifier
     */
    public final synchronized void removeRule(final String aRuleId) {
        // getByRuleId returns a snapshot, so removing mappings while iterating it is safe.
        for (final Object item : getByRuleId(aRuleId)) {
            removeMapping(aRuleId, getActionId(item));
        }
    }

    /**
     * @return the column holding the rule identifier of a mapping
     */
    protected abstract String getRuleColumn();

    /**
     * @return the column holding the action identifier of a mapping
     */
    protected abstract String getActionColumn();

    /**
     * @return the identifier of the given rule
     */
    protected abstract String getRuleId(final Object value);

    /**
     * @return the identifier of the given action
     */
    protected abstract String getActionId(final Object value);

    /**
     * @return the action identifier stored in the given mapping
     */
    protected abstract String getMappedActionId(final Object value);

    /**
     * @return the rule identifier stored in the given mapping
     */
    protected abstract String getMappedRuleId(final Object value);

    /**
     * Abstract method to create the mapping
     * object between an action and a rule
     * @param mappedObjectId the id of the mapped object
     * @param relationObjectId the id of the relation object
     * @return the mapping object
     */
    protected abstract Object createMapping(final String mappedObjectId, final String relationObjectId);
}
