package com.elvelix.smarthome.waterlevel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeScreenListsDevicesAndOpensMenuScreens() throws Exception {
        MainActivity home = AppHost.launchHome();
        assertEquals(View.VISIBLE, MainActivity.imgBtn.getVisibility());
        assertEquals(0, MainActivity.lv.getAdapter().getCount());

        new SQLController(home).open().AddDevice("Roof", 200, "aa:bb:cc:00:00:01", "1", 0);
        new SQLController(home).open().AddDevice("Garden", 150, "aa:bb:cc:00:00:02", "2", 0);
        SQLController.updateMode(1, 1);
        MainActivity.refreshDataSet();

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
        assertEquals("Water Level\nVersion 1.0", ((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }
}
