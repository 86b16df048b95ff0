package com.elvelix.smarthome.waterlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.function.BooleanSupplier;

/** Test helpers: the phone's host state, and the app started as the launcher starts it. */
final class AppHost {

    static Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Starts the activity the launcher intent resolves to, as the launcher does. */
    @SuppressWarnings("unchecked")
    static MainActivity launchHome() throws ClassNotFoundException {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return (MainActivity) Robolectric.buildActivity(cls, launch).setup().get();
    }

    /** Builds the screen the given activity asked to start last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (!next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + next.getComponent());
        }
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** The phone's WiFi: on, and joined to the access point given (null BSSID: joined to none). */
    static void join(String ssid, String bssid) {
        WifiManager wifi = (WifiManager) app().getSystemService(Application.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    static View cell(int position) {
        GridView grid = MainActivity.lv;
        return grid.getAdapter().getView(position, null, grid);
    }

    /** Presses a button of the latest alert dialog and runs just its listener. */
    static void answer(String button) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button.equals("YES") || button.equals("Save") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** Presses a motor button and says YES: it stays disabled until the device's answer. */
    static void switchMotor(Button button, String answered) throws InterruptedException {
        button.performClick();
        answer("YES");
        assertFalse(button.isEnabled());
        waitFor(button::isEnabled);
        assertEquals(answered, ShadowToast.getTextOfLatestToast());
    }

    /** Picks the screen's device settings item: it opens the tank settings of device 1. */
    static void opensTankSettings(Activity screen) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_device_setting));
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(device_config.class.getName(), settings.getComponent().getClassName());
        assertEquals("1", settings.getStringExtra("Device_Id"));
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    private AppHost() {
    }
}
