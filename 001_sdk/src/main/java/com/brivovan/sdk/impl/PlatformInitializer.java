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

/**
 * Runs once on the thread started by PlatformImpl.initialize. It builds every component, publishes
 * PlatformImpl.instance, and then releases threads waiting in awaitConstruction.
 */
final class PlatformInitializer implements Runnable {
	final Context context;
	final Dispatcher initState;
	final String apiKey;
	
	PlatformInitializer(Context context, Dispatcher state, String apiKey) {
		this.context = context;
		this.initState = state;
		this.apiKey = apiKey;
	}

	@Override
	public final void run() {
    	boolean debug = false;
    	SdkPreferences typeSettings = new SdkPreferences(context);
		// Debuggable builds may load test overrides from the cache directory
		Properties testProperties = new Properties();
		ApplicationInfo info = context.getApplicationInfo();
		// Only a debuggable build reads the override file. If it is missing or unreadable, debug
		// is switched off, so no override is used.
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
    	BrivovanDatabaseHelper deviceStorage = new BrivovanDatabaseHelper(context);
    	
		// All repositories share one BrivovanDatabaseHelper and one Dispatcher; the caches below are built
		// after the repositories they take.
		DeviceRepository deviceRepository = new DeviceRepository(deviceStorage, initState);
		GroupManager deviceStore = new GroupManager(deviceStorage, initState);
		RuleManager ruleRepository = new RuleManager(context, deviceStorage, initState);
		ActionRepository actionRepository = new ActionRepository(deviceStorage, initState);
		DeviceGroupCache tagRepository = new DeviceGroupCache(deviceStorage,
				initState, deviceStore, deviceRepository);
		StateRepository stateRepository = new StateRepository(deviceStorage,
				initState, deviceRepository, ruleRepository);
		RuleActionMapCache actionBinder = new RuleActionMapCache(deviceStorage,
				initState, actionRepository, ruleRepository);
		
		DeviceSyncer deviceSyncer = new DeviceSyncer(context, typeSettings,
				deviceRepository, ruleRepository);
		
		ScanManager scanManager = new ScanManager(context, typeSettings, initState);
		
    	final BluetoothSource bluetoothSource = new BluetoothSource(context, 
    			deviceSyncer, deviceRepository, scanManager, initState, typeSettings);
    	// A "wifimanager" test property selects the alternative Wi-Fi source
    	final WifiDeviceScanner wifiSuT = debug &&
    			testProperties.getProperty("wifimanager") != null ?
    					new WifiSource(context, deviceSyncer,
    							deviceRepository, scanManager,
    							initState, typeSettings) : 
    								new WifiDeviceScanner(context, deviceSyncer,
    	    	    							deviceRepository, scanManager,
    	    	    							initState, typeSettings);
    	final NfcSource nfcSource = new NfcSource(context, deviceSyncer,
    			typeSettings, initState, deviceRepository);
    	// This source gets no entry in deviceHandlers.
    	final CellSource cellSource = new CellSource(context, deviceSyncer,
    			deviceRepository, typeSettings);
    	    
    	// actionRepository goes into the eventRepository slot.
    	PlatformComponents components = new PlatformComponents(context, 
    			typeSettings, pluginRegistry, deviceRepository, 
    			ruleRepository, actionRepository,
    			stateRepository, actionBinder, tagRepository, 
    			scanManager, deviceStorage);
    	
    	// instance has to be set here, because getVersion is called on it further down.
    	PlatformImpl.instance = new PlatformImpl(context, pluginRegistry, 
    			ruleRepository, deviceStore, deviceRepository, actionRepository, 
    			components, wifiSuT, bluetoothSource, nfcSource);
    	
    	PlatformImpl.instance.cellSource = cellSource;
    	context.startService(new Intent(context, BrivoVanService.class));

		SyncManager syncManager = PlatformImpl.instance.syncManager = new SyncManager(context, typeSettings, initState);
		RegistrationScheduler.register(new AppKeyChecker(), syncManager,
				typeSettings, apiKey,
				context.getPackageName(), PlatformImpl.instance.getVersion());
		
    	PlatformImpl.LOG.d("Platform construction finished");
    	// This must stay last: waiters return as soon as it is true. It is set before notifyAll
    	// under the lock the waiters recheck, so no waiter misses the wakeup.
    	PlatformImpl.constructed.set(true);
    	synchronized (PlatformImpl.class) {
    		PlatformImpl.class.notifyAll();
		}
	}
}
