package com.brivovan.sdk.impl.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.brivovan.sdk.NADeviceStatus;
import com.brivovan.sdk.NADeviceType;
import com.brivovan.sdk.NAPlatform;
import com.brivovan.sdk.impl.PlatformImpl;
import com.brivovan.sdk.impl.activity.NFCReceiverActivity;
import com.brivovan.sdk.impl.domain.BrivovanDevice;
import com.brivovan.sdk.impl.domain.DeviceRepository;
import com.brivovan.sdk.impl.domain.WifiDevice;
import com.brivovan.sdk.impl.scan.Scannable;
import com.brivovan.sdk.impl.service.BrivoVanService;
import com.brivovan.toothtag.ng.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        NAPlatform.destroy(app);
    }

    /** Idles the main looper until the call gives a non-empty, non-false result. */
    static <T> T await(Callable<T> call) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = call.call();
            if (value != null && !Boolean.FALSE.equals(value) && !(value instanceof List && ((List) value).isEmpty())) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void wifiScanListsTheStrongAccessPoint() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "aa:00:00:00:00:01", "", -50, 2412),
                ShadowScanResult.newInstance("Far", "aa:00:00:00:00:02", "", 0, 2412)));
        Robolectric.buildService(BrivoVanService.class).create();
        final NAPlatform platform = NAPlatform.get(app);
        List devices = await(() -> platform.getAllUntaggedDevicesByType(NADeviceType.WIFI));
        assertEquals("[Home[aa:00:00:00:00:01]]", devices.toString());
    }

    static Intent bt(String action, BluetoothDevice device) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50);
    }

    @Test
    public void bluetoothDiscoveryListsFoundDevicesAndAclConnects() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildService(BrivoVanService.class).create();
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("BB:00:00:00:00:01");
        shadowOf(phone).setName("Phone");
        BluetoothDevice watch = ShadowBluetoothDevice.newInstance("BB:00:00:00:00:02");
        app.sendBroadcast(bt(BluetoothDevice.ACTION_FOUND, phone));
        app.sendBroadcast(bt(BluetoothDevice.ACTION_FOUND, watch));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        final NAPlatform platform = NAPlatform.get(app);
        List devices = await(() -> platform.getAllUntaggedDevicesByType(NADeviceType.BLUETOOTH));
        assertEquals(2, devices.size());

        app.sendBroadcast(bt(BluetoothDevice.ACTION_ACL_CONNECTED, phone));
        final DeviceRepository repo = ((PlatformImpl) platform).getComponents().getDeviceRepository();
        final BrivovanDevice device = await(() -> repo.getById("BB:00:00:00:00:01"));
        assertEquals(NADeviceStatus.IN_RANGE, device.getStatus());
        device.setTagged(app, true);
        app.sendBroadcast(bt(BluetoothDevice.ACTION_ACL_DISCONNECTED, phone));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NADeviceStatus.OUT_OF_RANGE, device.getStatus());
    }

    @Test
    public void nfcTagConnectsFadesAndDisconnects() throws Exception {
        app.getSharedPreferences("sdk-prefs", 0).edit().putInt("nfc_timeout", 1).commit();
        Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[] {3, -7});
        NFCReceiverActivity activity = Robolectric.buildActivity(NFCReceiverActivity.class, tag).create().get();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        final DeviceRepository repo = ((PlatformImpl) NAPlatform.get(app)).getComponents().getDeviceRepository();
        final BrivovanDevice device = await(() -> repo.getById(new String(new byte[] {3, -7})));
        assertEquals("Brave Oak", device.getName());
        final List bars = new ArrayList();
        await(() -> {
            if (device.isConnected() && !bars.contains(device.getPowerbars())) {
                bars.add(device.getPowerbars());
            }
            return !bars.isEmpty() && !device.isConnected();
        });
        assertEquals("[5, 4, 3, 2, 1]", bars.toString());
        assertEquals(NADeviceStatus.OUT_OF_RANGE, device.getStatus());
    }

    static SignalStrength gsm(int dbm) {
        return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(dbm, 0, Integer.MAX_VALUE),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
    }

    static GsmCellLocation cell(int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(1, cid);
        return cell;
    }

    @Test
    public void airplaneModeOffListensForTheServingTower() {
        NAPlatform.get(app);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCellLocation(cell(4711));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        shadowOf(Looper.getMainLooper()).idle();
        CellSource cells = ((CellStateListener) shadowOf(telephony).getListener()).owner;
        shadowOf(telephony).setSignalStrength(gsm(-73));
        assertEquals("[GSM 4711[4711]]", cells.getDevices().toString());
    }

    @Test
    public void debugWifiOverrideReplaysItsList() throws Exception {
        NAPlatform.destroy(app);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        FileWriter properties = new FileWriter(new File(app.getCacheDir(), "testclasses.properties"));
        properties.write("wifimanager=mock\n");
        properties.close();
        NAPlatform.initialize(app, "", Arrays.asList(NADeviceType.values()));
        final NAPlatform platform = NAPlatform.get(app);
        WifiSource.instance.devices.add(WifiDevice.getOrCreate(app, ShadowScanResult.newInstance("Lab", "cc:00:00:00:00:01", "", -40, 2412)));
        Robolectric.buildService(BrivoVanService.class).create();
        List devices = await(() -> platform.getAllUntaggedDevicesByType(NADeviceType.WIFI));
        assertEquals("[Lab[cc:00:00:00:00:01]]", devices.toString());
    }

    @Test
    public void scanAlarmRestartsIdleScanners() throws Exception {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Robolectric.buildService(BrivoVanService.class).create();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(30000, alarm.getIntervalMs());
        final Scannable scanner = ((BluetoothSource) ((PlatformImpl) NAPlatform.get(app)).getDeviceHandler(NADeviceType.BLUETOOTH)).getScanner();
        await(() -> adapter.isDiscovering());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        await(() -> !scanner.isScanning());
        adapter.cancelDiscovery();
        shadowOf(alarms).fireAlarm(alarm);
        await(() -> adapter.isDiscovering());
    }
}
