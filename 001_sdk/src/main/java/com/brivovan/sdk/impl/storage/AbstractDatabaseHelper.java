package com.brivovan.sdk.impl.storage;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Creates the ORM open helper and guards access to the database's DAOs with a
 * single lock shared by all callers.<br><br>
 * 
 * Every call to {@link #getDao(Class)} acquires the lock, and the caller must
 * release it with {@link #unlock()} when done. This acts as a global lock for ALL
 * database access through this helper, so any other database operation blocks
 * until the lock is released.
 */
public abstract class AbstractDatabaseHelper {

	private final ReentrantLock lock = new ReentrantLock(); 
	protected final Context context;
	protected OrmLiteSqliteOpenHelper helper;

	protected AbstractDatabaseHelper(Context context) {
		this.context = context;
		helper = createOpenHelper(context);
	}

	protected abstract OrmLiteSqliteOpenHelper createOpenHelper(Context context);

	/**
	 * Acquire the database exclusively and get access to a database entity.
	 */
	public final <T> RuntimeExceptionDao<T, String> getDao(Class<T> type) {
		// The lock is taken here and still held after return. Every getDao call must be matched by
		// exactly one unlock(). Because the lock is reentrant, one thread may nest calls as long
		// as it unlocks each one.
		lock.lock();
		return helper.getRuntimeExceptionDao(type);
	}
	
	/**
	 * Unlock the database entity instance
	 */
	public final void unlock() {
		// Throws IllegalMonitorStateException if the calling thread does not hold the lock.
		lock.unlock();
	}

}
