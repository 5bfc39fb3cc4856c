/*
 * Orders action plugins by name with case-sensitive String.compareTo, which lets
 * PluginRegistry.getPlugins return them alphabetically.
 */
package com.brivovan.sdk.impl.core;

import com.brivovan.sdk.NAActionPlugin;

import java.util.Comparator;

final class PluginNameComparator implements Comparator {
	final PluginRegistry registry;

	PluginNameComparator(final PluginRegistry registry) {
		this.registry = registry;
	}

	public final int compare(final Object x, final Object y) {
		final NAActionPlugin px = (NAActionPlugin) x;
		final NAActionPlugin py = (NAActionPlugin) y;

		return px.getName().compareTo(py.getName());
	}
}
