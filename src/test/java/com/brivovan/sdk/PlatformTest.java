package com.brivovan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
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
        assertTrue(NAPlatform.isInitialized(app));
        NAPlatform platform = NAPlatform.get(app);
        List names = new ArrayList();
        for (Object p : platform.getAllPlugins()) {
            names.add(((NAActionPlugin) p).getName());
        }
        System.out.println("Plugins found by the platform: " + names);
        assertEquals("[Launch app, Play music, Send SMS, Share, Vibrate, Web launcher]", names.toString());

        NARule rule = platform.createRule("Home");
        rule.setEventType(app, NAEventType.ON_DISCONNECT);
        NAPlatform.destroy(app);
        assertFalse(NAPlatform.isInitialized(app));
        NAPlatform.initialize(app, "", new ArrayList<NADeviceType>());
        NARule again = NAPlatform.get(app).getRule(rule.getId());
        assertEquals("Home", again.getName());
        assertEquals(NAEventType.ON_DISCONNECT, again.getEventType());
    }
}
