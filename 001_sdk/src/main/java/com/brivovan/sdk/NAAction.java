/*
 * Declares the action contract: each action belongs to one plugin, is linked to rules, reports
 * whether it is configured, and can be deleted.
 */
package com.brivovan.sdk;

import android.content.Context;

import java.util.List;

/**
 * An action of a plugin, configured once and fired by rules.
 */
public abstract class NAAction extends NAObject {

	public abstract List getRules(Context context);

	public abstract void delete(Context context);

	public abstract void configure(Context ctx);

	public abstract boolean isConfigured();

	public abstract NAActionPlugin getPlugin(Context ctx);
}
