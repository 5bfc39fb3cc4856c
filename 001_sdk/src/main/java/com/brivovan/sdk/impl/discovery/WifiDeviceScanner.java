package com.brivovan.sdk.impl.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.brivovan.sdk.NADeviceType;
import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.impl.core.DeviceSyncer;
import com.brivovan.sdk.impl.storage.SdkPreferences;
import com.brivovan.sdk.impl.domain.DeviceRepository;
import com.brivovan.sdk.impl.scan.AbstractScanner;
import com.brivovan.sdk.impl.scan.ScanListener;
import com.brivovan.sdk.impl.scan.ScanManager;
import com.brivovan.sdk.impl.scan.Scannable;
import com.brivovan.sdk.utils.Logger;

import java.util.List;

/**
 * Device source for WiFi access points.
 */
public class WifiDeviceScanner extends BaseDeviceScanner implements ScanListener {

	protected Dispatcher dispatcher;
	static final Logger LOG = new Logger(WifiDeviceScanner.class);

	/**
	 * Null until createScanner runs on the first startListening.
	 */
	private AbstractScanner scanner;

	public WifiDeviceScanner(Context ctx, DeviceSyncer syncer,
			DeviceRepository deviceRepository, ScanManager scanManager,
			Dispatcher dispatcher, SdkPreferences prefs) {

		super(ctx, syncer, deviceRepository, scanManager, prefs);
		this.dispatcher = dispatcher;

	}

	@Override
	protected Scannable getScanner() {
		return scanner;
	}

	@Override
	protected Scannable createScanner() {
		scanner = new WifiScanner(this, dispatcher);
		return scanner;
	}

	/**
	 * Returns null, not an empty list, until a scanner has been created.
	 */
	@Override
	public List getDevices() {

		if (scanner != null) {
			return scanner.getResults();
		}

		return null;

	}

	@Override
	public final NADeviceType getDeviceType() {
		return NADeviceType.WIFI;
	}

	/**
	 * Stays false until a scanner exists, so ScannerAirplaneModeReceiver will not restart a source that
	 * was never started.
	 */
	@Override
	public final boolean isAvailable() {

		// Read through getScanner(), so the debug WifiSource's own scanner counts too.
		if (getScanner() != null && getScanner().canScan()) {
			return true;
		}

		return false;

	}

	/**
	 * Called on the first start only; the WifiStateReceiver it registers stays until release.
	 */
	@Override
	protected final void registerReceivers() {
		IntentFilter stateFilter = new IntentFilter();
		stateFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

		BroadcastReceiver wifiStateReceiver = new WifiStateReceiver(this);
		register(wifiStateReceiver, stateFilter);
	}
}
