package com.brivovan.sdk.impl.domain;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brivovan.sdk.impl.storage.AbstractDatabaseHelper;
import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.utils.Logger;
import com.brivovan.sdk.utils.ReadWriteList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class that caches unique-keyed items in memory
 * as well as performs persistence
 */
public abstract class KeyedCache extends CachedStore {
    /** Logger */
    private static final Logger logger = new Logger(KeyedCache.class);

    /* The java object through which entities are cached
     * and is readonly
     */
    private final List items;
    /**
     * readOnlyItems is an unmodifiable view of items, not a copy. Callers see later cache changes
     * but cannot modify the list through it.
     */
    private final List readOnlyItems;

    /* The java object through with items are mapped to their
     * identifier for easy retrieval
     */
    private final Map itemsByKey;

    /**
     * Constructor
     * 
     * @param entityClass the ORM entity class to cache
     * @param ormHelper the orm helper object through which persistence will happen
     * @param executor the thread pool executor
     */
    protected KeyedCache(final Class entityClass,
            final AbstractDatabaseHelper ormHelper,
            final Dispatcher executor) {

        // call the super constructor
        super(entityClass, ormHelper, executor);

        // initialize the java data model
        this.items = new ArrayList();
        this.readOnlyItems = new ReadWriteList(Collections.unmodifiableList(this.items));
        this.itemsByKey = new HashMap();
    }

    /**
     * Abstract method that can be overriden to perform
     * operations after an item has been cached
     * @param item the item that has been cached
     */
    protected abstract void onItemCached(final Object item);

    /**
     * Abstract method that can be overriden to perform
     * operations after an item has been uncached
     * @param item the item that has been uncached
     */
    protected abstract void onItemUncached(final Object item);

    /**
     * Abstract method to obtain the identifier key
     * corresponding to the given value
     */
    protected abstract String getKey(final Object value);

    /**
     * Loads all the cached items from the database for
     * a given entity type
     */
    protected final void loadAll() {

        // iterate over the items from the database
        for (final Object item : this.queryAllItems()) {
            
            // cache this item
            this.cacheItem(item);
        }
    }

    /**
     * Adds the given item to the internal cache and
     * notifies its subclasses
     * @param item the item to add to the cache
     */
    @Override
    protected final void cacheItem(final Object item) {

        // items has no duplicate check, while put replaces any entry with the same key. Caching
        // one key twice leaves two list entries but one map entry. The subclass hook runs only
        // after both are updated.
        logger.d("Caching: ", item);

        // add the item to the internal list
        this.items.add(item);

        // add to the internal identifier map
        this.itemsByKey.put(this.getKey(item), item);

        // notify the subclass
        this.onItemCached(item);
    }

    /**
     * Removes the given item from the internal cache
     * @param item removes the given item from the items
     */
    @Override
    protected final void uncacheItem(final Object item) {

        // List removal drops the first element equal to the item. Map removal is by key, even if
        // the mapped object is a different instance.
        logger.d("Uncaching: ", item);

        // remove the item from the internal list
        this.items.remove(item);

        // remove from the internal identifier map
        this.itemsByKey.remove(this.getKey(item));

        // notify the subclass
        this.onItemUncached(item);
    }

    /**
     * The list of cached items
     * @return the list of cached items
     */
    public final List getItems() {
        return this.readOnlyItems;
    }

    /**
     * Retrieves an item corresponding to the given unique 
     * identifier
     * @param identifier the identifier through which to retrieve an entity
     * @return the matched cached object
     */
    public final Object getByKey(final String identifier) {
        // Returns null for an unknown or uncached identifier.
        return this.itemsByKey.get(identifier);
    }

    /**
     * Retrieves a list of cached objects matching any of the given
     * identifiers
     * @param identifiers a list of identifiers to match
     * @return a list of cached objects matching any of the given identifiers
     */
    public final List getByKeys(final List identifiers) {
        
        // create a list on which to return
        final List found = new ArrayList();
        
        // iterate over the identifiers
        for (final String identifier : (List<String>)identifiers) {
            
            // get the matching item from the cache
            final Object item = this.itemsByKey.get(identifier);
            
            // if we found an item
            if (item != null) {
                // Unknown identifiers are skipped, so the result can be shorter than the input.
                // Found items keep the order of the identifiers.
                found.add(item);
            }
        }
        
        // return the populated list
        return found;
    }

    /**
     * Persists the given item to the database
     * @param value the cached item to persist
     */
    public final synchronized Object createItem(final Object value) {

        // A key already in the cache means no insert and no cache update. The argument is returned
        // either way, so the caller cannot tell which happened.
        logger.d("Creating: ", value);

        try {
            // if this item has not yet been cached
            final String identifier = this.getKey(value);

            // The duplicate check is against the cache only, not the database.
            if (this.itemsByKey.get(identifier) == null) {

                // insert this item into the database
                this.getEntityDao().create(value);

                // cache the item
                this.postCache(value);
            }

            // return the value
            return value;
        } finally {
            // unlock runs even when the insert throws.
            this.ormHelper.unlock();
        }
    }

    /**
     * Retrieves the dao for the entity type that this store object
     * is responsible for
     * @return the entity dao
     */
    private RuntimeExceptionDao getEntityDao() {

        logger.d("Getting dao for: ", this.entityClass.getName());

        return this.ormHelper.getDao(this.entityClass);
    }

    /**
     * Updates the database for the given entity instance
     * @param value the object to update
     */
    public final synchronized void updateItem(final Object value) {

        // The database update runs first. If it throws, the cached copy is left unreplaced.
        logger.d("Updating: ", value);

        try {

            // get the persistent dao and update it
            this.getEntityDao().update(value);

            // replace it in the cache
            this.postReplace(value);
        } finally {
            this.ormHelper.unlock();
        }
    }

    /**
     * Deletes the value from the database
     * @param value the value to delete
     */
    public final synchronized void deleteItem(final Object value) {

        // The database delete runs first, then the item is uncached on the calling thread.
        // Observers are not notified of a delete.
        logger.d("Deleting: ", value);

        try {

            // delete from the database
            this.getEntityDao().delete(value);

            // uncache immediately
            this.uncacheImmediately(value);

        } finally {
            this.ormHelper.unlock();
        }
    }

    /**
     * Obtains the complete list of objects for a given
     * entity type from the database
     * @return the list of entity objects 
     */
    @SuppressWarnings("unchecked")
    private synchronized List queryAllItems() {

        // create an array list on which to return
        final List result = new ArrayList();

        // The rows are copied into a new list before the helper is unlocked. loadAll caches each
        // one directly, without notifying observers.
        try {

            // query everything from the database
            result.addAll(this.ormHelper.getDao(this.entityClass).queryForAll());
        } finally {
            this.ormHelper.unlock();
        }
        
        // return the queried items
        return result;
    }
}
