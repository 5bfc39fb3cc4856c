/*
 * Pauses a BaseDeviceScanner while airplane mode is on. Unlike the cell receiver, it leaves the
 * devices' offline flags untouched and only stops or starts the scanner.
 */
package com.brivovan.sdk.impl.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for a user activating airplane mode to turn off our scanners.
 * 
 */
final class ScannerAirplaneModeReceiver extends BroadcastReceiver {

	/**
	 * The one scanner this receiver controls.
	 */
	final BaseDeviceScanner scanner;

	ScannerAirplaneModeReceiver(BaseDeviceScanner scanner) {
		this.scanner = scanner;
	}

	@Override
	public final void onReceive(Context context, final Intent intent) {

		String action = intent.getAction();
		// Other actions that reach this receiver are ignored.
		if (action.equalsIgnoreCase(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {

			// If the "state" extra is missing, the code reads it as false and handles the change
			// as airplane mode turning off.
			boolean isAirplaneModeOn = intent.getBooleanExtra("state", false);

			BaseDeviceScanner.LOG.i("Airplane mode changed: ", isAirplaneModeOn);
			if (isAirplaneModeOn) {
				BaseDeviceScanner.LOG.i("Airplane mode is ON");
				scanner.stopListening();
			} else {
				BaseDeviceScanner.LOG.i("Airplane mode is OFF");
				// The restart is gated on isAvailable, so a source that reports unavailable stays
				// stopped after airplane mode ends.
				if (scanner.isAvailable()) {
					scanner.startListening();
				}
			}

		}
	}

}
