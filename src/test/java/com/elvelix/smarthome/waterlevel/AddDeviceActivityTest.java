/*
 * Exercises the add-device screen. A WiFi scan becomes a list of devices not yet stored, and
 * picking one requires the phone to be joined to that access point. The name and height dialog
 * checks each field before it stores the device and finishes. The test also checks that refresh
 * rescans, that the scan receiver is registered only while the screen is resumed, and that a
 * refused location permission shows a toast.
 */
package com.elvelix.smarthome.waterlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {

    @Test
    public void scanListsNewDevicesAndStoresThePickedOne() throws Exception {
        // Granted up front so the screen can scan at once instead of requesting the permission
        // first.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        scan(ap("WL-12A3", "aa:bb:cc:00:00:0a"), ap("WL-0042", "aa:bb:cc:00:00:01"), ap("HomeNet", "aa:bb:cc:00:00:99"));
        AppHost.join("\"HomeNet\"", "aa:bb:cc:00:00:99");
        MainActivity home = AppHost.launchHome();
        // This stored device already holds WL-0042's BSSID, so that scan result must be left out.
        new SQLController(home).open().AddDevice("Roof", 200, "aa:bb:cc:00:00:01", "42", 0);

        MainActivity.imgBtn.performClick();
        ActivityController<AddDeviceActivity> screen = AppHost.follow(home, AddDeviceActivity.class);
        AddDeviceActivity add = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) add.findViewById(R.id.DeviceList);
        // Only WL-12A3 remains: WL-0042's BSSID is stored as Roof, and HomeNet is not listed.
        assertEquals(1, list.getAdapter().getCount());

        // The phone is still on HomeNet, so picking WL-12A3 is refused with a toast and no dialog.
        pick(list);
        assertEquals("Connect phone to same device WiFi which you want to add device !", ShadowToast.getTextOfLatestToast());

        // Once the phone is joined to the picked access point, the same tap opens the naming
        // dialog.
        AppHost.join("\"WL-12A3\"", "aa:bb:cc:00:00:0a");
        pick(list);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty fields are caught one at a time, first the name and then the height, and nothing
        // is stored until both are set.
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals("Add device name.", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.SetDeviceName)).setText("Well");
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals("Add tank height.", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.txtWaterdeep)).setText("180");
        dialog.findViewById(R.id.okButton).performClick();

        assertTrue(add.isFinishing());
        // The new device gets id 2, after Roof.
        Cursor stored = SQLController.GetDeviceByID(2);
        assertEquals("Well", stored.getString(stored.getColumnIndex("name")));
        assertEquals(180, stored.getInt(stored.getColumnIndex("waterdeep")));
        assertEquals("aa:bb:cc:00:00:0a", stored.getString(stored.getColumnIndex("mac")));
        assertEquals("123", stored.getString(stored.getColumnIndex("uid")));
        // The home grid is refreshed as well and now shows both devices.
        assertEquals(2, MainActivity.lv.getAdapter().getCount());

        // WL-12A3 is now stored, so after refresh this new scan leaves only WL-7.
        scan(ap("WL-7", "aa:bb:cc:00:00:07"), ap("WL-12A3", "aa:bb:cc:00:00:0a"));
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_Refresh));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("WL-7", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());

        Intent results = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The scan receiver is unregistered on pause and registered again on resume.
        screen.pause();
        assertFalse(shadowOf(AppHost.app()).hasReceiverForIntent(results));
        screen.resume();
        assertTrue(shadowOf(AppHost.app()).hasReceiverForIntent(results));
    }

    @Test
    public void refusedLocationPermissionShowsToast() throws Exception {
        MainActivity home = AppHost.launchHome();
        // Opened without the location permission granted, the screen asks for it.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_adddevice));
        AddDeviceActivity add = AppHost.follow(home, AddDeviceActivity.class).get();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);

        // -1 is PackageManager.PERMISSION_DENIED.
        add.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{-1});
        assertEquals("permission not granted", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A bare scan result carrying only an SSID and a BSSID.
     */
    private static ScanResult ap(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        return result;
    }

    /**
     * Replaces the results the shadow WifiManager returns for the next scan.
     */
    private static void scan(ScanResult... found) {
        WifiManager wifi = (WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(found));
    }

    /**
     * Clicks the first row of the list.
     */
    private static void pick(ListView list) {
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }
}
