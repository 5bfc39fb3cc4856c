/*
 * Declares the rule contract. A rule links a set of devices to a set of actions and fires on one
 * event type. Its rule type decides how several devices combine. Every change takes a Context, and
 * delete removes the rule itself.
 */
package com.brivovan.sdk;

import android.content.Context;

import java.util.List;

/**
 * A rule: when its devices connect or disconnect, its actions fire.
 */
public abstract class NARule extends NAObject {

	public abstract boolean isEnabled();

	public abstract void setEnabled(Context ctx, boolean state);

	public abstract NARuleType getType();

	public abstract void setType(Context ctx, NARuleType type);

	public abstract NAEventType getEventType();

	public abstract void setEventType(Context ctx, NAEventType type);

	public abstract List getDevices(Context ctx);

	public abstract void addDevice(Context ctx, NADevice device);

	public abstract void removeDevice(Context ctx, NADevice device);

	public abstract List getActions(Context ctx);

	public abstract void addAction(Context ctx, NAAction action);

	public abstract void removeAction(Context ctx, NAAction action);

	public abstract void delete(Context ctx);
}
