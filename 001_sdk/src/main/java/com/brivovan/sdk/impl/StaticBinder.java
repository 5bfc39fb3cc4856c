/*
 * Exposes the platform lifecycle as static calls that forward directly to PlatformImpl, so callers
 * need not reference the implementation class.
 */
package com.brivovan.sdk.impl;

import android.content.Context;

import com.brivovan.sdk.NAPlatform;

import java.util.List;

public class StaticBinder {
	
	public static NAPlatform getPlatform(Context context) {
		return PlatformImpl.getInstance(context);
	}
	
	public static void initPlatform(Context context, String apiKey, List deviceTypes) {
		PlatformImpl.initialize(context, apiKey, deviceTypes);
	}

	
	/**
	 * The context argument is unused, because teardown is global.
	 */
	public static void destroyPlatform(Context context) {
		PlatformImpl.destroy();
	}
	
	public static boolean isPlatformInitialized(Context context) {
		return PlatformImpl.isInitialized(context);
	}

}
