/*
 * Declares the plugin contract beyond NAObject: the application name and icon the plugin is shown
 * with.
 */
package com.brivovan.sdk;

import android.graphics.drawable.Drawable;

/**
 * A plugin that carries out actions.
 */
public abstract class NAActionPlugin extends NAObject {

	public abstract String getApplicationName();

	public abstract Drawable getIcon();
}
