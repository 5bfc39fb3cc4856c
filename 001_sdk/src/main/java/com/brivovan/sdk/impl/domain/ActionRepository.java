/*
 * Keeps every stored action in a KeyedCache indexed by action id. The cache is filled from storage
 * when it is constructed, and new actions are added through createItem.
 */
package com.brivovan.sdk.impl.domain;

import com.brivovan.sdk.NAAction;
import com.brivovan.sdk.NAActionPlugin;
import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.impl.storage.BrivovanDatabaseHelper;

import java.util.List;

/**
 * Cache of actions keyed by their identifier.
 */
public final class ActionRepository extends KeyedCache {

    public ActionRepository(BrivovanDatabaseHelper databaseHelper, Dispatcher dispatcher) {
        super(BrivovanAction.class, databaseHelper, dispatcher);
        // Loads every action row during construction, so the cache is complete before first use.
        loadAll();
    }

    @Override
    protected final String getKey(Object object) {
        return ((NAAction) object).getId();
    }

    /**
     * Actions keep no side indexes, so both cache hooks do nothing.
     */
    @Override
    protected final void onItemCached(Object object) { }

    @Override
    protected final void onItemUncached(Object object) { }

    public final List getAll() {
        return getItems();
    }

    public final Object get(String id) {
        return getByKey(id);
    }

    /**
     * The new action holds only its name and the plugin's id, and it is passed to createItem
     * before it is returned.
     */
    public final NAAction create(String name, NAActionPlugin plugin) {
        BrivovanAction action = new BrivovanAction(name, plugin.getId());
        createItem(action);
        return action;
    }
}
