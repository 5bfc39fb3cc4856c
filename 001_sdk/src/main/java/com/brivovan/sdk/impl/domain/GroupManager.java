/*
 * Holds the GroupEntity rows loaded by the constructor's loadAll() call, keyed by getName().
 * Caching and uncaching need no extra bookkeeping, so both hooks are empty.
 */
package com.brivovan.sdk.impl.domain;

import com.brivovan.sdk.impl.NamedObject;
import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.impl.storage.BrivovanDatabaseHelper;

/**
 * Cache of groups keyed by their name.
 *
 */
public final class GroupManager extends KeyedCache {
    public GroupManager(BrivovanDatabaseHelper databaseHelper, Dispatcher dispatcher) {
        super(GroupEntity.class, databaseHelper, dispatcher);
        loadAll();
    }

    @Override
    protected final String getKey(Object object) {
        // The key is the group's name, the same unique column GroupEntity uses for equality.
        return ((NamedObject) object).getName();
    }

    @Override
    protected final void onItemUncached(Object object) { }

    @Override
    protected final void onItemCached(Object object) { }
}
