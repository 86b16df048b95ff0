/*
 * Covers the home screen: the device grid and its empty-state button, and the menu items that open
 * other screens. It also covers how a tap routes a device by its mode and the phone's WiFi state,
 * and the long-press menu for renaming, switching mode and deleting. Devices are inserted straight
 * through SQLController and shown with MainActivity.refreshDataSet. The grid, the button and the
 * popups are reached through static fields and Robolectric shadows.
 */
package com.elvelix.smarthome.waterlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeScreenListsDevicesAndOpensMenuScreens() throws Exception {
        MainActivity home = AppHost.launchHome();
        assertEquals(View.VISIBLE, MainActivity.imgBtn.getVisibility());
        // With no devices, the add button shows and the grid is empty.
        assertEquals(0, MainActivity.lv.getAdapter().getCount());

        new SQLController(home).open().AddDevice("Roof", 200, "aa:bb:cc:00:00:01", "1", 0);
        new SQLController(home).open().AddDevice("Garden", 150, "aa:bb:cc:00:00:02", "2", 0);
        // Puts device 1 in remote mode; refreshDataSet rereads the table so the grid shows both
        // inserts and the mode change.
        SQLController.updateMode(1, 1);
        MainActivity.refreshDataSet();

        // Once any device exists, the add button is hidden.
        assertEquals(View.GONE, MainActivity.imgBtn.getVisibility());
        assertEquals(2, MainActivity.lv.getAdapter().getCount());
        View first = AppHost.cell(0);
        assertEquals("Roof", ((TextView) first.findViewById(R.id.member_name)).getText().toString());
        assertEquals("aa:bb:cc:00:00:01", ((TextView) first.findViewById(R.id.member_mac)).getText().toString());
        assertEquals("Remote Mode", ((TextView) first.findViewById(R.id.device_status)).getText().toString());
        assertEquals("WiFi Mode", ((TextView) AppHost.cell(1).findViewById(R.id.device_status)).getText().toString());

        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_adddevice));
        AppHost.follow(home, AddDeviceActivity.class);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_Connection));
        AppHost.follow(home, NetworkSettings.class);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_About));
        ActivityAbout about = AppHost.follow(home, ActivityAbout.class).get();
        // The About screen puts its only TextView straight under the content frame, so child 0
        // holds the text.
        assertEquals("Water Level\nVersion 1.0", ((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }

    @Test
    public void tapOpensDeviceByModeAndPhoneWiFi() throws Exception {
        MainActivity home = AppHost.launchHome();
        new SQLController(home).open().AddDevice("Roof", 200, "aa:bb:cc:00:00:01", "11", 0);
        new SQLController(home).open().AddDevice("Garden", 150, "aa:bb:cc:00:00:02", "22", 0);
        SQLController.updateMode(1, 1);
        MainActivity.refreshDataSet();

        // Device 1 is in remote mode, so a tap opens the MQTT screen with its id and uid as
        // extras.
        tap(0);
        Intent remote = shadowOf(home).getNextStartedActivity();
        assertEquals(MQTTActivity.class.getName(), remote.getComponent().getClassName());
        assertEquals("1", remote.getStringExtra("Device_Id"));
        assertEquals("11", remote.getStringExtra("Device_UID"));

        ((WifiManager) home.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // A WiFi-mode device needs the phone's WiFi; with it off, the tap only shows a toast and
        // starts nothing.
        tap(1);
        assertEquals("Phone WiFi not enabled !", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // With WiFi on but joined to no access point, the tap sends the user to the system WiFi
        // settings.
        AppHost.join("<unknown ssid>", null);
        tap(1);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        assertEquals("Connect phone to device WiFi", ShadowToast.getTextOfLatestToast());

        // Being joined to device 1's access point does not open device 2.
        AppHost.join("\"WL-1\"", "aa:bb:cc:00:00:01");
        tap(1);
        assertEquals("Connect phone to same device WiFi which you want to open !", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // Only when the phone's BSSID matches device 2's stored mac does the WiFi screen open.
        AppHost.join("\"WL-2\"", "aa:bb:cc:00:00:02");
        tap(1);
        Intent wifi = shadowOf(home).getNextStartedActivity();
        assertEquals(WiFiActivity.class.getName(), wifi.getComponent().getClassName());
        assertEquals("2", wifi.getStringExtra("Device_Id"));
        assertEquals("22", wifi.getStringExtra("Device_UID"));
    }

    @Test
    public void longPressRenamesSwitchesModeAndDeletes() throws Exception {
        MainActivity home = AppHost.launchHome();
        new SQLController(home).open().AddDevice("Roof", 200, "aa:bb:cc:00:00:01", "11", 0);
        new SQLController(home).open().AddDevice("Garden", 150, "aa:bb:cc:00:00:02", "22", 0);
        MainActivity.refreshDataSet();

        // The rename dialog's view is the EditText; Save stores the new name and the grid shows
        // it.
        press(0, R.id.device_rename);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Tank");
        AppHost.answer("Save");
        assertEquals("Tank", ((TextView) AppHost.cell(0).findViewById(R.id.member_name)).getText().toString());

        // With no network settings stored, forcing online sends the user to NetworkSettings and
        // leaves the mode unchanged.
        press(0, R.id.forced_online);
        assertEquals(NetworkSettings.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Configure your network settings", ShadowToast.getTextOfLatestToast());
        assertEquals("WiFi Mode", status(0));

        // With broker settings stored, forcing online switches the cell to Remote Mode, and
        // forcing offline switches it back.
        new SQLController(home).open().SetNetworkInfo("home", "secret", "127.0.0.1", "user", "pass", 1883);
        press(0, R.id.forced_online);
        assertEquals("Remote Mode", status(0));
        press(0, R.id.forced_offline);
        assertEquals("WiFi Mode", status(0));

        // NO keeps both devices; YES deletes Garden and leaves the renamed first device.
        press(1, R.id.delete_device);
        AppHost.answer("NO");
        assertEquals(2, MainActivity.lv.getAdapter().getCount());
        press(1, R.id.delete_device);
        AppHost.answer("YES");
        assertEquals(1, MainActivity.lv.getAdapter().getCount());
        assertEquals("Tank", ((TextView) AppHost.cell(0).findViewById(R.id.member_name)).getText().toString());
    }

    /**
     * Uses the position as the row id too.
     */
    private static void tap(int position) {
        MainActivity.lv.performItemClick(AppHost.cell(position), position, position);
    }

    /**
     * Calls the long-click listener directly, then fires the chosen item through the listener of
     * the popup it opened.
     */
    private static void press(int position, int item) {
        MainActivity.lv.getOnItemLongClickListener().onItemLongClick(MainActivity.lv, AppHost.cell(position), position, position);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * Reads the mode label from a freshly built cell.
     */
    private static String status(int position) {
        return ((TextView) AppHost.cell(position).findViewById(R.id.device_status)).getText().toString();
    }
}
