/*
 * Implements NAPlatform as a process-wide singleton that is built off the caller's thread.
 * initialize() claims the initialized flag, records per-type enabled defaults and starts
 * PlatformInitializer on a new thread. That runnable builds every component, stores the result in
 * instance, then sets constructed and notifies waiters on the class lock. getInstance() and
 * destroy() block in awaitConstruction until then, and destroy() clears both flags so the cycle
 * can repeat; instance methods mostly forward to the repositories or to the per-type DeviceSource
 * map.
 */
package com.brivovan.sdk.impl;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;

import com.brivovan.sdk.NAAction;
import com.brivovan.sdk.NAActionPlugin;
import com.brivovan.sdk.NADevice;
import com.brivovan.sdk.NADeviceStatus;
import com.brivovan.sdk.NADeviceType;
import com.brivovan.sdk.NAEventType;
import com.brivovan.sdk.NAPlatform;
import com.brivovan.sdk.NARule;
import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.impl.core.PluginRegistry;
import com.brivovan.sdk.impl.storage.SdkPreferences;
import com.brivovan.sdk.impl.discovery.BluetoothSource;
import com.brivovan.sdk.impl.discovery.DeviceSource;
import com.brivovan.sdk.impl.discovery.NfcSource;
import com.brivovan.sdk.impl.discovery.WifiDeviceScanner;
import com.brivovan.sdk.impl.domain.ActionRepository;
import com.brivovan.sdk.impl.domain.DeviceRepository;
import com.brivovan.sdk.impl.domain.GroupManager;
import com.brivovan.sdk.impl.domain.BrivovanDevice;
import com.brivovan.sdk.impl.domain.RuleManager;
import com.brivovan.sdk.impl.service.BrivoVanService;
import com.brivovan.sdk.impl.sync.SyncManager;
import com.brivovan.sdk.utils.CollectionUtils;
import com.brivovan.sdk.utils.DeviceUtils;
import com.brivovan.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlatformImpl extends NAPlatform {
	static final Logger LOG = new Logger(PlatformImpl.class);
	
	private final Context context;
	private final PluginRegistry pluginRegistry;
	private final RuleManager ruleRepository;
	private final GroupManager groupManager;
	private final DeviceRepository deviceRepository;
	private final ActionRepository actionRepository;
	/**
	 * Filled in the constructor with exactly three entries, WIFI, BLUETOOTH and NFC, and never
	 * changed afterwards. A lookup for any other type returns null.
	 */
	private final Map<com.brivovan.sdk.NADeviceType, DeviceSource> deviceHandlers = 
			new HashMap<com.brivovan.sdk.NADeviceType, DeviceSource>();
	private final PlatformComponents components;
	/**
	 * syncManager and cellSource are package-private and left unset by the constructor.
	 * PlatformInitializer assigns both before publishing, and destroy() stops or releases them.
	 */
	SyncManager syncManager;
	DeviceSource cellSource;
	
	/**
	 * Written by the initializer thread and read by others, hence volatile. It is non-null only
	 * from the end of construction until destroy().
	 */
	static volatile PlatformImpl instance = null;
	/**
	 * initialized becomes true as soon as initialize() is accepted, before any construction
	 * happens. constructed becomes true only when PlatformInitializer finishes, so isInitialized()
	 * can report true while getInstance() still blocks.
	 */
	private static final AtomicBoolean initialized = new AtomicBoolean(false);
	static final AtomicBoolean constructed = new AtomicBoolean(false);
	
	/**
	 * Synchronized on the class, as destroy() is, so the flag check and the writing of defaults
	 * cannot interleave with a teardown. A null list is treated as empty, which records false for
	 * every device type.
	 */
	public static synchronized void initialize(Context context, 
			String key, List<NADeviceType> enabledDeviceTypes) {
		LOG.d("PLATFORM INITIALIZING");
		if (enabledDeviceTypes == null) {
			enabledDeviceTypes = Collections.emptyList();
		}
		if (!initialized.compareAndSet(false, true)) {
			throw new IllegalStateException("NAPlatform already initialized.");
		}
		// These defaults are written after the already-initialized check, so a rejected second
		// call changes nothing.
		for (NADeviceType dt : NADeviceType.values()) {
			SdkPreferences.deviceDefaults.put(dt, enabledDeviceTypes.contains(dt));			
		}
		LOG.d("Creating platform");
		// Keeps the application context so that checkContext can compare it by identity with later
		// getApplicationContext() results.
		context = context.getApplicationContext().getApplicationContext();
		// Construction runs on a background thread; getInstance() waits until it has finished.
		Dispatcher dispatcher = new Dispatcher();
		(new Thread(
				new PlatformInitializer(context, dispatcher, key))).start();
	}
	
	public PlatformImpl(Context context, PluginRegistry pluginRegistry,
			RuleManager ruleMgr, GroupManager groupManager,
			DeviceRepository deviceRepo, ActionRepository actionRepository,
			PlatformComponents components, WifiDeviceScanner wifiSource,
			BluetoothSource btSource, NfcSource nfcSource) {
		this.context = context;
		this.pluginRegistry = pluginRegistry;

		this.ruleRepository = ruleMgr;
		this.groupManager = groupManager;
		this.deviceRepository = deviceRepo;
		this.actionRepository = actionRepository;
		this.components = components;
		
		// Only these three types get a handler; the cell source is held separately in cellSource.
		this.deviceHandlers.put(NADeviceType.WIFI, wifiSource);
    	this.deviceHandlers.put(NADeviceType.BLUETOOTH, btSource);
    	this.deviceHandlers.put(NADeviceType.NFC, nfcSource);
	}
	
	public final PlatformComponents getComponents() {
		return components;
	}
	
	public static boolean isInitialized(Context context) {
		checkContext(context);
		return initialized.get();
	}
	
	/**
	 * The fast path skips the lock once constructed is true. Otherwise it waits on the class
	 * monitor, which PlatformInitializer notifies, and wait() releases that monitor while blocked.
	 * The loop re-checks after every wake-up, and an interrupt is only logged, so the method
	 * returns only after construction has finished.
	 */
	private static void awaitConstruction() {
		if (!constructed.get()) {
			synchronized(PlatformImpl.class) {
				while (!constructed.get()) {
					try {
						LOG.d("WAITING FOR PLATFORM CONSTRUCTION");
						PlatformImpl.class.wait();
					} catch (InterruptedException e) {
						LOG.w("Interruped waiting for construction.");
					}
				}
			}
		}
	}
	
	/**
	 * Throws at once if initialize() was never accepted. Otherwise it blocks until construction
	 * finishes, then enforces the single-context rule before returning the instance.
	 */
	public static NAPlatform getInstance(Context context) {
		if (!initialized.get()) {
			throw new IllegalStateException("Platform not initialized.");
		}
		awaitConstruction();
		checkContext(context);
		return instance;
	}
	
	/**
	 * Compares the application context with the stored one by identity. It passes while instance
	 * is null, so any context is accepted before construction completes.
	 */
	private static void checkContext(Context context) {
		if (instance != null && instance.context != context.getApplicationContext()) {
			throw new IllegalStateException("Only one application context is allowed.");
		}
	}

	/**
	 * Does nothing unless initialized. Waits first so instance is non-null, then clears both flags
	 * so initialize() can run again. setSkipDestroy is called before stopService. The loop needs a
	 * handler for every NADeviceType; only WIFI, BLUETOOTH and NFC are registered. Every source,
	 * the cell source included, is released, so its receivers no longer act.
	 */
	public static synchronized void destroy() {
		LOG.d("DESTROYING PLATFORM");
		if (initialized.get()) {
			awaitConstruction();
			initialized.set(false);
			constructed.set(false);
			PlatformImpl impl = instance;
			BrivoVanService.setSkipDestroy();
			impl.context.stopService(new Intent(impl.context, BrivoVanService.class));
			impl.components.getScanManager().stop();
			impl.syncManager.stop();
			for (NADeviceType deviceType : NADeviceType.values()) {
				impl.deviceHandlers.get(deviceType).release();
			}
			impl.cellSource.release();
			instance = null;
		}
	}

	/**
	 * isEnabled reports the handler's isAllowed(), while isScanning reports isAvailable(). Both,
	 * like the single-type setEnabled, expect a handler to be registered for the type.
	 */
	@Override
	public boolean isEnabled(NADeviceType deviceType) {
		return deviceHandlers.get(deviceType).isAllowed();
	}
	
	public boolean isScanning(NADeviceType deviceType) {
		return deviceHandlers.get(deviceType).isAvailable();
	}

	public void setEnabled(NADeviceType deviceType, boolean allowed) {
		deviceHandlers.get(deviceType).setEnabled(allowed);
	}
	
	/**
	 * Applies only to the three mapped handlers; the cell source is left as it is.
	 */
	@Override
	public void setEnabled(boolean allowed) {
		for (DeviceSource handler : deviceHandlers.values()) {
			handler.setEnabled(allowed);
		}
	}

	/**
	 * Starts the scan manager first, then begins listening on each type whose handler is allowed.
	 * Handlers that are not allowed stay idle.
	 */
	public final void startActiveDevices() {
		components.getScanManager().start();
		for (NADeviceType deviceType : NADeviceType.values()) {
			if (deviceHandlers.get(deviceType).isAllowed()) {
				deviceHandlers.get(deviceType).startListening();
			}
		}
	}
	
	@Override
	public List getAllTaggedDevices() {
		return deviceRepository.getAllTagged();
	}

	@Override
	public List getAllTaggedDevicesByStatus(NADeviceStatus status) {
		return deviceRepository.getAllTaggedByStatus(status);
	}
	
	@Override
	public NADevice getTaggedDevice(String name) {
		return deviceRepository.getTagged(name);
	}
	
	@Override
	public List getAllUntaggedDevicesByType(NADeviceType deviceType) {
		DeviceSource handler = deviceHandlers.get(deviceType);
		// A type with no handler, or one that is not currently available, yields an empty list
		// rather than an error.
		if (handler != null && handler.isAvailable()) {
			return filterUntagged(handler.getDevices());
		}
		return Collections.<NADevice>emptyList();
	}

	/**
	 * Builds the set of tagged ids once, then keeps the devices whose id is absent from it, in
	 * input order. For example, devices A, B and C with only B tagged give [A, C]. An input that
	 * CollectionUtils.isNotEmpty rejects returns an empty list.
	 */
	private List<NADevice> filterUntagged(List<NADevice> devices) {
		if (!CollectionUtils.isNotEmpty(devices)) {
			return Collections.<NADevice>emptyList();
		}
		
		List<NADevice> filteredDevices = new ArrayList<NADevice>();
		Set<String> tagged;
		final List<NADevice> taggedDevices = NADevice.getAllTagged(context);
		// Locks the tagged list only while its ids are copied, so the loop below works on a
		// snapshot set instead of the shared list.
		synchronized(taggedDevices) {
			tagged = DeviceUtils.collectIds(taggedDevices);
		}
		for (NADevice device : devices) {
			if (!tagged.contains(device.getId())) {
				filteredDevices.add(device);
			}
		}
		return filteredDevices;
	}
	
	@Override
	public void registerDeviceObserver(DataSetObserver observer) {
		deviceRepository.addObserver(observer);
	}
	
	@Override
	public void unregisterDeviceObserver(DataSetObserver observer) {
		deviceRepository.removeObserver(observer);
	}

	/**
	 * Only BrivovanDevice instances are accepted; anything else gets IllegalArgumentException.
	 */
	public List getAllRulesByDeviceAndType(NADevice device, NAEventType eventType) {
		if (!(device instanceof BrivovanDevice)) {
			throw new IllegalArgumentException("Invalid Device.");
		}
		return ruleRepository.getRules(device.getId(), eventType);	
	}

	@Override
	public List getAllRulesByDevice(NADevice device) {
		// Unlike getAllRulesByDeviceAndType, this goes through the state repository and accepts
		// any NADevice.
		return components.getStateRepository().getRules(device.getId());
	}

	
	@Override
	public List getAllRules() {
		return ruleRepository.getItems();
	}
		
	@Override
	public List getAllPlugins() {
		return pluginRegistry.getPlugins();
	}

	public final DeviceSource getDeviceHandler(NADeviceType deviceType) {
		return deviceHandlers.get(deviceType);
	}

	@Override
	public NARule getRule(String name) {
		return (NARule) ruleRepository.getByKey(name);
	}

	@Override
	public NARule createRule(String name) {
		return ruleRepository.createRule(name);
	}
	
	@Override
	public List getAllActions() {
		return actionRepository.getAll();
	}
	
	@Override
	public NAAction getAction(String id) {
		return (NAAction) actionRepository.get(id);
	}
	
	@Override
	public NAAction createAction(String name, NAActionPlugin actionPlugin) {
		return actionRepository.create(name, actionPlugin);
	}

}
