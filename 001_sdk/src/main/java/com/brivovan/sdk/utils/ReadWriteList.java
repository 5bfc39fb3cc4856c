/*
 * List wrapper that guards a delegate list with one ReentrantReadWriteLock: mutators take the
 * write lock and queries take the read lock, so readers can run together while a writer runs
 * alone. Iterators come from an ArrayList snapshot copied under the read lock, so iterating needs
 * no lock and does not see later changes, and changes made through those iterators reach only the
 * snapshot. Every other call forwards to the delegate and returns its result unchanged. The
 * delegate is used as given, so writes made through another reference to it bypass the lock.
 */
package com.brivovan.sdk.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ReadWriteList implements List {
	private List delegate;
	/**
	 * The write lock excludes all readers and other writers; a thread that holds the write lock
	 * may also take the read lock.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock();

	public ReadWriteList(List delegate) {
		this.delegate = delegate;
	}

	@Override
	public final boolean add(Object object) {
		try {
			lock.writeLock().lock();
			// Any exception from the delegate propagates after finally has released the lock.
			return delegate.add(object);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public final void add(int location, Object object) {
		try {
			lock.writeLock().lock();
			// Index bounds are the delegate's: location must lie from 0 to size() inclusive.
			delegate.add(location, object);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public final boolean addAll(Collection collection) {
		try {
			lock.writeLock().lock();
			// The argument collection is read while the write lock is held.
			return delegate.addAll(collection);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public final boolean addAll(int location, Collection collection) {
		try {
			lock.writeLock().lock();
			return delegate.addAll(location, collection);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public final void clear() {
		try {
			lock.writeLock().lock();
			delegate.clear();
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public final boolean contains(Object object) {
		try {
			lock.readLock().lock();
			return delegate.contains(object);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public final boolean containsAll(Collection collection) {
		try {
			lock.readLock().lock();
			return delegate.containsAll(collection);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public final Object get(int location) {
		try {
			lock.readLock().lock();
			// location must lie from 0 to size() - 1, or the delegate throws.
			return delegate.get(location);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public final int indexOf(Object object) {
		try {
			lock.readLock().lock();
			return delegate.indexOf(object);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public final boolean isEmpty() {
		try {
			lock.readLock().lock();
			return delegate.isEmpty();
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public final Iterator iterator() {
		try {
			lock.readLock().lock();
			// With [a, b], a later add(c) leaves this iterator yielding only a and b, and its
			// remove() changes the copy, not the delegate.
			return (new ArrayList(delegate)).iterator();
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public final int lastIndexOf(Object object) {
		try {
			lock.readLock().lock();
			return delegate.lastIndexOf(object);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public final ListIterator listIterator() {
		try {
			lock.readLock().lock();
			return (new ArrayList(delegate)).listIterator();
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public final ListIterator listIterator(int location) {
		try {
			lock.readLock().lock();
			// location is checked against the snapshot's size, from 0 to size inclusive.
			return (new ArrayList(delegate)).listIterator(location);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public final Object remove(int location) {
		try {
			lock.writeLock().lock();
			// The int overload removes by index; a boxed Integer argument selects remove(Object)
			// instead.
			return delegate.remove(location);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public final boolean remove(Object object) {
		try {
			lock.writeLock().lock();
			return delegate.remove(object);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public final boolean removeAll(Collection collection) {
		try {
			lock.writeLock().lock();
			return delegate.removeAll(collection);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public final boolean retainAll(Collection collection) {
		try {
			lock.writeLock().lock();
			return delegate.retainAll(collection);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public final Object set(int location, Object object) {
		try {
			lock.writeLock().lock();
			return delegate.set(location, object);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public final int size() {
		try {
			lock.readLock().lock();
			return delegate.size();
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public final List subList(int start, int end) {
		try {
			lock.readLock().lock();
			// Returns the delegate's view, so calls on that view after this method returns run
			// without the lock.
			return delegate.subList(start, end);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public final Object[] toArray() {
		try {
			lock.readLock().lock();
			// Under the List contract the returned array is new, so callers may change it freely.
			return delegate.toArray();
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public final Object[] toArray(Object[] array) {
		try {
			lock.readLock().lock();
			// If the given array is large enough it is filled in place; otherwise a new array of
			// the same runtime type is returned.
			return delegate.toArray(array);
		} finally {
			lock.readLock().unlock();
		}
	}
}
