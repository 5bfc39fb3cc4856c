/*
 * Robolectric tests of the platform's lifecycle. The application's own start initializes the
 * platform, and rules with their actions come back after a destroy and a new initialize.
 * BrivoVanService starts Bluetooth scanning when it is created and is stopped by destroy. tearDown
 * destroys the platform after every test so the next test starts without it.
 */
package com.brivovan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.brivovan.sdk.impl.service.BrivoVanService;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    @After
    public void tearDown() {
        NAPlatform.destroy(RuntimeEnvironment.getApplication());
    }

    @Test
    public void appStartFindsPluginsAndKeepsRulesAcrossRestart() {
        Application app = RuntimeEnvironment.getApplication();
        // Already initialized before the test does anything, because Robolectric runs the
        // application's onCreate.
        assertTrue(NAPlatform.isInitialized(app));
        NAPlatform platform = NAPlatform.get(app);
        try {
            // A second initialize while the platform is live must throw IllegalStateException.
            NAPlatform.initialize(app, "", Arrays.asList(NADeviceType.WIFI));
            fail();
        } catch (IllegalStateException expected) {
        }
        for (NADeviceType type : NADeviceType.values()) {
            assertTrue(platform.isEnabled(type));
        }
        List names = new ArrayList();
        for (Object p : platform.getAllPlugins()) {
            names.add(((NAActionPlugin) p).getName());
        }
        System.out.println("Plugins found by the platform: " + names);
        // The plugins are expected in exactly this order, which is why index 4 below picks
        // Vibrate.
        assertEquals("[Launch app, Play music, Send SMS, Share, Vibrate, Web launcher]", names.toString());

        NARule rule = platform.createRule("Home");
        rule.setName(app, "Office");
        rule.setEnabled(app, false);
        rule.setType(app, NARuleType.ALL);
        rule.setEventType(app, NAEventType.ON_DISCONNECT);
        NAAction action = platform.createAction("Buzz", (NAActionPlugin) platform.getAllPlugins().get(4));
        rule.addAction(app, action);
        NAPlatform.destroy(app);
        assertFalse(NAPlatform.isInitialized(app));
        // Reinitialized with no device types, yet the stored rule's name, enabled flag, type,
        // event and action must all come back.
        NAPlatform.initialize(app, "", new ArrayList<NADeviceType>());
        platform = NAPlatform.get(app);
        NARule again = platform.getRule(rule.getId());
        assertEquals("Office", again.getName());
        assertFalse(again.isEnabled());
        assertEquals(NARuleType.ALL, again.getType());
        assertEquals(NAEventType.ON_DISCONNECT, again.getEventType());
        assertEquals(action.getId(), ((NAAction) again.getActions(app).get(0)).getId());
        again.delete(app);
        assertTrue(platform.getAllRules().isEmpty());
    }

    @Test
    public void serviceStartedByInitializeAndBootStartsScanningUntilDestroy() {
        Application app = RuntimeEnvironment.getApplication();
        NAPlatform platform = NAPlatform.get(app);
        assertEquals(BrivoVanService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(BrivoVanService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Scanning begins only when the service is created, not when the platform is fetched.
        assertFalse(platform.isScanning(NADeviceType.BLUETOOTH));
        Robolectric.buildService(BrivoVanService.class).create();
        assertTrue(platform.isScanning(NADeviceType.BLUETOOTH));
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
        NAPlatform.destroy(app);
        // Destroy stops the service and removes the receiver for Bluetooth found broadcasts.
        assertEquals(BrivoVanService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    }
}
