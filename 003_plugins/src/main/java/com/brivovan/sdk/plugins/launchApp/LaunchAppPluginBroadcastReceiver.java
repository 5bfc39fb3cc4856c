package com.brivovan.sdk.plugins.launchApp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brivovan.sdk.plugin.BasePluginTriggerReceiver;
import com.brivovan.sdk.utils.Logger;

/**
 * Starts the app whose package name LaunchActivity saved.
 */
public class LaunchAppPluginBroadcastReceiver extends BasePluginTriggerReceiver{

	private static final Logger LOG = new Logger(LaunchAppPluginBroadcastReceiver.class);
	
	/**
	 * @param context The Context in which the receiver is running.
	 * @param triggerData The data passed to the receiver (same as what is returned by getTriggerConfigData)
	 */
	@Override
	protected void executeTrigger(Context context, String triggerData) {

		LOG.d("Launch App execute trigger w data: ", triggerData);
		
		if(triggerData != null) {
			PackageManager manager = context.getPackageManager();
			// This is null when the package is gone or has no launcher activity, and then nothing
			// is started.
			Intent launchIntent = manager.getLaunchIntentForPackage(triggerData);
			if (launchIntent != null) {
				context.startActivity(launchIntent);
			}
		}
	}

}
