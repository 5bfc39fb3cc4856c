/*
 * Tracks the mobile cell the phone is camped on and presents it as a tower device.
 * CellStateListener writes the current cell id, type and signal into the package-visible fields
 * and builds new towers, while releaseTower disables the old tower when the cell or network type
 * changes. startListening and stopListening attach and detach that listener on the telephony
 * service.
 */
package com.brivovan.sdk.impl.discovery;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.brivovan.sdk.NADevice;
import com.brivovan.sdk.NADeviceStatus;
import com.brivovan.sdk.NADeviceType;
import com.brivovan.sdk.impl.core.DeviceSyncer;
import com.brivovan.sdk.impl.storage.SdkPreferences;
import com.brivovan.sdk.impl.domain.DeviceRepository;
import com.brivovan.sdk.impl.domain.BrivovanDevice;
import com.brivovan.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class CellSource extends DeviceSource {
    static final Logger LOG = new Logger(CellSource.class);
    /**
     * Created on the first startListening and then reused, so stopListening detaches the same
     * instance.
     */
    private PhoneStateListener phoneListener;
    private TelephonyManager telephony;
    // Context for accessing system resources
    Context appContext;

    /**
     * Written by CellStateListener; cellType and cellId stay null until the first event that sets
     * them.
     */
    CellType cellType;
    Integer cellId;
    Double signalDbm;

    /**
     * Grows when the listener creates a tower and shrinks when releaseTower drops one; getDevices
     * returns this list itself.
     */
    List towers;
    BrivovanDevice currentTower;

    public CellSource(Context context, DeviceSyncer sink, DeviceRepository deviceStore,
            SdkPreferences policy) {
        super(sink, policy, deviceStore, context);
        this.appContext = context.getApplicationContext();
        this.towers = new ArrayList<BrivovanDevice>();

        // check if there's still a device in range
        List<NADevice> storedDevices = deviceStore.getDevices((NADeviceType) null);
        if (storedDevices != null) {
            for (NADevice device : storedDevices) {
                if (device.getStatus() == NADeviceStatus.IN_RANGE) {
                    this.currentTower = (BrivovanDevice) device;
                    break;
                }
            }
        }

        // initialize telephony
        this.telephony = (TelephonyManager) this.appContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        // listen for airplane mode to be turned on and off
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // Registered once per instance here, independent of startListening and stopListening;
        // release unregisters it.
        register(new CellAirplaneModeReceiver(this), intentFilter);
    }

    @Override
    public final void startListening() {
        // listen for cell location and signal strength changes
        if (this.phoneListener == null) {
            this.phoneListener = new CellStateListener(this);
        }

        this.telephony.listen(this.phoneListener,
                PhoneStateListener.LISTEN_CELL_LOCATION
                        | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    public final void stopListening() {
        if (this.phoneListener != null) {
            // LISTEN_NONE detaches the listener; if startListening never ran there is nothing to
            // detach.
            this.telephony.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Disables the current tower, marks its signal with Double.MIN_VALUE, refreshes it and forgets
     * it, so a later signal event can build a tower for the new cell.
     */
    final void releaseTower() {
        if (this.currentTower != null) {
            // we seem to have changed the tower so we will disconnect this one
            this.towers.remove(currentTower);
            this.currentTower.setEnabled(false);
            this.currentTower.setSignalLevel(Double.MIN_VALUE);
            this.currentTower.refresh(appContext);
            this.currentTower = null;
        }
    }

    static Double toDbm(SignalStrength signalStrength) {
        if (signalStrength.isGsm()) {
            if (signalStrength.getGsmSignalStrength() == 99) {
                // unknown
                return Double.MIN_VALUE;
            }

            // Converts GSM strength units to dBm: a reading of 10 gives -113 + 20 = -93 dBm, and
            // 31 gives -51 dBm.
            return (Double.valueOf(-113 + 2 * (signalStrength.getGsmSignalStrength())));

        }
        return Double.valueOf(signalStrength.getCdmaDbm());
    }

    static Integer toCellId(CellLocation location) {
        Integer cellId = null;
        // Any location that is not a GsmCellLocation is handled as CDMA, whose cell id is the base
        // station id.
        CellType currentType = location instanceof GsmCellLocation ? CellType.GSM : CellType.CDMA;
        switch (currentType) {
            case GSM:
                cellId = ((GsmCellLocation) location).getCid();
                break;
            case CDMA:
                cellId = ((CdmaCellLocation) location).getBaseStationId();
                break;
            default:
                break;
        }

        return cellId;
    }

    @Override
    public final List getDevices() {
        return this.towers;
    }

    @Override
    public final boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Needs an active network connection as well as the policy flag.
        return (cm.getActiveNetworkInfo() != null) && this.isAllowed();
    }

    @Override
    public final NADeviceType getDeviceType() {
        // Returns null, so isAllowed and setEnabled pass null on to the policy for this source.
        return null;
    }
}
