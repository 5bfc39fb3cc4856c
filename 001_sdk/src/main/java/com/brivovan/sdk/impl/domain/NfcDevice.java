package com.brivovan.sdk.impl.domain;

import android.content.Context;

import com.brivovan.sdk.NADeviceType;

/**
 * An NFC device.
 *
 */
public final class NfcDevice extends BrivovanDevice {
    /**
     * Retrieves an existing or creates a new {@code NfcDevice}.
     *
     * @param c the current {@link Context}
     * @param bssid the id of the {@code NfcDevice} to retrieve or create
     * @param ssid the name for the {@code NfcDevice}
     * @return a {@code NfcDevice} instance
     */
    public static synchronized BrivovanDevice getOrCreate(
            final Context c, final String bssid, final String ssid) {
        // Lookup is by bssid and the NFC type. A new device is registered only when none exists,
        // and this happens under the class lock.
        NfcDevice device = (NfcDevice) lookup(c, bssid, NADeviceType.NFC);
        if (device == null) {
            device = new NfcDevice(bssid, ssid);
            register(NADeviceType.NFC, device);
        }
        // Whether found or created, the device is always marked present and not connected.
        device.setPresent(true);
        device.setConnected(false);//NFC always offline
        return device;
    }

    /**
     * Private constructor to create an {@code NfcDevice} from the available parameters.
     *
     * @param bssid the id of the {@code NfcDevice}
     * @param ssid the NFC name of the device
     */
    private NfcDevice(final String bssid, final String ssid) {
        super(bssid, NADeviceType.NFC);
        setDisplayName(ssid);
        setTypeName(NADeviceType.NFC.toString());
        // The signal level starts at a fixed 500.0.
        signalLevel = 500.0;
        initialize();
    }

    /**
     * Do not call. For ORMLite internal use only.
     */
    @SuppressWarnings("unused")
    public NfcDevice() { }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setSignalLevel(final double signalLevel) {
        // Unlike the Wi-Fi version, this only stores the value and derives no strength or
        // presence.
        this.signalLevel = signalLevel;
    }
}
