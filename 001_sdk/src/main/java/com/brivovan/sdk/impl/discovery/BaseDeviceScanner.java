package com.brivovan.sdk.impl.discovery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brivovan.sdk.impl.core.DeviceSyncer;
import com.brivovan.sdk.impl.storage.SdkPreferences;
import com.brivovan.sdk.impl.domain.DeviceRepository;
import com.brivovan.sdk.impl.scan.ScanListener;
import com.brivovan.sdk.impl.scan.ScanManager;
import com.brivovan.sdk.impl.scan.Scannable;
import com.brivovan.sdk.utils.Logger;

import java.util.List;

/**
 * Base for device sources that discover devices through a scanner.
 */
public abstract class BaseDeviceScanner extends DeviceSource implements
		ScanListener {

	private final ScanManager scanManager;
	static final Logger LOG = new Logger(BaseDeviceScanner.class);

	private boolean scanning;

	/** Set by the first start; the receivers it registers stay until release. */
	private boolean registered;

	protected BaseDeviceScanner(Context ctx, DeviceSyncer syncer,
			DeviceRepository deviceRepository, ScanManager scanManager,
			SdkPreferences prefs) {
		super(syncer, prefs, deviceRepository, ctx);

		this.scanManager = scanManager;

	}

	protected abstract Scannable getScanner();

	protected abstract Scannable createScanner();

	protected abstract void registerReceivers();

	@Override
	public final void startListening() {
		// Runs only while not already scanning, so repeated starts do not add the scannable a
		// second time. Receivers are registered on the first start only: they stay registered
		// while stopped, so airplane mode and radio state can start the source again.
		if (!scanning) {
			if (!registered) {
				registered = true;
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				register(new ScannerAirplaneModeReceiver(this), filter);

				registerReceivers();
			}

			// The flag is set before the scanner is resolved, so a following stopListening call
			// will act even if the rest of this block throws.
			scanning = true;

			LOG.d("Enabling ", getDeviceType(), " scanning");

			// Reuses the existing scanner and creates one only when the subclass has none yet.
			Scannable scanImplementation = getScanner();

			// Instantiate it if it is null
			if (scanImplementation == null) {
				scanImplementation = createScanner();
			}

			if (scanImplementation != null) {
				LOG.d("Setting up scanner: ", getDeviceType());

				// Preparing and attaching this listener happen before the manager gets the
				// scannable, so the first results already reach onResults.
				scanImplementation.prepare();
				scanImplementation.addListener(this);
				scanManager.addScannable(scanImplementation);
			} else {
				LOG.e("Unable to initialize scanner for ", getDeviceType());
				throw new RuntimeException("Unable to initialize scanner: "
						+ getDeviceType());
			}
		}

	}

	@Override
	public final void stopListening() {
		if (scanning) {
			scanning = false;

			// Stopping marks this device type enabled in the repository. onResults sets it
			// back to false before it stores results.
			deviceStore.updateStatus(getDeviceType(), true);

			Scannable scannerImpl = getScanner();
			if (scannerImpl != null) {
				LOG.d("Disabling ", getDeviceType(), " scanning");

				scannerImpl.stop();
				scannerImpl.release();
				scanManager.removeScannable(scannerImpl);
			}
		}
	}

	@Override
	public final void onResults(List devices) {
		// Every batch of results goes to the syncer tagged with this source's device type.
		deviceStore.updateStatus(getDeviceType(), false);
		syncer.processDevices(devices, getDeviceType());
	}

}
