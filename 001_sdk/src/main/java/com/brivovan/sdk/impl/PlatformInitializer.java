/*
 * Builds the whole platform on the background thread that PlatformImpl.initialize() starts. run()
 * first decides whether test overrides apply, then constructs storage, repositories, caches, the
 * syncer, the scan manager and the device sources in dependency order. It wraps the shared pieces
 * in PlatformComponents and publishes a new PlatformImpl through its static instance field. It
 * then starts the background service and sync registration, and only after that sets
 * PlatformImpl.constructed and wakes the threads blocked in awaitConstruction.
 */
package com.brivovan.sdk.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.impl.core.DeviceSyncer;
import com.brivovan.sdk.impl.core.PluginRegistry;
import com.brivovan.sdk.impl.storage.BrivovanDatabaseHelper;
import com.brivovan.sdk.impl.storage.SdkPreferences;
import com.brivovan.sdk.impl.http.AppKeyChecker;
import com.brivovan.sdk.impl.discovery.BluetoothSource;
import com.brivovan.sdk.impl.discovery.CellSource;
import com.brivovan.sdk.impl.discovery.NfcSource;
import com.brivovan.sdk.impl.discovery.WifiDeviceScanner;
import com.brivovan.sdk.impl.discovery.WifiSource;
import com.brivovan.sdk.impl.domain.ActionRepository;
import com.brivovan.sdk.impl.domain.DeviceGroupCache;
import com.brivovan.sdk.impl.domain.DeviceRepository;
import com.brivovan.sdk.impl.domain.GroupManager;
import com.brivovan.sdk.impl.domain.RuleActionMapCache;
import com.brivovan.sdk.impl.domain.RuleManager;
import com.brivovan.sdk.impl.domain.StateRepository;
import com.brivovan.sdk.impl.scan.ScanManager;
import com.brivovan.sdk.impl.service.BrivoVanService;
import com.brivovan.sdk.impl.sync.RegistrationScheduler;
import com.brivovan.sdk.impl.sync.SyncManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

final class PlatformInitializer implements Runnable {
	final Context context;
	final Dispatcher dispatcher;
	final String apiKey;
	
	PlatformInitializer(Context context, Dispatcher dispatcher, String apiKey) {
		this.context = context;
		this.dispatcher = dispatcher;
		this.apiKey = apiKey;
	}

	@Override
	public final void run() {
    	// debug ends up true only for a debuggable app whose testclasses.properties file in the
    	// cache directory was read without error.
    	boolean debug = false;
    	SdkPreferences typeSettings = new SdkPreferences(context);
		// Debuggable builds may load test overrides from the cache directory
		Properties testProperties = new Properties();
		ApplicationInfo info = context.getApplicationInfo();
		debug = 0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE);
		if (debug) {
			FileInputStream ins = null;
			try {
				ins = new FileInputStream(
						new File(context.getCacheDir(), "testclasses.properties"));
				testProperties.load(ins);
			} catch (IOException e) {
				debug = false;
				PlatformImpl.LOG.d("Error reading properties file", e);
			} finally {
		        // Close failures are only logged, so after a successful load they leave debug
		        // unchanged.
		        if (ins != null) {
		        	try {
						ins.close();
					} catch (IOException e) {
						PlatformImpl.LOG.d("Error closing properties input stream", e);
					}
		        }
			}
		}
		// Bootstrap everything
    	PluginRegistry pluginRegistry = new PluginRegistry(context);
    	// A single database helper is shared by every repository and cache below and is also
    	// stored in PlatformComponents.
    	BrivovanDatabaseHelper databaseHelper = new BrivovanDatabaseHelper(context);
    	
		// All repositories share one BrivovanDatabaseHelper and one Dispatcher; the caches below are built
		// after the repositories they take.
		DeviceRepository deviceRepository = new DeviceRepository(databaseHelper, dispatcher);
		GroupManager groupManager = new GroupManager(databaseHelper, dispatcher);
		RuleManager ruleRepository = new RuleManager(context, databaseHelper, dispatcher);
		ActionRepository actionRepository = new ActionRepository(databaseHelper, dispatcher);
		DeviceGroupCache deviceGroupCache = new DeviceGroupCache(databaseHelper,
				dispatcher, groupManager, deviceRepository);
		StateRepository stateRepository = new StateRepository(databaseHelper,
				dispatcher, deviceRepository, ruleRepository);
		RuleActionMapCache actionBinder = new RuleActionMapCache(databaseHelper,
				dispatcher, actionRepository, ruleRepository);
		
		// One DeviceSyncer is shared by all four device sources.
		DeviceSyncer deviceSyncer = new DeviceSyncer(context, typeSettings,
				deviceRepository, ruleRepository);
		
		// Built before the sources because the Bluetooth and Wi-Fi sources take it;
		// PlatformImpl.startActiveDevices() starts it later.
		ScanManager scanManager = new ScanManager(context, typeSettings, dispatcher);
		
    	final BluetoothSource bluetoothSource = new BluetoothSource(context, 
    			deviceSyncer, deviceRepository, scanManager, dispatcher, typeSettings);
    	// A "wifimanager" test property selects the alternative Wi-Fi source
    	final WifiDeviceScanner wifiSource = debug &&
    			testProperties.getProperty("wifimanager") != null ?
    					new WifiSource(context, deviceSyncer,
    							deviceRepository, scanManager,
    							dispatcher, typeSettings) : 
    								new WifiDeviceScanner(context, deviceSyncer,
    	    	    							deviceRepository, scanManager,
    	    	    							dispatcher, typeSettings);
    	final NfcSource nfcSource = new NfcSource(context, deviceSyncer,
    			typeSettings, dispatcher, deviceRepository);
    	// This source gets no entry in deviceHandlers.
    	final CellSource cellSource = new CellSource(context, deviceSyncer,
    			deviceRepository, typeSettings);
    	    
    	PlatformComponents components = new PlatformComponents(context, 
    			typeSettings, pluginRegistry, deviceRepository, 
    			ruleRepository, actionRepository,
    			stateRepository, actionBinder, deviceGroupCache, 
    			scanManager, databaseHelper);
    	
    	// instance is assigned before constructed is set below, so a thread woken from
    	// awaitConstruction sees a non-null instance.
    	PlatformImpl.instance = new PlatformImpl(context, pluginRegistry, 
    			ruleRepository, groupManager, deviceRepository, actionRepository, 
    			components, wifiSource, bluetoothSource, nfcSource);
    	
    	// Set after the constructor, which has no cell-source parameter, and before construction
    	// is reported finished.
    	PlatformImpl.instance.cellSource = cellSource;
    	// Starts BrivoVanService with the application context; destroy() later stops it after
    	// calling setSkipDestroy().
    	context.startService(new Intent(context, BrivoVanService.class));

		// Stored on the instance so destroy() can stop it; the same object is handed to the
		// registration scheduler.
		SyncManager syncManager = PlatformImpl.instance.syncManager = new SyncManager(context, typeSettings, dispatcher);
		// Registration receives the key passed to initialize(), this app's package name and the
		// platform version.
		RegistrationScheduler.register(new AppKeyChecker(), syncManager,
				typeSettings, apiKey,
				context.getPackageName(), PlatformImpl.instance.getVersion());
		
    	PlatformImpl.LOG.d("Platform construction finished");
    	// The flag is set first, then notifyAll runs under the class lock. A waiter checking
    	// constructed inside that lock either sees true or is already waiting and gets woken.
    	PlatformImpl.constructed.set(true);
    	synchronized (PlatformImpl.class) {
    		PlatformImpl.class.notifyAll();
		}
	}
}
