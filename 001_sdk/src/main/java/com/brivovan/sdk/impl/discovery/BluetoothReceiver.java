/*
 * Turns Bluetooth broadcasts into device reports for a BluetoothScanner and the source that owns
 * it. Discovery results and the end of discovery go to the scanner, which builds the scan results
 * and closes the scan. ACL connect and disconnect events skip the scan and publish or remove a
 * device through the scanner's owner straight away. Connected devices are kept by address so that
 * each finished discovery reports them again.
 */
package com.brivovan.sdk.impl.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivovan.sdk.impl.domain.DeviceFactory;
import com.brivovan.sdk.impl.domain.BrivovanDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

final class BluetoothReceiver extends BroadcastReceiver {

    /**
     * The scanner this receiver reports to; its own owner field gives the source used for the
     * direct publish and remove calls.
     */
    final BluetoothScanner owner;

    /**
     * ACL-connected devices keyed by hardware address, so a repeated connect replaces the entry;
     * each registerReceivers call builds a new receiver, so the map then starts empty.
     */
    private HashMap connectedDevices = new HashMap<String, BluetoothDevice>();

    BluetoothReceiver(BluetoothScanner scanner) {
        super();
        this.owner = scanner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {

            // Get the bluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Short.MIN_VALUE is used when the intent carries no RSSI.
            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
            this.owner.reportDevice(device, rssi);

             // When discovery starts
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            BluetoothSource.LOG.d("Discovery Starting...");

            // When discovery is finished
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            BluetoothSource.LOG.d("Discovery Finished...");

            // report any paired & connected devices, we missed during discovery
            Iterator<BluetoothDevice> iterator = connectedDevices.values().iterator();
            while (iterator.hasNext()) {
                BluetoothDevice device = iterator.next();
                this.owner.reportDevice(device, -60);
            }

            this.owner.finishScan();

        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothSource.LOG.i("Paired BluetoothDevice connected: ", device.getName());

            connectedDevices.put(device.getAddress(), device);

            // Published as a one-element list at the same fixed -60 signal used for connected
            // devices when discovery finishes.
            BrivovanDevice connected = DeviceFactory.create(owner.owner.context, device, -60.0);
            List<BrivovanDevice> devices = new ArrayList<BrivovanDevice>();
            devices.add(connected);

            owner.owner.publishDevices(devices);

        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothSource.LOG.i("Paired BluetoothDevice disconnected: ", device.getName());

            connectedDevices.remove(device.getAddress());

            // Only a device already known by this address is removed; an unknown address changes
            // nothing beyond the map.
            BrivovanDevice tagged = BrivovanDevice.getTagged(owner.owner.context, device.getAddress());
            if (tagged != null) {
                List<BrivovanDevice> devices = new ArrayList<BrivovanDevice>();
                devices.add(tagged);
                owner.owner.removeDevices(devices);
            }

        }

    }

}
