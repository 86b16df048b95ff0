/*
 * End-to-end test of remote mode against a live broker and a simulated sensor device. The device
 * is switched online from its WiFi screen, then reopened from the home grid, which now leads to
 * the MQTT screen fed by the service. The test checks that pushed readings turn into percent,
 * progress and litres, and that the motor buttons reach the device. It ends by checking that going
 * offline returns the cell to WiFi Mode.
 */
package com.elvelix.smarthome.waterlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import device.SensorDevice;

/** Needs the MQTT broker on localhost:1883 (.ci/run starts mosquitto). */
@RunWith(RobolectricTestRunner.class)
public class MQTTActivityTest {

    /**
     * Its uid 321 matches the device stored in the test.
     */
    private final SensorDevice device = new SensorDevice("321", 50);
    private ServiceController<MQTTservice> service;
    private ActivityController<MQTTActivity> screen;

    /**
     * Tears down in reverse order of startup: screen, then service, then device.
     */
    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        device.stop();
    }

    @Test
    public void deviceTakenOnlineShowsPushesSwitchesMotorAndGoesOffline() throws Exception {
        MainActivity home = AppHost.launchHome();
        SQLController db = new SQLController(home).open();
        db.AddDevice("Roof", 200, "aa:bb:cc:00:00:01", "321", 0);
        db.SaveCircular_Config("1", 200, 100, "Circular Tank");
        db.SetNetworkInfo("home", "secret", "127.0.0.1", "user", "pass", 1883);
        AppHost.join("\"WL-321\"", "aa:bb:cc:00:00:01");
        device.start();

        // First tap: the device is in WiFi mode and the phone is joined to its access point, so
        // the WiFi screen opens.
        MainActivity.lv.performItemClick(AppHost.cell(0), 0, 0);
        ActivityController<WiFiActivity> wifi = AppHost.follow(home, WiFiActivity.class);
        wifi.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_online));
        AppHost.answer("YES");
        // waitFor keeps running the main looper until going online has finished the WiFi screen.
        AppHost.waitFor(wifi.get()::isFinishing);
        wifi.pause().stop().destroy();

        // On a phone, startService creates the service and bindService reaches it.
        service = Robolectric.buildService(MQTTservice.class).create();
        // Registers the created service's binder so the activity's bindService reaches this
        // instance.
        shadowOf(AppHost.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AppHost.app(), MQTTservice.class), service.get().onBind(null));
        // Second tap: the device is now in remote mode, so the MQTT screen opens instead.
        MainActivity.lv.performItemClick(AppHost.cell(0), 0, 0);
        screen = AppHost.follow(home, MQTTActivity.class);
        MQTTActivity remote = screen.get();
        // The screen starts the service as well as binding to it.
        assertEquals(MQTTservice.class.getName(), shadowOf(remote).getNextStartedService().getComponent().getClassName());
        TextView level = (TextView) remote.findViewById(R.id.MqttWL_text);
        TextView liters = (TextView) remote.findViewById(R.id.MqttWL_Liters);
        ProgressBar bar = (ProgressBar) remote.findViewById(R.id.progressBar);

        // Readings arrive asynchronously through the broker, so each check waits for the text
        // rather than asserting at once.
        AppHost.waitFor(() -> level.getText().toString().equals("80 %"));
        assertEquals(150, bar.getProgress());
        // 1256 and 785 match 80 % and 50 % of the 1570.8 litres a circular tank of 100 by 200 cm
        // holds, with the fraction dropped.
        assertEquals("1256 Liters", liters.getText().toString());
        device.setDistance(110);
        AppHost.waitFor(() -> level.getText().toString().equals("50 %"));
        assertEquals(90, bar.getProgress());
        assertEquals("785 Liters", liters.getText().toString());
        device.setDistance(250);
        AppHost.waitFor(() -> level.getText().toString().equals("0 %"));
        assertEquals("0 Liters", liters.getText().toString());

        // Counting toasts lets the check below prove the device's answer gave exactly one toast.
        int toasts = ShadowToast.shownToastCount();
        AppHost.switchMotor(MQTTActivity.b1, "Motor On");
        assertEquals("one push, one toast", toasts + 1, ShadowToast.shownToastCount());
        assertTrue(device.isMotorOn());
        AppHost.switchMotor(MQTTActivity.b2, "Motor Off");
        assertFalse(device.isMotorOn());

        // The device settings item opens the tank settings of device 1 from this screen too.
        AppHost.opensTankSettings(remote);

        // Going offline finishes the screen; refreshDataSet then rereads the grid so the cell
        // shows WiFi Mode.
        remote.onOptionsItemSelected(new RoboMenuItem(R.id.action_offline));
        AppHost.answer("YES");
        AppHost.waitFor(remote::isFinishing);
        MainActivity.refreshDataSet();
        assertEquals("WiFi Mode", ((TextView) AppHost.cell(0).findViewById(R.id.device_status)).getText().toString());
    }
}
