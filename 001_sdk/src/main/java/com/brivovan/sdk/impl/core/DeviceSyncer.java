package com.brivovan.sdk.impl.core;

import android.content.Context;

import com.brivovan.sdk.NADevice;
import com.brivovan.sdk.NADeviceType;
import com.brivovan.sdk.NAEventType;
import com.brivovan.sdk.NARule;
import com.brivovan.sdk.impl.storage.SdkPreferences;
import com.brivovan.sdk.impl.domain.DeviceRepository;
import com.brivovan.sdk.impl.domain.BrivovanDevice;
import com.brivovan.sdk.impl.domain.BrivovanRule;
import com.brivovan.sdk.impl.domain.RuleManager;
import com.brivovan.sdk.utils.CollectionUtils;
import com.brivovan.sdk.utils.DeviceUtils;
import com.brivovan.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reconciles scan results with the tagged devices of one type, updates their connection state, and
 * fires the ON_CONNECT and ON_DISCONNECT rules.
 */
public class DeviceSyncer {
	private static final Logger log = new Logger(DeviceSyncer.class);
	private final Context context;
	private final DeviceRepository deviceRepository;
	private final RuleManager ruleStore;
	private final SdkPreferences preferences;

	public DeviceSyncer(final Context context, final SdkPreferences preferences, final DeviceRepository deviceRepository,
			final RuleManager ruleStore) {
		this.preferences = preferences;
		// The application context is kept so the syncer does not hold on to an Activity.
		this.context = context.getApplicationContext();

		this.deviceRepository = deviceRepository;
		this.ruleStore = ruleStore;
	}

	/**
	 * Process a list of devices found by a device source
	 * 
	 * @param foundDevices
	 *            A list of devices that were found by the source
	 * @param type
	 *            The device type
	 */
	public final void processDevices(final List foundDevices, final NADeviceType type) {
		log.devices("process devices :", foundDevices);
		final List taggedDevices = this.deviceRepository.getTaggedDevices(type);
		final Set taggedIds = DeviceUtils.collectIds(taggedDevices);
		log.devices("tagged devices :", taggedDevices);
	    final Map foundById = DeviceUtils.indexById(foundDevices);
	    final List newlyConnected = new ArrayList(taggedDevices.size());
	    final List newlyDisconnected = new ArrayList(taggedDevices.size());
	    // The number of misses a connected device may accumulate before it counts as disconnected.
	    // With 3, the first two misses mark it missing and the third disconnects it.
	    final int flappingMax = this.preferences.getFlappingTimeout();
	    log.d("Flapping max count: ", flappingMax);

	    // Locks the list returned by the repository; this only excludes other code that
	    // synchronizes on the same list object.
	    synchronized (taggedDevices) {

	      for (final NADevice tagged : (List<NADevice>) taggedDevices) {
	        final BrivovanDevice device = (BrivovanDevice) tagged;
	        log.d("Processing: ", device);
	        if (foundById.containsKey(device.getId())) {
	          if (device.isDisconnected()) {
	            device.markConnected(this.context);
	            // The found instance is reported, not the tagged one, so rules and the enabled
	            // check later see the scanned device.
	            newlyConnected.add(foundById.get(device.getId()));
	          } else {
	            device.markStillConnected(this.context);
	          }
	        } else if (device.isPending()) {
	          // A pending device that is not seen is only marked not found; no rule fires.
	          device.markNotFound(this.context);
	        } else {
	          // a connected device that is missing is only disconnected after enough misses
	          if (device.isConnected()) {
	            device.incrementMissCount();
	            if (device.getMissCount() >= flappingMax) {
	              newlyDisconnected.add(device);
	              device.markDisconnected(this.context);
	            } else {
	              device.markMissing(this.context);
	            }
	          }
	        }
	      }
	    }

	    // Rules fire after the lock is released, so rule actions never run while holding the list
	    // lock. Connect rules run before disconnect rules.
	    notifyConnectRules(newlyConnected, taggedIds);
	    notifyDisconnectRules(newlyDisconnected, taggedIds);
	  }

	  /**
	   * Marks every given device disconnected at once, bypassing the miss count, then fires rules
	   * for the enabled, tagged ones. Elements must be BrivovanDevice. An empty list does nothing.
	   */
	  public final void disconnectDevices(final List disconnectedDevices, final NADeviceType type) {
		  log.devices("trulyDisconnect :", disconnectedDevices);
		  if (CollectionUtils.isNotEmpty(disconnectedDevices)) {
			  final Set taggedIds = DeviceUtils.collectIds(this.deviceRepository.getTaggedDevices(type));
			  log.devices("truly disconnect(devices) :", disconnectedDevices);
			  if (CollectionUtils.isNotEmpty(disconnectedDevices)) {
				  for (BrivovanDevice device : (List<BrivovanDevice>) disconnectedDevices) {
					  device.markDisconnected(this.context);
				  }
			  }
			  notifyDisconnectRules(disconnectedDevices, taggedIds);
		  }
	  }

	  /**
	   * Marks every given device connected at once, then fires rules for the enabled, tagged ones.
	   * Elements must be BrivovanDevice. An empty list does nothing.
	   */
	  public final void connectDevices(final List connectedDevices, final NADeviceType type) {
		  log.devices("trulyConnect :", connectedDevices);
		  if (CollectionUtils.isNotEmpty(connectedDevices)) {
			  final Set taggedIds = DeviceUtils.collectIds(this.deviceRepository.getTaggedDevices(type));
			  log.devices("truly connect(devices) :", connectedDevices);
			  if (CollectionUtils.isNotEmpty(connectedDevices)) {
				  for (BrivovanDevice device : (List<BrivovanDevice>) connectedDevices) {
					  device.markConnected(this.context);
				  }
			  }
			  notifyConnectRules(connectedDevices, taggedIds);
			}

	  }

	public final void notifyConnectRules(final List trulyConnected,
			final Set taggedIds) {

	    if (CollectionUtils.isNotEmpty(trulyConnected)) {
	      final List validDevices = filterIgnored(trulyConnected, taggedIds);
	      log.devices("unignored trulyDisconnect", validDevices);
	      for (final NADevice device : (List<NADevice>) validDevices) {
	        // Rules are looked up per device id and event type.
	        final List rules = this.ruleStore.getRules(device.getId(), NAEventType.ON_CONNECT);
	        for (final NARule rule : (List<NARule>) rules) {
	          ((BrivovanRule) rule).triggerActions(this.context, device);
	        }
	      }
	    }
	  }

	private void notifyDisconnectRules(final List trulyDisconnected,
			final Set taggedIds) {
	    if (CollectionUtils.isNotEmpty(trulyDisconnected)) {
	      final List validDevices = filterIgnored(trulyDisconnected, taggedIds);
	      log.devices("unignored trulyDisconnect", validDevices);
	      for (final NADevice device : (List<NADevice>) validDevices) {
	        final List rules = this.ruleStore.getRules(device.getId(), NAEventType.ON_DISCONNECT);
	        for (final NARule rule : (List<NARule>) rules) {
	          ((BrivovanRule) rule).triggerActions(this.context, device);
	        }
	      }
	    }
	  }

	/**
	 * Keeps enabled devices whose id is tagged; with no tagged ids given (a cell tower) every enabled
	 * device is kept. It returns the input list itself when that list is
	 * empty or when nothing was removed, so callers must not modify the result.
	 */
	private static List filterIgnored(final List devices, final Set taggedIds) {
	    if (!CollectionUtils.isNotEmpty(devices)) {
	      return devices;
	    }

	    final List valid = new ArrayList(devices.size());
	    for (final NADevice device : (List<NADevice>) devices) {
	      if (device.isEnabled() && (taggedIds == null || taggedIds.contains(device.getId()))) {
	        valid.add(device);
	      }
	    }

	    if (valid.size() == devices.size()) {
	      return devices;
	    }

	    return valid;
	  }
}
