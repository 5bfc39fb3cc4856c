/*
 * Typed access to the SDK's private SharedPreferences file "sdk-prefs". Getters fall back to a
 * default when a key was never written, and setters commit at once.
 */
package com.brivovan.sdk.impl.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivovan.sdk.NADeviceType;
import com.brivovan.sdk.impl.PlatformImpl;
import com.brivovan.sdk.utils.Logger;

import java.util.EnumMap;
import java.util.Map;

public final class SdkPreferences {

	private final SharedPreferences prefs;

	public SdkPreferences(Context context) {
	    prefs = context.getSharedPreferences("sdk-prefs", Context.MODE_PRIVATE);
	}
	
	/**
	 * The static block creates this map empty, and this class adds no entries to it.
	 */
	public static final Map<NADeviceType, Boolean> deviceDefaults;
	private static final Logger logger = new Logger(PlatformImpl.class);
	    static
	    {
	        deviceDefaults = new EnumMap(com.brivovan.sdk.NADeviceType.class);
	    }
	
	public boolean isDeviceEnabled(NADeviceType type) {
		// The entry for type is unboxed as the default, so deviceDefaults needs an entry for every
		// type queried before its key has been stored.
		return prefs.getBoolean(type.name(), deviceDefaults.get(type));
	}
	public void setDeviceEnabled(NADeviceType type, boolean enabled) {
		putBoolean(type.name(), enabled);
	}
	
	public int getNfcTimeout() {
		return prefs.getInt("nfc_timeout", 15);
	}
	
	public long getScanInterval() {
		return prefs.getLong("scan_interval", 30000);
	}
	
	public int getFlappingTimeout() {
		return prefs.getInt("flapping_timeout", 1);
	}
	
	private void putBoolean(String key, boolean value) {
		// commit() writes synchronously before returning.
		prefs.edit().putBoolean(key, value).commit();
	}
	

	public int getSyncInterval() {
		// The default is 6 * 60 = 360.
		return prefs.getInt("sync_interval", 6 * 60) ;
	}
	
	public void setLastSync(long time) {
		prefs.edit().putLong("last_sync", time).commit();
	}
		
	public void setAppKeyStatus(boolean status) {
		putBoolean("app_key_status", status);
	}
}
