/*
 * Declares the device contract the platform exposes. Reads are plain getters, while setters that
 * change stored state take a Context. The static getAllTagged reaches the platform of a given
 * context.
 */
package com.brivovan.sdk;

import android.content.Context;

import java.util.List;

/**
 * A device found by one of the platform's sources.
 */
public abstract class NADevice {

	/**
	 * The tagged devices of the platform of this context.
	 */
	public static List getAllTagged(Context context) {
		// Gives callers that hold only a Context a way to list tagged devices without fetching the
		// platform themselves.
		return NAPlatform.get(context).getAllTaggedDevices();
	}

	public abstract String getId();

	public abstract String getName();

	public abstract void setName(Context ctx, String name);

	public abstract String getCategory();

	public abstract double getSignalStrength();

	public abstract int getPowerbars();

	public abstract NADeviceType getType();

	public abstract NADeviceStatus getStatus();

	public abstract boolean isEnabled();

	public abstract void setEnabled(Context ctx, boolean enabled);

	public abstract void setTagged(Context ctx, boolean taggedStatus);

	public abstract List getRules(Context ctx);
}
