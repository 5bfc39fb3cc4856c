/*
 * Runs WiFi access-point scans for the WifiDeviceScanner that owns it. doScan asks the system
 * WifiManager to start a scan, and registerReceivers listens for the system's scan-results
 * broadcast. handleScanResults turns each ScanResult into a WifiDevice, reports it through
 * onDeviceFound, then calls finishScan. Whether scanning is enabled depends only on the owner's
 * isAllowed, while isAvailable also needs WiFi switched on. The WifiManager is looked up once,
 * from the owner's context, at construction.
 */
package com.brivovan.sdk.impl.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.impl.domain.WifiDevice;
import com.brivovan.sdk.impl.scan.AbstractScanner;
import com.brivovan.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Handles scanning for wifi access points.
 * 
 */
final class WifiScanner extends AbstractScanner {

	protected WifiManager wifiManager;
	final WifiDeviceScanner owner;
	protected BroadcastReceiver scanReceiver;

	protected WifiScanner(WifiDeviceScanner owner, Dispatcher dispatcher) {
		super(dispatcher);
		this.owner = owner;

		// getSystemService can return null, so doScan and isAvailable both check the manager
		// before using it.
		this.wifiManager = (WifiManager) owner.context
				.getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public boolean isEnabled() {
		// Only the owner's permission decides this, not the WiFi radio state; isAvailable adds
		// that check.
		return owner.isAllowed();
	}

	/**
	 * Each call registers a new scan-results receiver. unregisterReceivers unregisters the one stored most
	 * recently.
	 */
	public final void registerReceivers() {

		scanReceiver = new WifiScanReceiver(this);
		// Without a context nothing is registered and only a debug line is logged.
		if (owner.context != null) {

			owner.context.registerReceiver(scanReceiver, new IntentFilter(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		} else {
			WifiDeviceScanner.LOG.d("Context is still null when we try to setup for scan !");
		}
	}

	@Override
	protected final void doScan() {
		if (wifiManager != null) {
			// startScan returns at once; the results come later through the
			// SCAN_RESULTS_AVAILABLE_ACTION broadcast.
			wifiManager.startScan();
		}
	}

	@Override
	public String toString() {
		return "WiFi Scanner";
	}

	public final void unregisterReceivers() {
		try {
			// The exception is logged, not rethrown, so a failed unregistration never escapes this
			// method (Android throws, for example, for a receiver that was never registered).
			owner.context.unregisterReceiver(scanReceiver);
		} catch (Exception e) {
			WifiDeviceScanner.LOG.e("unregisterReceiver() failed! ", e);
		}
	}

	public final boolean isAvailable() {
		// Starts false and becomes true only when all three checks pass: a manager exists, WiFi is
		// on, and the owner allows scanning.
		boolean value = false;

		if (wifiManager != null) {
			// Is WiFi enabled? Just because an interface is defined does not
			// mean it is active
			if (wifiManager.isWifiEnabled()) {
				if (owner.isAllowed()) {
					value = true;
				}
			}
		}

		return value;

	}

	/** Turns the latest scan results into devices and finishes the scan. */
	static void handleScanResults(WifiScanner scanner, WifiManager manager) {
		List<ScanResult> scanResults = manager.getScanResults();
		// When the list has no entries, no device is reported and the scan still finishes below.
		if (CollectionUtils.isNotEmpty(scanResults)) {
			WifiDeviceScanner.LOG.i("Found ", scanResults.size(), " wifi devices");
			for (ScanResult result : scanResults) {
				// Each result becomes a WifiDevice through getOrCreate, using the owner's context.
				scanner.onDeviceFound(WifiDevice.getOrCreate(scanner.owner.context, result));
			}
		} else {
			WifiDeviceScanner.LOG.i("No wifi found");
		}
		// finishScan runs in both branches, so a scan that finds nothing still completes.
		scanner.finishScan();
	}
}
