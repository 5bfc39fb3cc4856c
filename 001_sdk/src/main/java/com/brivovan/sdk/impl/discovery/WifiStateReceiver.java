/*
 * Reacts to WiFi state broadcasts for one WifiDeviceScanner. WiFi turning on starts listening, but
 * only if the owner allows it. WiFi turning off stops listening.
 */
package com.brivovan.sdk.impl.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/**
 * Listens for WiFi being turned on or off to start or stop scanning.
 *  
 */
final class WifiStateReceiver extends BroadcastReceiver {
		

		final WifiDeviceScanner owner;

		WifiStateReceiver(WifiDeviceScanner owner) {
			this.owner = owner;
		}

		@Override
		public final void onReceive(Context context, final Intent intent) {

			String action = intent.getAction();
			if (action.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

				// A missing extra falls back to WIFI_STATE_UNKNOWN, which matches neither branch.
				// That value and the enabling and disabling states change nothing.
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				if (WifiManager.WIFI_STATE_ENABLED == wifiState) {
					if (owner.isAllowed()) {

						owner.startListening();
					}
				} else if (WifiManager.WIFI_STATE_DISABLED == wifiState) {
					owner.stopListening();
				}

			}
		}

	}
