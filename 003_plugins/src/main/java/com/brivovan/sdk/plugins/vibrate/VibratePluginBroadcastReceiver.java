/*
 * Vibrates the device whenever the trigger fires, ignoring triggerData since this plugin takes no
 * configuration.
 */
package com.brivovan.sdk.plugins.vibrate;

import android.content.Context;
import android.os.Vibrator;

import com.brivovan.sdk.plugin.BasePluginTriggerReceiver;

public class VibratePluginBroadcastReceiver extends BasePluginTriggerReceiver {

	/**
	 * Vibrates the device for 2 seconds.
	 * @param triggerData the configuration data passed from the config activity
	 */
	@Override
	public void executeTrigger(Context context, String triggerData) {
		
		vibrate(context);
	}
	
	private void vibrate(Context context){
	    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	    // Cancelling first stops any vibration still running, so each trigger gives a fresh
	    // full-length buzz.
	    vibrator.cancel();
	    vibrator.vibrate(2000);
	}
}
