package com.brivovan.sdk.impl.domain;

/**
 * A task that will add an item to the cache, then
 * notify the listeners
 */
final class AddNotifyTask implements Runnable {

    /* Item to cache */
    final Object item;

    /* The store to which to add */
    final CachedStore store;

    /**
     * Constructor
     * @param aStore The store in which to add the item
     * @param aItem the item to add
     */
    AddNotifyTask(final CachedStore aStore, final Object aItem) {

        // set the store reference
        this.store = aStore;

        // set the item reference
        this.item = aItem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {

        // cache the item
        this.store.cacheItem(this.item);

        // notify the listeners
        this.store.notifyChanged(); 
    }
}
