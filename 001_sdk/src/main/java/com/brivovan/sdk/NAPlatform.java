/*
 * The public entry point to the platform. The static methods initialize, fetch, test and destroy
 * the platform held by StaticBinder. The instance methods cover device sources, tagged and
 * untagged devices, device observers, rules, plugins and actions. Callers first initialize, then
 * work through get(context).
 */
package com.brivovan.sdk;

import android.content.Context;
import android.database.DataSetObserver;

import com.brivovan.sdk.impl.StaticBinder;

import java.util.List;

/**
 * The platform: its lifecycle, devices, rules, plugins and actions.
 */
public abstract class NAPlatform {

	private static final String VERSION = "1.0";

	/**
	 * All four static methods only forward to StaticBinder, so the platform lives exactly as long
	 * as StaticBinder keeps it.
	 */
	public static void initialize(Context context, String apiKey, List<NADeviceType> deviceTypes) {
		StaticBinder.initPlatform(context, apiKey, deviceTypes);
	}

	public static NAPlatform get(Context context) {
		return StaticBinder.getPlatform(context);
	}

	public static boolean isInitialized(Context context) {
		return StaticBinder.isPlatformInitialized(context);
	}

	public static void destroy(Context context) {
		StaticBinder.destroyPlatform(context);
	}

	/**
	 * Concrete rather than abstract, so every implementation reports the same fixed version
	 * string.
	 */
	public String getVersion() {
		return VERSION;
	}

	public abstract boolean isEnabled(NADeviceType deviceType);

	public abstract boolean isScanning(NADeviceType deviceType);

	public abstract void setEnabled(NADeviceType deviceType, boolean allowed);

	public abstract void setEnabled(boolean allowed);

	public abstract List getAllTaggedDevices();

	public abstract List getAllTaggedDevicesByStatus(NADeviceStatus status);

	public abstract NADevice getTaggedDevice(String name);

	public abstract List getAllUntaggedDevicesByType(NADeviceType deviceType);

	/**
	 * Pair each register with an unregister of the same observer instance.
	 */
	public abstract void registerDeviceObserver(DataSetObserver observer);

	public abstract void unregisterDeviceObserver(DataSetObserver observer);

	public abstract List getAllRulesByDevice(NADevice device);

	public abstract List getAllRulesByDeviceAndType(NADevice device, NAEventType eventType);

	public abstract List getAllRules();

	public abstract List getAllPlugins();

	public abstract NARule getRule(String name);

	public abstract NARule createRule(String name);

	public abstract List getAllActions();

	/**
	 * Actions are looked up by id, while rules and tagged devices are looked up by name.
	 */
	public abstract NAAction getAction(String id);

	public abstract NAAction createAction(String name, NAActionPlugin actionPlugin);
}
