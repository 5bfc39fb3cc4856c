/*
 * handleIntent passes each NFC intent to an NfcTagTask on the background executor, but only while
 * the policy allows NFC. Those tasks publish tags and fade them out, and nothing is kept here, so
 * getDevices is always empty and listening has nothing to start or stop.
 */
package com.brivovan.sdk.impl.discovery;

import android.content.Context;
import android.content.Intent;

import com.brivovan.sdk.NADeviceType;
import com.brivovan.sdk.impl.core.DeviceSyncer;
import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.impl.storage.SdkPreferences;
import com.brivovan.sdk.impl.domain.DeviceRepository;
import com.brivovan.sdk.utils.Logger;

import java.util.Collections;
import java.util.List;

/**
 * Converts NFC tag Intents to device signals
 */
public class NfcSource extends DeviceSource {
    static final Logger LOG = new Logger(NfcSource.class);

    /**
     * Runs tag tasks in the background and schedules the delayed power-bar fade-outs.
     */
    final Dispatcher executor;

    public NfcSource(Context context, DeviceSyncer sink, SdkPreferences policy, Dispatcher executor,
            DeviceRepository deviceStore) {
        super(sink, policy, deviceStore, context);
        this.executor = executor;

    }

    @Override
    public final void startListening() {
        // do nothing
    }

    @Override
    public final void stopListening() {
        // do nothing
    }

    public final void handleIntent(Intent intent) {
        if (this.isAllowed()) {

            Runnable runnable = new NfcTagTask(this, intent);
            this.executor.executeInBackground(runnable);

        }
    }

    @Override
    public final List getDevices() {
        return Collections.emptyList();
    }

    @Override
    public final boolean isAvailable() {
        // Always true without checking the policy; handleIntent does that check instead.
        return true;
    }

    @Override
    public final NADeviceType getDeviceType() {
        return NADeviceType.NFC;
    }
}
