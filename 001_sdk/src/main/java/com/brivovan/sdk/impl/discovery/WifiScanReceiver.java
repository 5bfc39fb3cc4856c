/*
 * Forwards every broadcast it receives to WifiScanner.handleScanResults. The intent action is not
 * checked, so only the registration decides what arrives here.
 */
package com.brivovan.sdk.impl.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the scan results broadcast to its scanner.
 */
final class WifiScanReceiver extends BroadcastReceiver {

	final WifiScanner scanner;

	WifiScanReceiver(WifiScanner scanner) {
		this.scanner = scanner;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// When the scanner has no WifiManager the broadcast is dropped.
		if (scanner.wifiManager != null) {
			WifiScanner.handleScanResults(scanner, scanner.wifiManager);
		}
	}
}
