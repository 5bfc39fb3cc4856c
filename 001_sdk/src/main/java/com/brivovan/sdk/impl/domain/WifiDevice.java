package com.brivovan.sdk.impl.domain;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.brivovan.sdk.NADeviceType;

/**
 * A Wi-Fi access point seen in a scan.
 *
 */
public final class WifiDevice extends BrivovanDevice {
    /**
     * Retrieves an existing or creates a new {@code WifiDevice}.
     *
     * @param c the current {@link Context}
     * @param s the {@link ScanResult} for the {@code WifiDevice} in question
     * @return a {@code WifiDevice} instance
     */
    public static synchronized BrivovanDevice getOrCreate(
            final Context c, final ScanResult s) {
        WifiDevice device = (WifiDevice) lookup(c, s.BSSID, NADeviceType.WIFI);
        if (device == null) {
            device = new WifiDevice(s.BSSID, s);
            register(NADeviceType.WIFI, device);
        }
        // Every scan updates level, strength and presence. setPresent(true) then overrides the
        // presence that setSignalLevel derived.
        device.setSignalLevel(s.level);
        device.setPresent(true);
        device.setOffline(false);
        return device;
    }

    /**
     * Private constructor to create an {@code WifiDevice} from a {@link ScanResult}.
     *
     * @param bssid the BSSID of the {@code WifiDevice}
     * @param s the {@link ScanResult} for this device
     */
    private WifiDevice(final String bssid, final ScanResult s) {
        super(bssid, NADeviceType.WIFI);
        // A null or empty SSID falls back to the BSSID as the display name.
        setDisplayName(s.SSID != null && !"".equals(s.SSID) ? s.SSID : s.BSSID);
        setTypeName(NADeviceType.WIFI.toString());
        initialize();
    }

    /**
     * Do not call. For ORMLite internal use only.
     */
    @SuppressWarnings("unused")
    public WifiDevice() { }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setSignalLevel(final double d) {
        signalLevel = d;
        // A level of 0 gives strength 0. Any other level is bucketed by WifiManager into 6 steps,
        // 0 to 5. A device in bucket 0 is marked absent.
        int normalizedRssi = (d == 0) ? 0 : WifiManager.calculateSignalLevel((int) d, 6);
        setSignalStrength(normalizedRssi);
        setPresent(normalizedRssi > 0);
    }
}
