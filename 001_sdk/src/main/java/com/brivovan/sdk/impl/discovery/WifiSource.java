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
    static final Logger LOG2 = new Logger(WifiSource.class);

    DeviceRepository deviceStore3;

    /**
     * Returned live by getDevices and re-reported on every scan by MockWifiScanner.
     */
    List devices = new ArrayList<BrivovanDevice>();

    MockWifiScanner scanner2;

    boolean scanning2;

    /**
     * Points to the most recently constructed instance; a later construction overwrites it.
     */
    static WifiSource instance;


    public WifiSource(Context context, DeviceSyncer syncer, DeviceRepository repository, ScanManager scanManager, Dispatcher factory, SdkPreferences policy) {
        super(context, syncer, repository, scanManager, factory, policy);

        this.deviceStore3 = repository;
        instance = this;

    }

    @Override
    protected final Scannable createScanner() {
        // scanConfig is passed on as the scanner's Dispatcher.
        this.scanner2 = new MockWifiScanner(this, this.scanConfig);
        return this.scanner2;
    }

    @Override protected final Scannable getScanner() {
        return this.scanner2;
    }

    @Override public final List getDevices() {
        return this.devices;
    }

}
