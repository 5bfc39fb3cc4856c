package com.brivovan.sdk.impl.domain;

/** 
 * A task that will replace an item in the cache and
 * notify all listeners
 */
final class ReplaceNotifyTask implements Runnable {

    /* Item to cache */
    final Object item;

    /* The store to which to add */
    final CachedStore store;

    /**
     * Constructor
     * @param aStore the store in which to replace the item
     * @param aItem the item to replace
     */
    ReplaceNotifyTask(final CachedStore aStore, final Object aItem) {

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

        // replace the item in the cache
        this.store.uncacheItem(this.item);

        // add the item as a caching operation
        this.store.cacheItem(this.item);

        // notify the listeners
        this.store.notifyChanged();

    }
}
