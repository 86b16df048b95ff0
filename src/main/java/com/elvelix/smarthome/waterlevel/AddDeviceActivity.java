/*
 * Finds nearby water-level device Wi-Fi networks and registers one in the local database. onCreate
 * opens the database, turns Wi-Fi on, registers WifiReceiver and starts a scan through getWifi,
 * which on Android 6+ first needs coarse location permission. Each scan-results broadcast rebuilds
 * oslist from networks whose SSID starts with a "WL" segment and whose BSSID is not stored yet.
 * Tapping a row opens showDialogOfOptions, which requires the phone to be connected to that same
 * BSSID before asking for a name and tank height. It then saves the device through SQLController
 * and closes the screen.
 */
package com.elvelix.smarthome.waterlevel;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddDeviceActivity extends Activity {
    /**
     * Request code passed to requestPermissions in getWifi and matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST = 1;

    SQLController dbcon;
    WifiManager mainWifi;
    WifiReceiver receiverWifi;
    List<ScanResult> wifiList;
    WifiInfo wifiInfo;
    int size = 0;
    private ListAdapter adapter;
    ListView list;
    /**
     * Backing list shared by the adapter and WifiReceiver; each row map holds the SSID under
     * TAG_NAME, an empty TAG_TYPE and the BSSID under TAG_VAL.
     */
    ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
    /**
     * Row keys bind to views in the adapter: TAG_TYPE to R.id.vers, TAG_NAME to R.id.name and
     * TAG_VAL to R.id.api; the item click listener reads the name and api views back.
     */
    private static final String TAG_VAL = "S";
    private static final String TAG_NAME = "N";
    private static final String TAG_TYPE = "SW";
    private EditText SetDeviceName;
    private EditText SetTankHeight;

    /**
     * Static "searching" label that WifiReceiver hides once at least one new device network is
     * listed.
     */
    public static TextView lbSearch;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        lbSearch = (TextView) findViewById(R.id.lblsearch);
        dbcon = new SQLController(this);
        dbcon.open();

        // Binds oslist in list order to device_list rows, so any change to oslist shows the next
        // time the adapter draws.
        adapter = new SimpleAdapter(AddDeviceActivity.this,
                oslist, R.layout.device_list, new String[]{TAG_TYPE, TAG_NAME, TAG_VAL}, new int[]{R.id.vers, R.id.name, R.id.api}) {

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ImageView imageView = (ImageView) view.findViewById(R.id.Image);

                // Every row gets the same device image, whatever network it shows.
                imageView.setImageResource(R.drawable.wl3);
                return view;
            }
        };

        mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // Scanning needs Wi-Fi on, so it is switched on before the first scan.
        if (!mainWifi.isWifiEnabled()) {
            mainWifi.setWifiEnabled(true);
        }
        receiverWifi = new WifiReceiver();

        // Registered before getWifi so the results of the first scan reach WifiReceiver.
        registerReceiver(receiverWifi, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        getWifi();

    }

    /**
     * On API 23 and later the scan starts only when coarse location is already granted; otherwise
     * it asks for it, and onRequestPermissionsResult starts the scan if the user grants it.
     */
    private void getWifi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST);
            } else {
                mainWifi.startScan();
            }
        } else {
            mainWifi.startScan();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            // grantResults can be empty if the request is interrupted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A granted request starts the scan that getWifi held back.
                mainWifi.startScan();
            } else {
                Toast.makeText(this, "permission not granted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void onPause() {
        // Stops scan broadcasts while paused; onResume registers the receiver again.
        unregisterReceiver(receiverWifi);
        super.onPause();
    }

    protected void onResume() {
        mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        registerReceiver(receiverWifi, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        super.onResume();
    }

    public void onWiFiItemClick(final int mPosition,View v) {
    }

    /**
     * Accepts the device only when the phone's current BSSID equals the tapped network's BSSID,
     * e.g. tapping "aa:bb:.." while connected to "cc:dd:.." only shows a toast.
     */
    private void showDialogOfOptions(final String name, final String mac) {
        String connectedMac = mainWifi.getConnectionInfo().getBSSID();

        // A null BSSID is treated as not connected, so the user is sent to the Wi-Fi settings
        // screen.
        if (connectedMac != null) {
            if (!connectedMac.equals(mac)) {
                Toast.makeText(getApplicationContext(), "Connect phone to same device WiFi which you want to add device !", Toast.LENGTH_LONG).show();
            } else {

                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.connect);
                dialog.setTitle("Add Device");
                TextView Title = (TextView) dialog.findViewById(R.id.alert_title);
                Title.setText("Connected WiFi :" + mainWifi.getConnectionInfo().getSSID());

                Button dialogButton = (Button) dialog.findViewById(R.id.okButton);
                SetDeviceName = (EditText) dialog.findViewById(R.id.SetDeviceName);
                SetTankHeight = (EditText) dialog.findViewById(R.id.txtWaterdeep);

                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String nm = SetDeviceName.getText().toString();

                        if (TextUtils.isEmpty(nm)) {
                            Toast.makeText(getApplicationContext(), "Add device name.", Toast.LENGTH_LONG).show();
                        } else {
                            String dp = SetTankHeight.getText().toString();
                            if (TextUtils.isEmpty(dp)) {
                                Toast.makeText(getApplicationContext(), "Add tank height.", Toast.LENGTH_LONG).show();
                            } else {

                                // getSSID wraps the name in quotes, so they are removed before
                                // splitting; e.g. "\"WL-12a3\"" becomes "WL-12a3", splits into
                                // "WL" and "12a3", and the second part keeps only its digits,
                                // "123".
                                String message = mainWifi.getConnectionInfo().getSSID().replace("\"", "");

                                String[] separated = message.split("-");
                                if (separated[0].equals("WL")) {
                                    separated[1] = separated[1].replaceAll("[^0-9]", "");

                                    // Tank height text goes through Integer.parseInt, so it must
                                    // be a plain integer; a return value of -1 is treated as a
                                    // failed insert.
                                    long ret = dbcon.AddDevice(nm, Integer.parseInt(dp), mac, separated[1], 0);
                                    if (ret == -1) {
                                        Toast.makeText(getApplicationContext(), "Device not added !", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Device added successfully !", Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                        // The screen closes only after a successful insert; on
                                        // failure the dialog stays open for another try.
                                        AddDeviceActivity.this.finish();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "Connect phone to valid device WiFi!", Toast.LENGTH_SHORT).show();

                                }
                            }
                        }
                    }
                });
                dialog.show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Connect phone to device WiFi", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    }

    class WifiReceiver extends BroadcastReceiver {
        // Lists the scanned "WL-" device networks that are not stored yet
        public void onReceive(Context c, Intent intent) {
            // Cleared first so each broadcast replaces the list with the latest scan rather than
            // adding to it.
            oslist.clear();
            wifiList = mainWifi.getScanResults();

            for (int i = 0; i < wifiList.size(); i++) {

                String text = wifiList.get(i).SSID;
                // Only SSIDs whose text before the first "-" is exactly "WL" count as devices,
                // e.g. "WL-123" matches but "WLAN-5" does not.
                String[] separated = text.split("-");

                if (separated[0].equals("WL")) {

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(TAG_NAME, wifiList.get(i).SSID);
                    map.put(TAG_TYPE, "");
                    map.put(TAG_VAL, wifiList.get(i).BSSID);

                    // Networks whose BSSID CheckMacExist does not report as 0 are left out, so
                    // stored devices are not offered again.
                    if (SQLController.CheckMacExist(wifiList.get(i).BSSID) == 0) {
                        oslist.add(map);
                    }

                    if (!oslist.isEmpty()) {
                        lbSearch.setVisibility(View.GONE);
                    }
                }
            }

            // The adapter and click listener are set again on every broadcast, so the list shows
            // the rebuilt oslist and replays the layout animation.
            list = (ListView) findViewById(R.id.DeviceList);
            list.setLayoutAnimation(MainActivity.getgridlayoutAnim());
            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    // getting values from selected ListItem
                    final TextView vname = (TextView) view.findViewById(R.id.name);
                    // The api view holds the BSSID that was put under TAG_VAL, which
                    // showDialogOfOptions compares with the connected BSSID.
                    final TextView vmac = (TextView) view.findViewById(R.id.api);
                    showDialogOfOptions(vname.getText().toString(), vmac.getText().toString());

                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_device, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_Refresh) {
            // Refresh only starts a new scan; the list changes later, when WifiReceiver gets the
            // results.
            getWifi();
            return true;
        }
        else if (id == android.R.id.home) {
            // Home finishes the activity and still falls through to the superclass handler.
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
