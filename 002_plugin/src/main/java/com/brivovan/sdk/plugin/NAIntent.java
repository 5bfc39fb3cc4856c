package com.brivovan.sdk.plugin;

/**
 * These extra keys must match on the sending and receiving sides. Changing a value silently breaks
 * lookups. The icon extra is read with a default of 0 when absent. The trigger config data travels
 * both ways: to the config activity, back in its result, and to the receiver.
 */
public final class NAIntent {
	
	/**
	 * Triggering action will be broadcasted with this key, whose value 
	 * is a String. Developers may use this value to configure how an action
	 * will be executed. It can be null.
	 */
	public static final String INTENT_EXTRA_TRIGGER_CONFIG_DATA = "TRIGGER_CONFIG_DATA"; 
	
	/**
	 * Triggering action will be broadcasted with this key, whose value 
	 * is a String. Developers may use this value to distinguish triggers 
	 * within the same receiver. It can be null.
	 * The value is same as the name of the trigger in Manifest file.
	 */
	public static final String INTENT_EXTRA_ACTION_IDENTIFIER = "ACTION_IDENTIFIER"; 
	
	/**
	 * Triggering action will be broadcasted with this key, whose value 
	 * is a String. Developers may use this value to display the trigger, 
	 * whose value is the name in configure string inside Manifest file.
	 */
	public static final String INTENT_EXTRA_ACTION_NAME = "ACTION_NAME"; 
	
	/**
	 * Triggering action will be broadcasted with this key, whose value 
	 * is a Integer. Developers may use this value to display the 
	 * notification icon within the receiver. It can be null.
	 */
	public static final String INTENT_EXTRA_ICON_RESOURCE = "ICON_RESOURCE"; 
		
	/**
	 * Triggering action will be broadcasted with this key, whose value 
	 * is a String. Developers may use this value to display application name
	 * within the receiver.
	 */
	public static final String INTENT_EXTRA_PLUGIN_NAME = "PLUGIN";
	
	/**
	 * Triggering action will be broadcasted with this key, whose value 
	 * is a String. Developers may use this value to know how the trigger
	 * is configured to the applet.
	 */
	public static final String INTENT_EXTRA_CONFIG_INTENT = "CONFIG_INTENT"; 
}
