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
     * @param tagId the id of the {@code NfcDevice} to retrieve or create
     * @param name the name for the {@code NfcDevice}
     * @return a {@code NfcDevice} instance
     */
    public static synchronized BrivovanDevice getOrCreate(
            final Context c, final String tagId, final String name) {
        // Lookup is by tagId and the NFC type. A new device is registered only when none exists,
        // and this happens under the class lock.
        NfcDevice device = (NfcDevice) lookup(c, tagId, NADeviceType.NFC);
        if (device == null) {
            device = new NfcDevice(tagId, name);
            register(NADeviceType.NFC, device);
        }
        // Whether found or created, the device is always marked present and not offline.
        device.setPresent(true);
        device.setOffline(false);
        return device;
    }

    /**
     * Private constructor to create an {@code NfcDevice} from the available parameters.
     *
     * @param tagId the id of the {@code NfcDevice}
     * @param name the NFC name of the device
     */
    private NfcDevice(final String tagId, final String name) {
        super(tagId, NADeviceType.NFC);
        setDisplayName(name);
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
