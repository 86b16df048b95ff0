/*
 * Checks the level arithmetic: the volume helpers in litres, and how a device's distance answer
 * becomes the percent and litre text on the WiFi screen, held within 0 to 100 % and ignoring
 * unusable answers.
 */
package com.elvelix.smarthome.waterlevel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LevelRulesTest {

    @Test
    public void volumesInLitersFromCentimetres() {
        // 100 x 80 x 150 cm is 1,200,000 cm³, that is 1200 litres, since a litre is 1000 cm³.
        assertEquals(1571.0, WaterVolume.GetCircularVolume_Liters(100, 200, "CM"), 0);
        assertEquals(1200.0, WaterVolume.GetRectangleVolume_Liters(100, 80, 150, "CM"), 0);
        // A 33 cm cube is 35,937 cm³, or 35.937 litres, expected here as 35.9.
        assertEquals(35.9, WaterVolume.GetRectangleVolume_Liters(33, 33, 33, "CM"), 0);
        // An unsupported unit string gives 0 rather than an error.
        assertEquals(0.0, WaterVolume.GetCircularVolume_Liters(100, 200, "IN"), 0);
    }

    @Test
    public void deviceAnswersGivePercentInBoundsAndLitersByTankType() throws Exception {
        MainActivity home = AppHost.launchHome();
        SQLController db = new SQLController(home).open();
        db.AddDevice("Roof", 200, "aa:bb:cc:00:00:01", "123", 0);
        Intent open = new Intent(home, WiFiActivity.class).putExtra("Device_Id", "1").putExtra("Device_UID", "123");
        ActivityController<WiFiActivity> screen = Robolectric.buildActivity(WiFiActivity.class, open).setup();
        try {
            // The task is never executed; its result handler is fed canned answers directly, so no
            // request goes out.
            TaskEsp task = new TaskEsp(screen.get(), "127.0.0.1:80", 1);

            task.onPostExecute("50");
            assertEquals("80 %", WiFiActivity.WaterLevel.getText().toString());
            // No tank shape is saved yet, so the litre text stays empty.
            assertEquals("", WiFiActivity.WaterLVolume.getText().toString());

            // Closer than 10 cm: full; farther than the tank is deep: empty.
            task.onPostExecute("5");
            assertEquals("100 %", WiFiActivity.WaterLevel.getText().toString());
            task.onPostExecute("250");
            assertEquals("0 %", WiFiActivity.WaterLevel.getText().toString());

            // Once a rectangular shape is stored for device 1, the same reading of 50 also fills
            // in the litre text.
            db.SaveRectangular_Config("1", 200, 100, 80, "Rectangular Tank");
            task.onPostExecute("50");
            assertEquals("1280 Liters", WiFiActivity.WaterLVolume.getText().toString());

            // A null answer and an error text both leave the last percent shown.
            task.onPostExecute(null);
            task.onPostExecute("Connection to http://127.0.0.1:80 refused");
            assertEquals("80 %", WiFiActivity.WaterLevel.getText().toString());
        } finally {
            // Destroyed in finally so a failed assertion still tears the screen down.
            screen.destroy();
        }
    }
}
