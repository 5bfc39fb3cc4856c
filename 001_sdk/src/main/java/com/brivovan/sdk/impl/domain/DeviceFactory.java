/*
 * Turns a Bluetooth scan hit into a BrivovanDevice. The stored or registered object for the
 * address is reused, so repeated scans update one instance.
 */
package com.brivovan.sdk.impl.domain;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.brivovan.sdk.NADeviceType;

/**
 * Builds Bluetooth devices, found again by address.
 */
public final class DeviceFactory {

    /**
     * Synchronized so that two scans of the same new address cannot each register a separate
     * object.
     */
    public static synchronized BrivovanDevice create(final Context c, final BluetoothDevice bt, final double rssi) {
        BrivovanDevice device = BrivovanDevice.lookup(c, bt.getAddress(), NADeviceType.BLUETOOTH);
        if (device == null) {
            device = new BrivovanDevice(bt.getAddress(), NADeviceType.BLUETOOTH);
            final String name = bt.getName();
            // A device whose name is null or empty is shown by its address.
            device.setDisplayName(name != null && !"".equals(name) ? name : bt.getAddress());
            device.setTypeName(NADeviceType.BLUETOOTH.toString());
            device.initialize();
            BrivovanDevice.register(NADeviceType.BLUETOOTH, device);
        }
        // Every hit, new or known, refreshes the signal and clears the offline flag.
        device.setSignalLevel(rssi);
        device.setPresent(true);
        device.setOffline(false);
        return device;
    }
}
