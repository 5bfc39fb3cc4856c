/*
 * Runs classic Bluetooth discovery as the scanner for BluetoothSource. registerReceivers must run
 * before doScan, because results and the end of discovery reach the scan only through the
 * BluetoothReceiver it installs. reportDevice turns each platform device into a domain device and
 * feeds it to the scan, and finishScan closes the scan. Availability needs an enabled adapter plus
 * the source's policy flag, while isEnabled checks only the policy.
 */
package com.brivovan.sdk.impl.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.impl.domain.DeviceFactory;
import com.brivovan.sdk.impl.domain.BrivovanDevice;
import com.brivovan.sdk.impl.scan.AbstractScanner;

final class BluetoothScanner extends AbstractScanner {

    final BluetoothSource owner;
    private BluetoothAdapter adapter;
    private BroadcastReceiver receiver;

    protected BluetoothScanner(BluetoothSource owner, Dispatcher dispatcher) {
        super(dispatcher);
        this.owner = owner;
        // Null on hardware without Bluetooth; doScan and isAvailable check for it.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public final void registerReceivers() {
        // Register Receivers.
        this.receiver = new BluetoothReceiver(this);
        owner.context.registerReceiver(this.receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        owner.context.registerReceiver(this.receiver,
                new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        owner.context.registerReceiver(this.receiver,
                new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        owner.context.registerReceiver(this.receiver,
                new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        owner.context.registerReceiver(this.receiver,
                new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

        BluetoothSource.LOG.i("registerReceiver() successfull");
    }

    @Override
    protected final void doScan() {
        if (this.adapter != null) {
            // A discovery that is already running is cancelled so that startDiscovery begins a new
            // round.
            if (this.adapter.isDiscovering()) {
                BluetoothSource.LOG.d("Canceling Existing Discovery.");
                this.adapter.cancelDiscovery();
            }
            BluetoothSource.LOG.d("Starting Discovery");
            this.adapter.startDiscovery();
        } else {
            BluetoothSource.LOG.d("No Bluetooth Adapter. Finishing Scan.");
            // Without an adapter no discovery broadcast will come, so the scan is closed here
            // instead of waiting for the finished event.
            this.finishScan();
        }

    }

    @Override
    public final void unregisterReceivers() {
        // Unregistering a receiver that was never registered makes the platform throw; the
        // exception is logged and not passed on.
        try {
            owner.context.unregisterReceiver(this.receiver);
            BluetoothSource.LOG.i("unregisterReceiver() successfull");
        } catch (Exception e) {
            BluetoothSource.LOG.i("unregisterReceiver() failed! ", e);
        }
    }

    @Override
    public final String toString() {
        return "Bluetooth Scanner";
    }

    @Override
    public final boolean isAvailable() {
        return (this.adapter != null && this.adapter.isEnabled() && owner.isAllowed());
    }

    @Override
    public final boolean isEnabled() {
        return owner.isAllowed();
    }

    // reports a device seen with the given signal strength to the scan
    final void reportDevice(BluetoothDevice device, int rssi) {
        // rssi is the raw value from the broadcast, or the fixed -60 the receiver uses for
        // connected devices.
        BrivovanDevice found = DeviceFactory.create(owner.context, device, rssi);
        BluetoothSource.LOG.d("Got Device: ", found);
        this.onDeviceFound(found);
    }

}
