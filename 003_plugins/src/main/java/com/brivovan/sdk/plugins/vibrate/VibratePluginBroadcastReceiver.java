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
		
		Vibrate(context);
	}
	
	private void Vibrate(Context context){
	    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	    v.cancel();
	    v.vibrate(2000);
	}
}
