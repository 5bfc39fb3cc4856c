/*
 * Concrete database helper whose open helper manages the file "Brivovan.db".
 */
package com.brivovan.sdk.impl.storage;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.brivovan.sdk.utils.Logger;

public class BrivovanDatabaseHelper extends AbstractDatabaseHelper {
	
	static final Logger logger = new Logger(BrivovanDatabaseHelper.class);

	public BrivovanDatabaseHelper(Context context) {
		super(context);
		logger.d("Constructed helper for: ", context);
	}
	
	/**
	 * Runs from the superclass constructor before this constructor's body, so it must not rely on
	 * instance state set here.
	 */
	@Override
	protected final OrmLiteSqliteOpenHelper createOpenHelper(Context context) {
		return new BrivovanDatabaseOpenHelper(this, context, "Brivovan.db");
	}
}
