/*
 * Robolectric tests of how the platform's scanners and sources turn Wi-Fi scan results, Bluetooth
 * broadcasts, NFC tag intents and telephony cell updates into devices and status changes. Most
 * tests create BrivoVanService to start scanning, then poll with await, which idles the main
 * looper until a condition yields a usable value. Internal state is reached by casting
 * NAPlatform.get to PlatformImpl, which gives the device repository and each type's scanner. The
 * cell source is reached through the listener it registers with telephony. Radio-state and
 * airplane-mode broadcasts check that sources stop and restart without piling up receivers,
 * including after the platform is destroyed.
 */
package com.brivovan.sdk.impl.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.wifi.ScanResult;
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
import android.util.Base64;

import com.brivovan.sdk.NAAction;
import com.brivovan.sdk.NAActionPlugin;
import com.brivovan.sdk.NADeviceStatus;
import com.brivovan.sdk.NADeviceType;
import com.brivovan.sdk.NAPlatform;
import com.brivovan.sdk.NARule;
import com.brivovan.sdk.impl.PlatformImpl;
import com.brivovan.sdk.impl.activity.NFCReceiverActivity;
import com.brivovan.sdk.impl.domain.BrivovanAction;
import com.brivovan.sdk.impl.domain.BrivovanDevice;
import com.brivovan.sdk.impl.domain.DeviceRepository;
import com.brivovan.sdk.impl.domain.WifiDevice;
import com.brivovan.sdk.impl.scan.Scannable;
import com.brivovan.sdk.impl.service.BrivoVanService;
import com.brivovan.toothtag.ng.MainActivity;

import org.junit.After;
import org.junit.Before;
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

    /**
     * The platform is already initialized on this application when a test starts, and tearDown
     * destroys it.
     */
    final Application app = RuntimeEnvironment.getApplication();

    final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

    /** The phone is on a GSM cell, so telephony reports it when a listener registers. */
    @Before
    public void setUp() {
        shadowOf(telephony).setCellLocation(cell(4711));
    }

    @After
    public void tearDown() {
        NAPlatform.destroy(app);
    }

    DeviceRepository repository() {
        // Looks up the repository of the current platform on each call, so a test should call it
        // again after a restart.
        return ((PlatformImpl) NAPlatform.get(app)).getComponents().getDeviceRepository();
    }

    Scannable scanner(NADeviceType type) {
        // Casts the type's handler to BaseDeviceScanner, so a handler of another class makes this
        // throw ClassCastException.
        return ((BaseDeviceScanner) ((PlatformImpl) NAPlatform.get(app)).getDeviceHandler(type)).getScanner();
    }

    void fireScanAlarm() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires whichever alarm is scheduled next; in these tests that is expected to be the
        // service's periodic scan alarm.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
    }

    /** Idles the main looper until the call gives a non-empty, non-false result. */
    static <T> T await(Callable<T> call) throws Exception {
        // Up to 1000 rounds of about 10 ms each, so a condition gets roughly ten seconds before
        // the AssertionError.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = call.call();
            // A value counts as ready unless it is null, Boolean.FALSE or an empty list. The same
            // helper can therefore wait for a found device, a true condition or a non-empty list,
            // and it returns that value typed for the caller.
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
        // Robolectric's WifiManager gives every non-zero level the same bucket, so the weak one reads 0.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "aa:00:00:00:00:01", "", -50, 2412),
                ShadowScanResult.newInstance("Far", "aa:00:00:00:00:02", "", 0, 2412)));
        // Creating the service starts the Wi-Fi scan that reads the shadow's results.
        Robolectric.buildService(BrivoVanService.class).create();
        final NAPlatform platform = NAPlatform.get(app);
        List devices = await(() -> platform.getAllUntaggedDevicesByType(NADeviceType.WIFI));
        // Only the access point at -50 is listed; the one at level 0 is left out.
        assertEquals("[Home[aa:00:00:00:00:01]]", devices.toString());
    }

    static Intent bt(String action, BluetoothDevice device) {
        // Every Bluetooth intent from this helper carries the device and an RSSI of -50.
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50);
    }

    @Test
    public void bluetoothDiscoveryListsFoundDevicesAndAclConnects() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildService(BrivoVanService.class).create();
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("BB:00:00:00:00:01");
        shadowOf(phone).setName("Phone");
        BluetoothDevice watch = ShadowBluetoothDevice.newInstance("BB:00:00:00:00:02");
        // Waits until discovery is running before sending the found broadcasts, so they arrive
        // during that discovery.
        await(() -> scanner(NADeviceType.BLUETOOTH).isScanning());
        app.sendBroadcast(bt(BluetoothDevice.ACTION_FOUND, phone));
        app.sendBroadcast(bt(BluetoothDevice.ACTION_FOUND, watch));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        final NAPlatform platform = NAPlatform.get(app);
        // Both devices are listed: the named phone and the unnamed watch.
        List devices = await(() -> platform.getAllUntaggedDevicesByType(NADeviceType.BLUETOOTH));
        assertEquals(2, devices.size());
        // The finished broadcast ends the scanner's scanning state.
        await(() -> !scanner(NADeviceType.BLUETOOTH).isScanning());

        app.sendBroadcast(bt(BluetoothDevice.ACTION_ACL_CONNECTED, phone));
        final DeviceRepository repo = repository();
        final BrivovanDevice device = await(() -> repo.getById("BB:00:00:00:00:01"));
        assertEquals(NADeviceStatus.IN_RANGE, device.getStatus());
        // The device is tagged before the disconnect, and OUT_OF_RANGE is expected after a single
        // idle of the main looper.
        device.setTagged(app, true);
        app.sendBroadcast(bt(BluetoothDevice.ACTION_ACL_DISCONNECTED, phone));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NADeviceStatus.OUT_OF_RANGE, device.getStatus());
    }

    @Test
    public void nfcTagConnectsFadesAndDisconnects() throws Exception {
        // A small nfc_timeout lets the tag's connection run out within the test's wait.
        app.getSharedPreferences("sdk-prefs", 0).edit().putInt("nfc_timeout", 1).commit();
        Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[] {3, -7});
        // The activity hands the tag to the platform, opens MainActivity and finishes.
        NFCReceiverActivity activity = Robolectric.buildActivity(NFCReceiverActivity.class, tag).create().get();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        final DeviceRepository repo = repository();
        // NFC devices are keyed by the Base64 of the tag id, without line wraps.
        final BrivovanDevice device = await(() -> repo.getById(Base64.encodeToString(new byte[] {3, -7}, Base64.NO_WRAP)));
        // A new tag is expected to get this generated name.
        assertEquals("Brave Oak", device.getName());
        final List bars = new ArrayList();
        await(() -> {
            // Records each distinct power-bar value while the device is connected, and stops once
            // it has some values and the device has dropped. The values must have stepped down 5,
            // 4, 3, 2, 1 before the disconnect.
            if (device.isConnected() && !bars.contains(device.getPowerbars())) {
                bars.add(device.getPowerbars());
            }
            return !bars.isEmpty() && !device.isConnected();
        });
        assertEquals("[5, 4, 3, 2, 1]", bars.toString());
        assertEquals(NADeviceStatus.OUT_OF_RANGE, device.getStatus());
    }

    static SignalStrength gsm(int dbm) {
        // Only the GSM part carries a signal; the other technologies are left empty.
        return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(dbm, 0, Integer.MAX_VALUE),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
    }

    static GsmCellLocation cell(int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        // Location area 1 with the given cell id; the id is what names the tower device, as in GSM
        // 4711.
        cell.setLacAndCid(1, cid);
        return cell;
    }

    /** Switches airplane mode off; the cell source that then listens to telephony. */
    CellSource airplaneModeOff() {
        // Called only to make sure the platform exists before the broadcast.
        NAPlatform.get(app);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        shadowOf(Looper.getMainLooper()).idle();
        // The listener registered with the telephony shadow is expected to be a CellStateListener,
        // and its owner is the CellSource under test.
        return ((CellStateListener) shadowOf(telephony).getListener()).owner;
    }

    @Test
    public void airplaneModeOffListensForTheServingTower() {
        CellSource cells = airplaneModeOff();
        shadowOf(telephony).setSignalStrength(gsm(-73));
        // A signal reading is what makes the cell 4711 from setUp show up as a device.
        assertEquals("[GSM 4711[4711]]", cells.getDevices().toString());
    }

    @Test
    public void debugWifiOverrideReplaysItsListOnlyInADebuggableApp() throws Exception {
        FileWriter properties = new FileWriter(new File(app.getCacheDir(), "testclasses.properties"));
        // Writes a properties file into the cache directory that asks for the mock Wi-Fi manager.
        properties.write("wifimanager=mock\n");
        properties.close();
        NAPlatform.destroy(app);
        NAPlatform.initialize(app, "", Arrays.asList(NADeviceType.values()));
        // Without the debuggable flag the file has no effect, and the Wi-Fi handler is not a
        // WifiSource.
        assertFalse(((PlatformImpl) NAPlatform.get(app)).getDeviceHandler(NADeviceType.WIFI) instanceof WifiSource);
        NAPlatform.destroy(app);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        NAPlatform.initialize(app, "", Arrays.asList(NADeviceType.values()));
        final NAPlatform platform = NAPlatform.get(app);
        // Seeds the list of the static WifiSource instance, which the scan started by the service
        // then reports as found.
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
        // The service schedules a repeating scan alarm every 30000 ms.
        assertEquals(30000, alarm.getIntervalMs());
        final Scannable scanner = scanner(NADeviceType.BLUETOOTH);
        await(() -> adapter.isDiscovering());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        await(() -> !scanner.isScanning());
        // Cancels discovery so that only the alarm can make the adapter discover again.
        adapter.cancelDiscovery();
        shadowOf(alarms).fireAlarm(alarm);
        await(() -> adapter.isDiscovering());
    }

    int listeners(String action) {
        // Idles first so that registrations and unregistrations queued on the main looper are done
        // before counting.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getReceiversForIntent(new Intent(action)).size();
    }

    static Intent state(String action, String extra, int state) {
        return new Intent(action).putExtra(extra, state);
    }

    @Test
    public void radiosSwitchedOffOrAirplaneModeStopTheirSources() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildService(BrivoVanService.class).create();
        // One Wi-Fi scan-results receiver while Wi-Fi is on; switching Wi-Fi off removes it, and
        // switching it on adds exactly one back.
        assertEquals(1, listeners(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        int stateReceivers = stateReceivers();
        app.sendBroadcast(state(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals(0, listeners(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        app.sendBroadcast(state(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertEquals(1, listeners(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // Switching Bluetooth off and on does the same for the receiver of found devices.
        app.sendBroadcast(state(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(0, listeners(BluetoothDevice.ACTION_FOUND));
        app.sendBroadcast(state(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(1, listeners(BluetoothDevice.ACTION_FOUND));

        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        // Airplane mode stops both sources, and turning it off restarts each of them once.
        assertEquals(0, listeners(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) + listeners(BluetoothDevice.ACTION_FOUND));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        assertEquals(2, listeners(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) + listeners(BluetoothDevice.ACTION_FOUND));
        // Restarting the sources must leave the number of state receivers unchanged.
        assertEquals(stateReceivers, stateReceivers());
    }

    /** Receivers of airplane mode and radio state, which restarting a source must not add to. */
    int stateReceivers() {
        return listeners(Intent.ACTION_AIRPLANE_MODE_CHANGED) + listeners(WifiManager.WIFI_STATE_CHANGED_ACTION)
                + listeners(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Test
    public void destroyedPlatformIgnoresRadiosAndANewOneRestartsScanningOnce() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildService(BrivoVanService.class).create();
        airplaneModeOff();
        // After destroy, no radio, found or telephony event may restart a source or register a
        // receiver.
        NAPlatform.destroy(app);
        app.sendBroadcast(state(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        app.sendBroadcast(bt(BluetoothDevice.ACTION_FOUND, ShadowBluetoothDevice.newInstance("BB:00:00:00:00:06")));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        shadowOf(telephony).setSignalStrength(gsm(-73));
        assertEquals(0, listeners(BluetoothDevice.ACTION_FOUND) + listeners(Intent.ACTION_AIRPLANE_MODE_CHANGED));

        NAPlatform.initialize(app, "", Arrays.asList(NADeviceType.values()));
        Robolectric.buildService(BrivoVanService.class).create();
        // The device found while the platform was destroyed was never stored.
        assertEquals(null, repository().getById("BB:00:00:00:00:06"));
        app.sendBroadcast(state(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        app.sendBroadcast(state(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        // In the new platform the same toggles leave one receiver per source, not one for each
        // platform created.
        assertEquals(0, listeners(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) + listeners(BluetoothDevice.ACTION_FOUND));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        assertEquals(2, listeners(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) + listeners(BluetoothDevice.ACTION_FOUND));
    }

    @Test
    public void taggedAccessPointConnectsFiresItsRuleAndIsDisconnectedWhenTheNextScanMissesIt() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult home = ShadowScanResult.newInstance("Home", "aa:00:00:00:00:03", "", -50, 2412);
        // The access point is created and tagged before the platform is fetched and before any
        // scan runs.
        BrivovanDevice device = WifiDevice.getOrCreate(app, home);
        device.setTagged(app, true);
        NAPlatform platform = NAPlatform.get(app);
        NARule rule = platform.createRule("Home");
        rule.addDevice(app, device);
        NAAction action = platform.createAction("Buzz", (NAActionPlugin) platform.getAllPlugins().get(4));
        ((BrivovanAction) action).saveConfiguration(app, "{}");
        // The configuration saved just above marks the action as configured, so the rule can fire
        // without the wrapper activity.
        rule.addAction(app, action);
        shadowOf(wifi).setScanResults(Arrays.asList(home));
        Robolectric.buildService(BrivoVanService.class).create();
        await(() -> device.getStatus() == NADeviceStatus.IN_RANGE);
        // The fired rule shows up as an explicit broadcast to the vibrate receiver.
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().endsWith("VibratePluginBroadcastReceiver")));

        Scannable scanner = scanner(NADeviceType.WIFI);
        await(() -> !scanner.isScanning());
        // The next scan reports only a different access point, so the tagged one must go
        // OUT_OF_RANGE after that single scan.
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Cafe", "aa:00:00:00:00:04", "", -50, 2412)));
        // The alarm restarts the idle Wi-Fi scanner.
        fireScanAlarm();
        await(() -> device.getStatus() == NADeviceStatus.OUT_OF_RANGE);
    }

    @Test
    public void aclConnectedDeviceStaysInRangeAcrossDiscoveriesUntilDisconnected() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildService(BrivoVanService.class).create();
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("BB:00:00:00:00:03");
        app.sendBroadcast(bt(BluetoothDevice.ACTION_ACL_CONNECTED, phone));
        DeviceRepository repo = repository();
        BrivovanDevice device = await(() -> repo.getById("BB:00:00:00:00:03"));
        device.setTagged(app, true);
        Scannable scanner = scanner(NADeviceType.BLUETOOTH);
        await(() -> scanner.isScanning());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        await(() -> !scanner.isScanning());
        // The ACL connection keeps the device IN_RANGE even though the discovery did not report
        // it.
        assertEquals(NADeviceStatus.IN_RANGE, device.getStatus());

        app.sendBroadcast(bt(BluetoothDevice.ACTION_ACL_DISCONNECTED, phone));
        // A disconnect for an address that was never seen must not create a device.
        app.sendBroadcast(bt(BluetoothDevice.ACTION_ACL_DISCONNECTED, ShadowBluetoothDevice.newInstance("BB:00:00:00:00:09")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NADeviceStatus.OUT_OF_RANGE, device.getStatus());
        assertEquals(null, repo.getById("BB:00:00:00:00:09"));
    }

    static Intent tag(String action, byte... id) {
        return new Intent(action).putExtra(NfcAdapter.EXTRA_ID, id);
    }

    @Test
    public void nfcTagsAreIgnoredWhileNfcIsDisabledOrWithoutAnId() throws Exception {
        // Tag 1 arrives while NFC is disabled, then come an intent without an id and an NDEF
        // intent. Only the TECH_DISCOVERED tag 3 is expected to become a device.
        NAPlatform.get(app).setEnabled(NADeviceType.NFC, false);
        Robolectric.buildActivity(NFCReceiverActivity.class, tag(NfcAdapter.ACTION_TAG_DISCOVERED, (byte) 1)).create();
        NAPlatform.get(app).setEnabled(NADeviceType.NFC, true);
        Robolectric.buildActivity(NFCReceiverActivity.class, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)).create();
        Robolectric.buildActivity(NFCReceiverActivity.class, tag(NfcAdapter.ACTION_NDEF_DISCOVERED, (byte) 2)).create();
        Robolectric.buildActivity(NFCReceiverActivity.class, tag(NfcAdapter.ACTION_TECH_DISCOVERED, (byte) 3)).create();
        await(() -> repository().getById(Base64.encodeToString(new byte[] {3}, Base64.NO_WRAP)));
        assertEquals(1, repository().getDevices(NADeviceType.NFC).size());
    }

    @Test
    public void eachNfcTagIdIsItsOwnDeviceAlsoAfterARestart() throws Exception {
        // Two ids that differ only in their second byte must become two separate devices.
        byte[] first = {4, (byte) 0xA2, 0x3B, 0x11};
        Robolectric.buildActivity(NFCReceiverActivity.class, tag(NfcAdapter.ACTION_TAG_DISCOVERED, first)).create();
        Robolectric.buildActivity(NFCReceiverActivity.class, tag(NfcAdapter.ACTION_TAG_DISCOVERED, new byte[] {4, (byte) 0xB7, 0x3B, 0x11})).create();
        await(() -> repository().getDevices(NADeviceType.NFC).stream().filter(d -> ((BrivovanDevice) d).isConnected()).count() == 2);
        NAPlatform.destroy(app);
        NAPlatform.initialize(app, "", Arrays.asList(NADeviceType.values()));
        // After a restart the first id reconnects its stored device instead of adding a third one.
        Robolectric.buildActivity(NFCReceiverActivity.class, tag(NfcAdapter.ACTION_TAG_DISCOVERED, first)).create();
        await(() -> repository().getById(Base64.encodeToString(first, Base64.NO_WRAP)).isConnected());
        assertEquals(2, repository().getDevices(NADeviceType.NFC).size());
    }

    @Test
    public void cellTowerFollowsTheServingCell() {
        CellSource cells = airplaneModeOff();
        shadowOf(telephony).setSignalStrength(gsm(-73));
        BrivovanDevice tower = (BrivovanDevice) cells.getDevices().get(0);
        // A new signal reading on the same cell keeps the same single tower.
        shadowOf(telephony).setSignalStrength(gsm(-61));
        assertEquals("[GSM 4711[4711]]", cells.getDevices().toString());

        // Moving to cell 4712 drops the old tower from the list and disables it; the new tower
        // appears only with the next signal reading.
        shadowOf(telephony).setCellLocation(cell(4712));
        assertEquals(0, cells.getDevices().size());
        assertFalse(tower.isEnabled());
        shadowOf(telephony).setSignalStrength(gsm(-73));
        assertEquals("[GSM 4712[4712]]", cells.getDevices().toString());

        // With airplane mode on, cell changes are ignored and the last tower stays listed.
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(telephony).setCellLocation(cell(4713));
        assertEquals("[GSM 4712[4712]]", cells.getDevices().toString());
    }

    @Test
    public void alarmDuringADiscoveryKeepsTheDevicesFoundSoFar() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildService(BrivoVanService.class).create();
        Scannable scanner = scanner(NADeviceType.BLUETOOTH);
        await(() -> scanner.isScanning());
        app.sendBroadcast(bt(BluetoothDevice.ACTION_FOUND, ShadowBluetoothDevice.newInstance("BB:00:00:00:00:05")));
        // The alarm fires during the discovery, and the device found before it must still be
        // listed once the discovery finishes.
        fireScanAlarm();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        List devices = await(() -> NAPlatform.get(app).getAllUntaggedDevicesByType(NADeviceType.BLUETOOTH));
        assertEquals("[BB:00:00:00:00:05[BB:00:00:00:00:05]]", devices.toString());
    }
}
