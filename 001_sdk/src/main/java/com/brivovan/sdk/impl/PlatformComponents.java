/*
 * Bundles the shared repositories, caches, scan manager and database helper that
 * PlatformInitializer builds once, so other code can reach them through the single object
 * PlatformImpl holds. Every field is final and set only in the package-private constructor, so the
 * set of components cannot change after construction. The getters hand back the stored references.
 * Device handlers are the exception: they are fetched from the live platform on each call rather
 * than stored here.
 */
package com.brivovan.sdk.impl;

import android.content.Context;

import com.brivovan.sdk.NADeviceType;
import com.brivovan.sdk.NAPlatform;
import com.brivovan.sdk.impl.core.PluginRegistry;
import com.brivovan.sdk.impl.storage.BrivovanDatabaseHelper;
import com.brivovan.sdk.impl.storage.SdkPreferences;
import com.brivovan.sdk.impl.discovery.DeviceSource;
import com.brivovan.sdk.impl.domain.KeyedCache;
import com.brivovan.sdk.impl.domain.DeviceGroupCache;
import com.brivovan.sdk.impl.domain.DeviceRepository;
import com.brivovan.sdk.impl.domain.RuleActionMapCache;
import com.brivovan.sdk.impl.domain.RuleManager;
import com.brivovan.sdk.impl.domain.StateRepository;
import com.brivovan.sdk.impl.scan.ScanManager;

/**
 * Holds initialized components of the platform.
 */
public final class PlatformComponents {
	
	/**
	 * Application context passed in by PlatformInitializer. It is used only to reach the platform
	 * in getDeviceHandler.
	 */
	private final Context context;
	
	private final SdkPreferences typeSettings;
	private final PluginRegistry pluginRegistry;
	private final DeviceRepository deviceRepository;
	private final RuleManager ruleRepository;
	/**
	 * Declared as KeyedCache, although PlatformInitializer passes in the ActionRepository it
	 * builds, which therefore must be a KeyedCache.
	 */
	private final KeyedCache actionRepository;
	private final StateRepository stateRepository;
	private final RuleActionMapCache actionBinder;
	private final DeviceGroupCache deviceGroupCache;
	private final ScanManager scanManager;
	private final BrivovanDatabaseHelper databaseHelper;

	/**
	 * Only this package can build it; PlatformInitializer creates one per construction.
	 * typeSettings, deviceGroupCache and databaseHelper are stored but have no getter here.
	 */
	PlatformComponents(Context context, SdkPreferences typeSettings, PluginRegistry pluginRegistry, DeviceRepository deviceRepository,
			RuleManager ruleRepository, KeyedCache actionRepository, StateRepository stateRepository,
			RuleActionMapCache actionBinder, DeviceGroupCache deviceGroupCache, ScanManager scanManager,
			BrivovanDatabaseHelper databaseHelper) {
		this.context = context;
		this.typeSettings = typeSettings;
		this.pluginRegistry = pluginRegistry;
		this.deviceRepository = deviceRepository;
		this.ruleRepository = ruleRepository;
		this.actionRepository = actionRepository;
		this.stateRepository = stateRepository;
		this.deviceGroupCache = deviceGroupCache;
		this.actionBinder = actionBinder;
		this.scanManager = scanManager;
		this.databaseHelper = databaseHelper;
	}

	/**
	 * Keeps no handler map of its own. Each call resolves the platform with NAPlatform.get for the
	 * stored context, casts it to PlatformImpl and asks that object's handler map. If another
	 * NAPlatform implementation is returned, the cast fails with ClassCastException.
	 */
	public final DeviceSource getDeviceHandler(NADeviceType deviceType) {
		return ((PlatformImpl)NAPlatform.get(context)).getDeviceHandler(deviceType);
	}
	
	public final PluginRegistry getPluginRegistry() {
		return pluginRegistry;
	}
	
	public final DeviceRepository getDeviceRepository() {
		return deviceRepository;
	}
	
	public final RuleManager getRuleRepository() {
		return ruleRepository;
	}
	
	public final ScanManager getScanManager() {
		return scanManager;
	}
	
	public final StateRepository getStateRepository() {
		return stateRepository;
	}
	
	public final RuleActionMapCache getActionBinder() {
		return actionBinder;
	}
	
	public final KeyedCache getActionRepository() {
		return actionRepository;
	}
	
}
