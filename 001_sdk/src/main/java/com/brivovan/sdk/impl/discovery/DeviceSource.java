/*
 * Base for each source that detects nearby devices and hands them to the syncer. Subclasses supply
 * the device type, the device list and the listening hooks. publishDevices and removeDevices pass
 * devices to the syncer under that type, and register keeps receivers so that release can undo
 * them. The policy holds a per-type enabled flag that isAllowed reads and setEnabled writes.
 */
package com.brivovan.sdk.impl.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.brivovan.sdk.NADeviceType;
import com.brivovan.sdk.impl.core.DeviceSyncer;
import com.brivovan.sdk.impl.storage.SdkPreferences;
import com.brivovan.sdk.impl.domain.DeviceRepository;
import com.brivovan.sdk.impl.domain.BrivovanDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for device signal sources
 */
public abstract class DeviceSource {

    protected final Context context;
    protected final SdkPreferences policy;
    protected final DeviceSyncer syncer;
    protected final DeviceRepository deviceStore;
    /** The receivers registered through register; release unregisters them. */
    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    protected DeviceSource(DeviceSyncer syncer, SdkPreferences policy, DeviceRepository repo, Context context) {
        this.policy = policy;
        this.syncer = syncer;
        this.deviceStore = repo;
        this.context = context;
    }

    protected final void publishDevices(List<BrivovanDevice> devices) {
        for (BrivovanDevice device : devices) {
            // Devices unknown to the store by id are saved first; known ones are not saved again,
            // but every device goes to connectDevices.
            if (deviceStore.getById(device.getId()) == null) {
                deviceStore.save(device);
            }
        }
        syncer.connectDevices(devices, this.getDeviceType());
    }

    protected final void removeDevices(List<BrivovanDevice> devices) {
        syncer.disconnectDevices(devices, this.getDeviceType());
    }

    protected final void register(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        context.registerReceiver(receiver, filter);
    }

    /** Stops listening and unregisters this source's receivers; the platform's destroy calls it. */
    public final void release() {
        stopListening();
        for (BroadcastReceiver receiver : receivers) {
            context.unregisterReceiver(receiver);
        }
        // Clearing the list keeps a second release from unregistering the same receivers again.
        receivers.clear();
    }

    public abstract NADeviceType getDeviceType();

    public abstract List getDevices();

    public abstract boolean isAvailable();

    public abstract void startListening();

    public abstract void stopListening();

    public final void setEnabled(boolean enabled) {
        // The flag is saved before listening starts or stops, so isAllowed already shows the new
        // value inside those calls.
        policy.setDeviceEnabled(getDeviceType(), enabled);
        if (enabled) {
            startListening();
        } else {
            stopListening();
        }
    }

    public final boolean isAllowed() {
        return policy.isDeviceEnabled(getDeviceType());
    }

}
