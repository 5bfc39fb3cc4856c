/*
 * Scanner that detects nothing and instead replays, as one scan, the devices already held in its
 * WifiSource's list.
 */
package com.brivovan.sdk.impl.discovery;

import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.impl.domain.BrivovanDevice;
import com.brivovan.sdk.impl.scan.AbstractScanner;

import java.util.List;

final class MockWifiScanner extends AbstractScanner {
    final WifiSource owner;

    @Override
    public final void registerReceivers() {
        // do nothing
    }

    @Override
    protected final void doScan() {
        // iterate all previously found sources and return them
        this.owner.replaying = true;

        WifiSource.LOG.d("mock wifi scan called");

        // Devices are reported in list order; an empty list ends the scan with no results.
        for (BrivovanDevice device : (List<BrivovanDevice>)owner.devices) {
            this.onDeviceFound(device);
        }

        this.finishScan();

        this.owner.replaying = false;

    }

    @Override
    public final void unregisterReceivers() {
        // do nothing
    }

    /**
     * Reports disabled even though isAvailable reports available; there are no receivers to
     * manage.
     */
    @Override
    public final boolean isEnabled() {
        return false;
    }

    @Override
    public final String toString() {
        return "WiFi Scanner";
    }

    protected MockWifiScanner(WifiSource owner, Dispatcher dispatcher) {
        super(dispatcher);
        this.owner = owner;
    }

    @Override
    public final boolean isAvailable() {
        return true;
    }

}
