/*
 * Wires Bluetooth scanning into the SDK's device sources. createScanner builds the
 * BluetoothScanner and keeps it, and the device list and availability both come from that scanner.
 * Until createScanner has run, getDevices returns null and isAvailable returns false. A separate
 * receiver watches the adapter's on and off state.
 */
package com.brivovan.sdk.impl.discovery;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;

import com.brivovan.sdk.NADeviceType;
import com.brivovan.sdk.impl.core.DeviceSyncer;
import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.impl.storage.SdkPreferences;
import com.brivovan.sdk.impl.domain.DeviceRepository;
import com.brivovan.sdk.impl.scan.AbstractScanner;
import com.brivovan.sdk.impl.scan.ScanManager;
import com.brivovan.sdk.impl.scan.Scannable;
import com.brivovan.sdk.utils.Logger;

import java.util.List;

/**
 * Supervises Bluetooth scanning
 */
public class BluetoothSource extends BaseDeviceScanner {
    /**
     * Shared logger; BluetoothScanner and BluetoothReceiver also log through it.
     */
    static final Logger LOG = new Logger(BluetoothSource.class);
    private AbstractScanner scanner;
    private Dispatcher dispatcher;

    public BluetoothSource(Context context, DeviceSyncer syncer, DeviceRepository repository, ScanManager scanManager,
            Dispatcher dispatcher, SdkPreferences prefs) {
        super(context, syncer, repository, scanManager, prefs);
        this.dispatcher = dispatcher;

    }

    @Override
    protected final Scannable createScanner() {
        // Each call replaces the kept scanner, so getScanner, getDevices and isAvailable use the
        // latest one.
        scanner = new BluetoothScanner(this, dispatcher);
        return scanner;
    }

    @Override
    protected final Scannable getScanner() {
        return scanner;
    }

    @Override
    public final List getDevices() {
        if (scanner != null) {
            return scanner.getResults();
        }
        return null;
    }

    @Override
    public final NADeviceType getDeviceType() {
        return NADeviceType.BLUETOOTH;
    }

    @Override
    public final boolean isAvailable() {
        return (scanner != null && scanner.isAvailable());
    }

    @Override
    protected final void registerReceivers() {
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Adapter state changes go to a BluetoothStateReceiver that is given this source and added
        // through register.
        BluetoothStateReceiver receiver = new BluetoothStateReceiver(this);
        register(receiver, filter);

    }
}
