package com.brivovan.sdk.impl.domain;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import com.brivovan.sdk.impl.storage.AbstractDatabaseHelper;
import com.brivovan.sdk.impl.core.Dispatcher;

/**
 * An abstract base class for all cached storage
 */
public abstract class CachedStore {

    /* The orm helper to manage object persistence */
    protected final AbstractDatabaseHelper ormHelper;

    /* The entity this store is managing */
    protected final Class entityClass;

    /* The data set observable */
    private final DataSetObservable dataObservable = new DataSetObservable();

    /* Dispatcher with which to spawn threads */
    protected final Dispatcher executor;

    /**
     * Constructor
     * 
     * @param entityClass The entity whose persistence and caching
     *  we are managing
     * @param ormHelper the orm helper whose methods we will use to
     *  persist and retrieve
     * @param aExecutor The thread pool executor to use to spawn threads
     *  for caching
     */
    protected CachedStore(final Class entityClass, 
            final AbstractDatabaseHelper ormHelper,
            final Dispatcher aExecutor) {

        // set the reference to the entity class
        this.entityClass = entityClass;

        // set the reference to the orm helper
        this.ormHelper = ormHelper;

        // set the executor reference
        this.executor = aExecutor;
    }

    /**
     * Abstract method to insert an item into the internal cache
     * @param item the item to cache
     */
    protected abstract void cacheItem(final Object item);

    /**
     * Abstract method to remove an item from the internal cache
     * @param item the item to uncache
     */
    protected abstract void uncacheItem(final Object item);

    /**
     * Adds an item to the cache and notifies observers
     * @param item the item to add to the cache
     */
    protected final void postCache(final Object item) {
        // Caching and notifying observers happen in one task handed to the executor, so observers
        // never run before the item is cached.
        executor.runOnMainThreadAndWait(new AddNotifyTask(this, item));
    }

    /**
     * Removes an item from the cache on the calling thread
     * @param item the item to remove
     */
    protected final void uncacheImmediately(final Object item) {
        // This runs on the calling thread and does not notify observers.
        uncacheItem(item);
    }

    /**
     * Replaces an item in the cache
     * @param item the item to replace
     */
    protected final void postReplace(final Object item) {
        // A replace is an uncache followed by a cache and one notification. This works because
        // uncaching finds the old entry by equality and key, not by identity.
        executor.runOnMainThreadAndWait(new ReplaceNotifyTask(this, item));
    }

    /**
     * Adds a data set observer on which to notify when 
     * there is a change
     * @param observer the data set observer to add
     */
    public final void addObserver(final DataSetObserver observer) {
        // Registering, unregistering and notifying all lock the same observable, so the observer
        // list cannot change during a notification.
        synchronized (this.dataObservable) {
            this.dataObservable.registerObserver(observer);
        }
    }

    /**
     * Remove a data set observer from the observation list 
     * @param observer the data set observer to remove
     */
    public final void removeObserver(final DataSetObserver observer) {
        synchronized (this.dataObservable) {
            this.dataObservable.unregisterObserver(observer);
        }
    }

    /**
     * Notifies observers that the data set has changed.
     */
    protected final void notifyChanged() {
        synchronized (this.dataObservable) {
            this.dataObservable.notifyChanged();
        }
    }
}
