package com.elvelix.smarthome.waterlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import device.SensorDevice;

@RunWith(RobolectricTestRunner.class)
public class WiFiActivityTest {

    /**
     * The uid 123 must match the uid stored with AddDevice and the joined access point name, and
     * 50 cm is the first reading the device answers.
     */
    private final SensorDevice device = new SensorDevice("123", 50);
    private ActivityController<WiFiActivity> screen;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
        }
        device.stop();
    }

    /** A stored mode-0 device with a circular tank, the phone joined to its access point, a tap. */
    private MainActivity openWiFiScreen() throws Exception {
        MainActivity home = AppHost.launchHome();
        SQLController db = new SQLController(home).open();
        db.AddDevice("Roof", 200, "aa:bb:cc:00:00:01", "123", 0);
        db.SaveCircular_Config("1", 200, 100, "Circular Tank");
        AppHost.join("\"WL-123\"", "aa:bb:cc:00:00:01");
        device.start();
        MainActivity.lv.performItemClick(AppHost.cell(0), 0, 0);
        screen = AppHost.follow(home, WiFiActivity.class);
        return home;
    }

    @Test
    public void pollsLevelSwitchesMotorAndGoesOnline() throws Exception {
        MainActivity home = openWiFiScreen();
        WiFiActivity wifi = screen.get();

        // 50 cm from the sensor in a 200 cm tank: (200 - 40) / 200; 1571 liters full.
        AppHost.waitFor(() -> WiFiActivity.WaterLevel.getText().toString().equals("80 %"));
        // The bar is expected to show 200 minus the distance: 200 − 50 = 150 here, and 200 − 110 =
        // 90 below.
        assertEquals(150, WiFiActivity.vProgressBar.getProgress());
        // 80 % of 1571 is 1256.8, shown as 1256; half of 1571 is 785.5, shown as 785.
        assertEquals("1256 Liters", WiFiActivity.WaterLVolume.getText().toString());

        // With no broker joined yet, the device skips the publish, so the screen sees the new
        // distance only on its next getvalue poll.
        device.setDistance(110);
        AppHost.waitFor(() -> WiFiActivity.WaterLevel.getText().toString().equals("50 %"));
        assertEquals(90, WiFiActivity.vProgressBar.getProgress());
        assertEquals("785 Liters", WiFiActivity.WaterLVolume.getText().toString());

        AppHost.switchMotor(WiFiActivity.b1, "Motor On");
        assertTrue(device.isMotorOn());
        AppHost.switchMotor(WiFiActivity.b2, "Motor Off");
        assertFalse(device.isMotorOn());

        AppHost.opensTankSettings(wifi);

        wifi.onOptionsItemSelected(new RoboMenuItem(R.id.action_online));
        // With no network info stored yet, going online must send the user to NetworkSettings
        // instead of configuring the device.
        assertEquals(NetworkSettings.class.getName(), shadowOf(wifi).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Configure your network settings", ShadowToast.getTextOfLatestToast());

        // The password holds a space and an ampersand. The device splits the config query on & and
        // URL-decodes each value, so the pass check below only passes if the app encodes it.
        new SQLController(wifi).open().SetNetworkInfo("home", "my pw&1", "127.0.0.1", "user", "pass", 1883);
        wifi.onOptionsItemSelected(new RoboMenuItem(R.id.action_online));
        AppHost.answer("YES");
        AppHost.waitFor(wifi::isFinishing);
        assertEquals("127.0.0.1", device.getSettings().get("mqServer"));
        assertEquals("1883", device.getSettings().get("mqPort"));
        assertEquals("home", device.getSettings().get("ssid"));
        assertEquals("my pw&1", device.getSettings().get("pass"));
        // The list is reloaded so the first row reflects the device's new mode.
        MainActivity.refreshDataSet();
        assertEquals("Remote Mode", ((android.widget.TextView) AppHost.cell(0).findViewById(R.id.device_status)).getText().toString());
    }
}
