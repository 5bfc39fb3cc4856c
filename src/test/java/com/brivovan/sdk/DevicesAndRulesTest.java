/*
 * Robolectric tests that drive the platform with simulated Bluetooth broadcasts and check tagging,
 * device status, persistence, actions and when rules fire. setUp gives each test a platform with
 * Bluetooth switched on, and tearDown destroys it afterwards. Found, ACL and discovery-finished
 * intents go through send, which waits for the platform's background thread to handle them.
 * Devices are found and tagged through tag, and actions are configured through the plugin wrapper
 * activity in configuredAction. The rule helper wires devices and an action together, and triggers
 * counts the explicit broadcasts the fired rules send to the vibrate plugin receiver.
 */
package com.brivovan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;

import com.brivovan.sdk.impl.activity.PluginConfigWrapperActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DevicesAndRulesTest {
    private static final String A = "00:11:22:33:44:01";
    private static final String B = "00:11:22:33:44:02";
    // Found devices are kept for the process, so each test finds its own
    private static final String C = "00:11:22:33:44:03";
    private static final String D = "00:11:22:33:44:04";
    private static final String E = "00:11:22:33:44:05";

    private Application app;
    /**
     * Reassigned inside a test after a destroy and a new initialize, so later steps read the new
     * instance through this field.
     */
    private NAPlatform platform;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shadow adapter is switched on before the platform is fetched, so the Bluetooth
        // source starts with the radio on. With the adapter off, tagged devices read UNKNOWN, as
        // the adapter-off step in foundDeviceIsTaggedListedObservedAndKept shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        platform = NAPlatform.get(app);
        platform.setEnabled(NADeviceType.BLUETOOTH, true);
    }

    @After
    public void tearDown() {
        // Destroying the platform after each test lets the next setUp build a new one rather than
        // reuse this one.
        NAPlatform.destroy(app);
    }

    private void send(String action, String address) {
        Intent intent = new Intent(action);
        if (address != null) {
            // Only device broadcasts carry a device; discovery-finished is sent with a null
            // address and gets none.
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        }
        // Every intent from this helper carries an RSSI of -50, including those that have no
        // device.
        intent.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50);
        app.sendBroadcast(intent);
        // With no condition, await only idles for its minimum of 30 rounds, giving the platform
        // time to handle this broadcast before the next one.
        await(null);
    }

    /** Idles the main looper while the platform's background thread works, until done holds. */
    private void await(Callable<Boolean> done) {
        try {
            // The i < 30 clause forces at least 30 rounds of about 10 ms even when done already
            // holds. After that the loop stops as soon as done is true. After 500 rounds it
            // returns without failing, leaving the caller's assertion to report the timeout. For
            // example, a null done gives exactly 30 rounds.
            for (int i = 0; i < 500 && (i < 30 || done != null && !done.call()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Wraps the checked exceptions of Thread.sleep and Callable.call so that callers need
            // not declare them.
            throw new RuntimeException(e);
        }
    }

    private void expectTriggers(final int n) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for at least n so that slow triggers are not missed; the exact assertion
                // below then fails on any extra trigger.
                return triggers() >= n;
            }
        });
        assertEquals(n, triggers());
    }

    private NADevice tag(String address, String name) {
        send(BluetoothDevice.ACTION_FOUND, address);
        // Finishing the discovery is what brings the found device into the untagged list that the
        // wait below polls.
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !platform.getAllUntaggedDevicesByType(NADeviceType.BLUETOOTH).isEmpty();
            }
        });
        // The untagged list can also hold devices found earlier in the test, so the one to tag is
        // picked by its address.
        for (Object d : platform.getAllUntaggedDevicesByType(NADeviceType.BLUETOOTH)) {
            NADevice device = (NADevice) d;
            if (device.getId().equals(address)) {
                device.setTagged(app, true);
                device.setName(app, name);
                // Returned through a lookup by name, which also checks that setName took effect.
                return platform.getTaggedDevice(name);
            }
        }
        throw new AssertionError("not found: " + address);
    }

    private int triggers() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Broadcasts the test sends itself are implicit and have no component, so only the
            // explicit ones sent by rule actions are counted. Each must target the vibrate
            // receiver and carry the configuration {"x":1}.
            if (i.getComponent() != null) {
                assertEquals("com.brivovan.sdk.plugins.vibrate.VibratePluginBroadcastReceiver", i.getComponent().getClassName());
                assertEquals("{\"x\":1}", i.getStringExtra("TRIGGER_CONFIG_DATA"));
                n++;
            }
        }
        return n;
    }

    private NARule rule(NAEventType event, NARuleType type, NAAction action, NADevice... devices) {
        // The name is built only from the event and the type, so two rules with the same pair get
        // the same name.
        NARule rule = platform.createRule(event + " " + type);
        rule.setEventType(app, event);
        rule.setType(app, type);
        rule.addAction(app, action);
        for (NADevice device : devices) {
            rule.addDevice(app, device);
        }
        return rule;
    }

    /** Configures through the wrapper; the plugin answers RESULT_OK with configData, or with no intent when it is null. */
    private NAAction configuredAction(String pluginName, String configData) {
        NAActionPlugin plugin = null;
        // Keeps the last plugin whose name matches; plugin stays null if none matches.
        for (Object p : platform.getAllPlugins()) {
            if (((NAActionPlugin) p).getName().equals(pluginName)) {
                plugin = (NAActionPlugin) p;
            }
        }
        NAAction action = platform.createAction("Buzz", plugin);
        // A newly created action is unconfigured until the plugin's result comes back.
        assertFalse(action.isConfigured());
        action.configure(app);
        // configure only starts the wrapper activity, so the test builds that activity itself from
        // the intent that was started.
        Intent wrap = shadowOf(app).getNextStartedActivity();
        PluginConfigWrapperActivity wrapper =
                Robolectric.buildActivity(PluginConfigWrapperActivity.class, wrap).setup().get();
        // The wrapper asks the plugin's own config activity for a result, and the test answers it
        // directly below.
        Intent config = shadowOf(wrapper).getNextStartedActivityForResult().intent;
        assertEquals("com.brivovan.sdk.plugins.vibrate.VibratePluginConfigActivity", config.getComponent().getClassName());
        shadowOf(wrapper).receiveResult(config, android.app.Activity.RESULT_OK,
                configData == null ? null : new Intent().putExtra("TRIGGER_CONFIG_DATA", configData));
        assertTrue(wrapper.isFinishing());
        // Read back by id, so the returned action reflects the configuration the wrapper saved.
        return platform.getAction(action.getId());
    }

    @Test
    public void actionIsConfiguredThroughThePluginAndKeptWhileARuleUsesIt() {
        // Configured with a null result intent, so the action counts as configured even without
        // any config data.
        NAAction action = configuredAction("Vibrate", null);
        assertTrue(action.isConfigured());
        assertEquals(Arrays.asList(action), platform.getAllActions());
        NARule rule = platform.createRule("Home");
        NARule bedtime = platform.createRule("Bedtime");
        rule.addAction(app, action);
        bedtime.addAction(app, action);
        // This list is taken before removeAction and is still expected to hold the action
        // afterwards, so getActions must return a list that later changes leave unchanged.
        List actions = rule.getActions(app);
        rule.removeAction(app, action);
        assertEquals(Arrays.asList(action), actions);
        // Bedtime still uses the action, so deleting it must throw IllegalStateException.
        try {
            action.delete(app);
            fail();
        } catch (IllegalStateException expected) {
        }
        // Deleting the last rule that uses the action releases it, and delete then succeeds.
        bedtime.delete(app);
        assertTrue(action.getRules(app).isEmpty());
        action.delete(app);
        assertTrue(platform.getAllActions().isEmpty());
    }

    @Test
    public void foundDeviceIsTaggedListedObservedAndKept() {
        // A one-element array lets the anonymous observer count changes through a final reference.
        final int[] changes = new int[1];
        platform.registerDeviceObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // The address is found once here and again inside tag, and it must still yield a single
        // tagged device.
        send(BluetoothDevice.ACTION_FOUND, E);
        NADevice car = tag(E, "Car");
        car.setEnabled(app, true);
        assertEquals(1, platform.getAllTaggedDevices().size());
        assertTrue(changes[0] > 0);
        assertEquals(Arrays.asList(car), platform.getAllTaggedDevices());
        assertTrue(platform.getAllUntaggedDevicesByType(NADeviceType.BLUETOOTH).isEmpty());
        // An ACL connection alone brings the tagged device IN_RANGE.
        send(BluetoothDevice.ACTION_ACL_CONNECTED, E);
        assertEquals(Arrays.asList(car), platform.getAllTaggedDevicesByStatus(NADeviceStatus.IN_RANGE));
        assertTrue(platform.getAllTaggedDevicesByStatus(NADeviceStatus.OUT_OF_RANGE).isEmpty());
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, E);
        // After the disconnect, the test lets a discovery finish before it expects OUT_OF_RANGE.
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals(Arrays.asList(car), platform.getAllTaggedDevicesByStatus(NADeviceStatus.OUT_OF_RANGE));
        assertTrue(platform.getAllTaggedDevicesByStatus(NADeviceStatus.UNKNOWN).isEmpty());
        // Switching the adapter off moves the tagged device to UNKNOWN, not to OUT_OF_RANGE.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        await(null);
        assertEquals(Arrays.asList(car), platform.getAllTaggedDevicesByStatus(NADeviceStatus.UNKNOWN));

        NAPlatform.destroy(app);
        // Restarted with a blank key and no device types, yet the car comes back by name with the
        // same id, so tagged devices are kept across a restart.
        NAPlatform.initialize(app, "", new ArrayList<NADeviceType>());
        platform = NAPlatform.get(app);
        NADevice again = platform.getTaggedDevice("Car");
        assertNotNull(again);
        assertEquals(E, again.getId());
        assertEquals(1, platform.getAllTaggedDevices().size());
    }

    @Test
    public void connectingAndMissingDevicesFireTheirRules() {
        // With flapping_timeout at 2, a connected device survives one discovery that misses it. It
        // stays IN_RANGE after the first miss below, then turns OUT_OF_RANGE after the second and
        // fires the disconnect rule.
        app.getSharedPreferences("sdk-prefs", 0).edit().putInt("flapping_timeout", 2).commit();
        NADevice a = tag(A, "Keys");
        NADevice b = tag(B, "Bag");
        NAAction action = configuredAction("Vibrate", "{\"x\":1}");
        // B belongs to the connect rule but is never found again, so every trigger comes from A:
        // one connect, then one disconnect.
        rule(NAEventType.ON_CONNECT, NARuleType.EVERY, action, a, b);
        rule(NAEventType.ON_DISCONNECT, NARuleType.EVERY, action, a);

        send(BluetoothDevice.ACTION_FOUND, A);
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        expectTriggers(1);
        // The vibrator shadow must have recorded a 2000 ms vibration, which shows the plugin's
        // receiver actually ran.
        assertEquals(2000, shadowOf((android.os.Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE))
                .getMilliseconds());
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        // After the first missed discovery, A is still in range and no disconnect has fired.
        assertEquals(NADeviceStatus.IN_RANGE, a.getStatus());
        assertEquals(1, triggers());
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        // The second missed discovery takes A out of range and fires the disconnect rule.
        expectTriggers(2);
        assertEquals(NADeviceStatus.OUT_OF_RANGE, a.getStatus());
    }

    @Test
    public void ruleTypesDecideAndDisabledPartsFireNothing() {
        NADevice a = tag(C, "Keys");
        NADevice b = tag(D, "Bag");
        NARule rule = rule(NAEventType.ON_CONNECT, NARuleType.FIRST_LAST, configuredAction("Vibrate", "{\"x\":1}"), a, b);
        // FIRST_LAST fires when the first of its devices connects, so D connecting while C is
        // connected adds no trigger.
        send(BluetoothDevice.ACTION_ACL_CONNECTED, C);
        send(BluetoothDevice.ACTION_ACL_CONNECTED, D);
        assertEquals(1, triggers());

        // ALL fires only when every device of the rule is connected: C alone leaves the count at
        // 1, and D completes the set.
        rule.setType(app, NARuleType.ALL);
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, C);
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, D);
        send(BluetoothDevice.ACTION_ACL_CONNECTED, C);
        assertEquals(1, triggers());
        send(BluetoothDevice.ACTION_ACL_CONNECTED, D);
        assertEquals(2, triggers());

        rule.setType(app, NARuleType.EVERY);
        // A disabled rule fires nothing, and once the rule is enabled again a disabled device
        // fires nothing, so the count stays at 2.
        rule.setEnabled(app, false);
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, C);
        send(BluetoothDevice.ACTION_ACL_CONNECTED, C);
        rule.setEnabled(app, true);
        a.setEnabled(app, false);
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, C);
        send(BluetoothDevice.ACTION_ACL_CONNECTED, C);
        assertEquals(2, triggers());

        NARule unconfigured = rule(NAEventType.ON_CONNECT, NARuleType.EVERY,
                platform.createAction("New", ((NAAction) platform.getAllActions().get(0)).getPlugin(app)), b);
        // After the configured rule is deleted, only the unconfigured rule still refers to b.
        rule.delete(app);
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, D);
        send(BluetoothDevice.ACTION_ACL_CONNECTED, D);
        assertEquals(2, triggers());
        assertEquals(Arrays.asList(unconfigured), platform.getAllRulesByDevice(b));
    }
}
