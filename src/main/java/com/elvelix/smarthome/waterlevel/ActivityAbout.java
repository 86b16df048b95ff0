/*
 * Builds the About screen in code instead of from a layout: a single TextView holding the app name
 * from resources, then a line with this package's version name.
 */
package com.elvelix.smarthome.waterlevel;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * About screen: the app's name and version.
 */
public class ActivityAbout extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays empty if the package lookup fails, so the screen then reads "Version " with
        // nothing after it.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView about = new TextView(this);
        about.setText(getString(R.string.app_name) + "\nVersion " + version);
        setContentView(about);
    }
}
