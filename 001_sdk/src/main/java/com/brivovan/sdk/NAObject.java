/*
 * Shared identity contract of an id, a display name and a rename that takes a Context; ordering is
 * left to subclasses.
 */
package com.brivovan.sdk;

import android.content.Context;

/**
 * Base of the platform's named objects.
 */
public abstract class NAObject implements Comparable {

	public abstract String getId();

	public abstract String getName();

	public abstract void setName(Context ctx, String name);
}
