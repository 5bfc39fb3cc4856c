/*
 * Finds the activities that answer the plugin discovery action once, at construction, and wraps
 * each as a BrivovanActionPlugin keyed by its id. The plugins are then served by id or as a list
 * sorted by name.
 */
package com.brivovan.sdk.impl.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.brivovan.sdk.NAActionPlugin;
import com.brivovan.sdk.impl.domain.BrivovanActionPlugin;
import com.brivovan.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A proxy that wraps plugins found on the package manager.
 */
public class PluginRegistry {
	private static final Logger log = new Logger(PluginRegistry.class);
	/**
	 * Maps plugin id to plugin. A later plugin with the same id replaces an earlier one.
	 */
	private final Map plugins = new HashMap();
	private Comparator comparator = new PluginNameComparator(this);

	public PluginRegistry(final Context context) {
		this.discoverPlugins(context);
	}

	/**
	 * Discover plugins; only those of this package or exported ones are kept.
	 */
	private void discoverPlugins(final Context context) {
		// Clearing first makes a repeat call rebuild the map rather than add to it.
		plugins.clear();
		final PackageManager packageManager = context.getPackageManager();

		Intent intent = new Intent();
		intent.setAction("com.brivovan.plugin.DISCOVER");
		// GET_META_DATA fills activityInfo.metaData, which each plugin's constructor receives.
		final List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA);
		log.d("Found ", resolveInfos.size(), " new plugins.");

		for (final ResolveInfo ri : resolveInfos) {
			try {
				log.d("Discovered plugin: ", ri.activityInfo.packageName, " ", ri.activityInfo.name);
				// The host app's own activities are kept even when not exported. From other
				// packages, only exported ones are kept.
				if (context.getApplicationContext().getPackageName().equals(ri.activityInfo.packageName)
						|| ri.activityInfo.exported) {
					final ComponentName componentName = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
					final BrivovanActionPlugin  plugin = new BrivovanActionPlugin(context, componentName, ri.activityInfo.metaData,
							packageManager);
					log.d("Plugin will be called: ", plugin.getId());
					plugins.put(plugin.getId(), plugin);
				}
			} catch (final Exception e) {
				// A plugin whose construction throws is logged and skipped, so the others still
				// register.
				log.e("Error creating plugin", e);
			}
		}
	}

	public final List getPlugins() {
		// Sorting a fresh copy leaves the map untouched and gives each caller its own list.
		final List sorted = new ArrayList(this.plugins.values());
		Collections.sort(sorted, comparator);
		return sorted;
	}

	public final NAActionPlugin getPlugin(final String id) {
		return (NAActionPlugin) plugins.get(id);
	}

}
