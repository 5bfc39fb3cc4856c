/*
 * Wi-Fi source whose scanner replays a held list instead of scanning. createScanner installs a
 * MockWifiScanner, and both getDevices and that scanner's scans use the devices list. The scanner
 * sets replaying while a replay runs.
 */
package com.brivovan.sdk.impl.discovery;

import android.content.Context;

import com.brivovan.sdk.impl.core.DeviceSyncer;
import com.brivovan.sdk.impl.core.Dispatcher;
import com.brivovan.sdk.impl.storage.SdkPreferences;
import com.brivovan.sdk.impl.domain.DeviceRepository;
import com.brivovan.sdk.impl.domain.BrivovanDevice;
import com.brivovan.sdk.impl.scan.ScanManager;
import com.brivovan.sdk.impl.scan.Scannable;
import com.brivovan.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class WifiSource extends WifiDeviceScanner {
    static final Logger LOG = new Logger(WifiSource.class);

    List devices = new ArrayList<BrivovanDevice>();

    MockWifiScanner mockScanner;

    boolean replaying;

    /**
     * Set to the most recently constructed source; each new instance replaces it.
     */
    static WifiSource instance;


    public WifiSource(Context context, DeviceSyncer syncer, DeviceRepository repository, ScanManager scanManager, Dispatcher dispatcher, SdkPreferences policy) {
        super(context, syncer, repository, scanManager, dispatcher, policy);

        instance = this;

    }

    @Override
    protected final Scannable createScanner() {
        // Each call replaces mockScanner, which getScanner then returns.
        this.mockScanner = new MockWifiScanner(this, this.dispatcher);
        return this.mockScanner;
    }

    @Override protected final Scannable getScanner() {
        return this.mockScanner;
    }

    @Override public final List getDevices() {
        return this.devices;
    }

}
