/*
 * Drives the network and tank settings screens under Robolectric and checks which saves they
 * refuse, which toast they show and what reaches the database. The network screen is opened from
 * the home screen's menu and checked field by field. The tank screen is opened for device 1 by an
 * Intent carrying the Device_Id extra, and the fields it shows follow the tank type picked in its
 * spinner. Each reopened screen is expected to show what the previous save stored, so the steps
 * inside a test depend on their order.
 */
package com.elvelix.smarthome.waterlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * FIELDS and REFUSALS are parallel arrays: REFUSALS[i] is the toast expected when FIELDS[i] is
     * the first empty field, so both must keep the order in which the screen checks its fields.
     */
    private static final int[] FIELDS = {R.id.txtRouterUser, R.id.txtRouterPass, R.id.txtMqServer,
            R.id.txtMqUser, R.id.txtMqPass, R.id.txtMqPort};
    private static final String[] REFUSALS = {"Add Router User !", "Add Router Password !", "Add MQTT Server !",
            "Add MQTT User !", "Add MQTT Password !", "Add MQTT Port !"};

    @Test
    public void networkSettingsCheckEachFieldInOrderAndSave() throws Exception {
        MainActivity home = AppHost.launchHome();
        NetworkSettings first = openNetworkSettings(home);
        String[] typed = {"home", "secret", "127.0.0.1", "user", "pass", "1883"};
        // Each pass clicks save while field i and every later field are still empty, so the
        // refusal must name field i; the pass then fills it, and after six passes the next click
        // is the first with everything filled.
        for (int i = 0; i < FIELDS.length; i++) {
            first.findViewById(R.id.SaveNetConfig).performClick();
            assertEquals(REFUSALS[i], ShadowToast.getTextOfLatestToast());
            assertFalse(first.isFinishing());
            ((EditText) first.findViewById(FIELDS[i])).setText(typed[i]);
        }
        first.findViewById(R.id.SaveNetConfig).performClick();
        assertEquals("Saved !", ShadowToast.getTextOfLatestToast());
        assertTrue(first.isFinishing());
        // A successful save is expected to make the app report that a network config exists.
        assertTrue(Util.IsNetworkConfig());

        NetworkSettings second = openNetworkSettings(home);
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(typed[i], ((EditText) second.findViewById(FIELDS[i])).getText().toString());
        }
        ((EditText) second.findViewById(R.id.txtMqServer)).setText("localhost");
        second.findViewById(R.id.SaveNetConfig).performClick();
        assertEquals("Saved !", ShadowToast.getTextOfLatestToast());
        Cursor row = SQLController.GetNetworkInfo();
        // A second save must overwrite the stored network info rather than add to it, so the table
        // still holds exactly one row, now carrying the changed server.
        assertEquals(1, row.getCount());
        assertEquals("localhost", row.getString(row.getColumnIndex("mqserver")));

        NetworkSettings third = openNetworkSettings(home);
        ((EditText) third.findViewById(R.id.txtMqPort)).setText("18x3");
        third.findViewById(R.id.SaveNetConfig).performClick();
        assertEquals("Not Saved !", ShadowToast.getTextOfLatestToast());
        assertFalse(third.isFinishing());
    }

    @Test
    public void tankSettingsShowTheTypesFieldsAndSave() throws Exception {
        MainActivity home = AppHost.launchHome();
        // The helpers below open and read device 1, which this test expects to be the device added
        // here.
        new SQLController(home).open().AddDevice("Roof", 200, "aa:bb:cc:00:00:01", "11", 0);
        device_config config = openTankSettings();
        Spinner spinner = (Spinner) config.findViewById(R.id.spinner);
        // With no tank saved yet, the spinner starts on the circular type and the height is
        // prefilled from the device's 200; only diameter is shown, since length is hidden.
        assertEquals("Circular Tank", spinner.getSelectedItem().toString());
        assertEquals("200", text(config, R.id.txtHeight));
        assertEquals(View.VISIBLE, config.findViewById(R.id.txtDiameter).getVisibility());
        assertEquals(View.GONE, config.findViewById(R.id.txtLength).getVisibility());

        ((EditText) config.findViewById(R.id.txtDiameter)).setText("120");
        config.findViewById(R.id.SaveConfig).performClick();
        assertEquals("Saved !", ShadowToast.getTextOfLatestToast());
        assertTrue(config.isFinishing());
        assertEquals("Circular Tank", column("tanktype"));
        assertEquals("120", column("tankdiameter"));

        config = openTankSettings();
        spinner = (Spinner) config.findViewById(R.id.spinner);
        assertEquals("120", text(config, R.id.txtDiameter));
        spinner.setSelection(1);
        // The spinner's selection is delivered through work posted to the main looper, so the
        // looper is idled before the field visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, config.findViewById(R.id.txtDiameter).getVisibility());
        assertEquals(View.VISIBLE, config.findViewById(R.id.txtWidth).getVisibility());
        ((EditText) config.findViewById(R.id.txtHeight)).setText("150");
        ((EditText) config.findViewById(R.id.txtLength)).setText("100");
        ((EditText) config.findViewById(R.id.txtWidth)).setText("");
        config.findViewById(R.id.SaveConfig).performClick();
        // An empty width must block the save and keep the screen open with its entries intact,
        // which is why only the width is filled before retrying.
        assertEquals("Not Saved !", ShadowToast.getTextOfLatestToast());
        assertFalse(config.isFinishing());
        ((EditText) config.findViewById(R.id.txtWidth)).setText("80");
        config.findViewById(R.id.SaveConfig).performClick();
        assertEquals("Rectangular Tank", column("tanktype"));
        // The height field is stored in the waterdeep column.
        assertEquals("150", column("waterdeep"));
        assertEquals("100", column("tanklength"));
        assertEquals("80", column("tankwidth"));

        config = openTankSettings();
        // On reopening, the spinner must come back to the stored tank type rather than the
        // circular default.
        assertEquals("Rectangular Tank", ((Spinner) config.findViewById(R.id.spinner)).getSelectedItem().toString());
    }

    private static NetworkSettings openNetworkSettings(MainActivity home) {
        // The action_Connection menu item is expected to start NetworkSettings, and follow returns
        // the started screen.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_Connection));
        return AppHost.follow(home, NetworkSettings.class).get();
    }

    /** The tank settings of device 1, as the device screens' settings item opens them. */
    private static device_config openTankSettings() {
        // The device id travels as the String "1", while GetDeviceByID in column() takes the int
        // 1.
        Intent open = new Intent(AppHost.app(), device_config.class).putExtra("Device_Id", "1");
        return Robolectric.buildActivity(device_config.class, open).setup().get();
    }

    private static String text(device_config config, int id) {
        return ((EditText) config.findViewById(id)).getText().toString();
    }

    /**
     * Reads the named column from device 1's current row, so each call sees the latest save.
     */
    private static String column(String name) {
        Cursor row = SQLController.GetDeviceByID(1);
        return row.getString(row.getColumnIndex(name));
    }
}
