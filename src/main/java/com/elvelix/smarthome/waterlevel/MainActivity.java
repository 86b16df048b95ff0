/*
 * Shows the stored water-level devices in a grid and sends a tapped device to a remote MQTT screen
 * or to a local WiFi screen, based on its mode column. A long press opens a menu to rename, delete
 * or switch a device between modes. Every change goes through SQLController and then calls the
 * static refreshDataSet, which rebuilds the adapter from a fresh cursor. The view, adapter, cursor
 * and controller are static fields, so onCreate must run before refreshDataSet can be used from
 * here or from SQLController.
 */
package com.elvelix.smarthome.waterlevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {

    /**
     * Kept static because refreshDataSet is static and has no instance context of its own to build
     * the adapter with.
     */
    public static Context baseContext;
    public static SimpleCursorAdapter adapter;
    /**
     * Shared controller that refreshDataSet and the per-row views query; the menu handlers replace
     * it with a freshly opened one before they write.
     */
    static SQLController dbcon;
    private static DBHelper dbhelper;
    static GridView lv;
    public static ImageButton imgBtn;
    /**
     * The cursor behind the current adapter. It stays open while the grid shows it and is closed
     * only when the next refresh replaces it.
     */
    static Cursor cursor;
    WifiManager mainWifi;
    private static String DEVICE_ID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        baseContext = this.getBaseContext();
        imgBtn = (ImageButton) findViewById(R.id.action_adddevice_main);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i1 = new Intent(getApplicationContext(),
                            AddDeviceActivity.class);
                    startActivity(i1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        lv = (GridView) findViewById(R.id.mainlistview);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {

                TextView mid = (TextView) view.findViewById(R.id.member_id);
                // The hidden member_id view holds the row's _id bound by the adapter, so parseInt
                // succeeds and the lookup cursor is already on that row. The row must still exist,
                // because the reads below assume the cursor has a current row.
                Cursor cursor = dbcon.GetDeviceByID(Integer.parseInt(mid.getText().toString()));
                String uid = (cursor.getString(cursor.getColumnIndex("uid")));
                String mac = (cursor.getString(cursor.getColumnIndex("mac")));
                int mode = Integer.parseInt(cursor.getString(cursor.getColumnIndex("mode")));
                // Mode 1 means the device is reached remotely over MQTT. Any other value,
                // including the default 0, means it is reached through its own WiFi access point.
                if (mode == 1) {
                    OpenMQTT(cursor.getString(cursor.getColumnIndex("_id")), uid);
                } else {
                    if (!mainWifi.isWifiEnabled()) {
                        Toast.makeText(getApplicationContext(), "Phone WiFi not enabled !", Toast.LENGTH_LONG).show();

                    } else {
                        // In WiFi mode the phone must be connected to the device's own access point
                        String connectedMac = mainWifi.getConnectionInfo().getBSSID();
                        // A null BSSID is treated as "not connected to any access point", so the
                        // user is sent to the system WiFi settings instead of being compared.
                        if (connectedMac != null) {
                            // This is an exact, case-sensitive string match, so the stored mac
                            // must use the same text format that getBSSID returns.
                            if (!connectedMac.equals(mac)) {
                                Toast.makeText(getApplicationContext(), "Connect phone to same device WiFi which you want to open !", Toast.LENGTH_LONG).show();
                            } else {
                                OpenWiFi(cursor.getString(cursor.getColumnIndex("_id")), uid);
                            }
                        } else {
                            Intent myIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(myIntent);
                            Toast.makeText(getApplicationContext(), "Connect phone to device WiFi", Toast.LENGTH_LONG).show();
                        }
                    }

                }
                // This local cursor shadows the static one, so only the lookup is closed here and
                // the cursor behind the grid stays usable.
                cursor.close();


            }
        });

        lv.setLongClickable(true);
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View v,
                                           int position, long id) {

                final View vw = v;

                // The pressed row view is captured so that each menu action can read that row's
                // member_id and member_name when it runs later.
                PopupMenu popup = new PopupMenu(getApplicationContext(), vw);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.menu_device_press, popup.getMenu());

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.device_rename:
                                Rename(vw);
                                return true;

                            case R.id.forced_offline:
                                ForcedOffline(vw);
                                return true;

                            case R.id.forced_online:
                                ForcedOnline(vw);
                                return true;

                            case R.id.delete_device:
                                DeleteDevice(vw);
                                return true;

                            default:
                                return onMenuItemClick(item);
                        }
                    }
                });

                popup.show();

                return true;
            }
        });


        // The controller is opened only after imgBtn and lv are assigned, and refreshDataSet
        // depends on all three, so these steps have to come last.
        dbcon = new SQLController(this);
        dbcon.open();
        refreshDataSet();
    }

    /**
     * Pre-fills a text dialog with the current name. Save writes the entered text to that row's
     * name column and then refreshes the grid, while Cancel changes nothing.
     */
    private void Rename(final View vw) {
        final TextView mid = (TextView) vw.findViewById(R.id.member_id);
        final TextView name = (TextView) vw.findViewById(R.id.member_name);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Rename");

// Set up the input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        input.setText(name.getText().toString());
// Set up the buttons
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reopening replaces the static dbcon, and through it the database handle that
                // every SQLController instance shares.
                dbcon = new SQLController(getApplicationContext());
                dbcon.open();
                dbcon.RenameDevice(Integer.parseInt(mid.getText().toString()), input.getText().toString());
                refreshDataSet();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

    }

    /**
     * Sets mode to 0, so the row shows "WiFi Mode" and later taps take the BSSID-matching path.
     */
    private void ForcedOffline(View vw) {
        TextView mid = (TextView) vw.findViewById(R.id.member_id);
        dbcon = new SQLController(getApplicationContext());
        dbcon.open();
        dbcon.updateDeviceMode(Integer.parseInt(mid.getText().toString())
                , 0);
        refreshDataSet();
    }

    private void ForcedOnline(View vw) {
        // A device is switched to mode 1 only when Util.IsNetworkConfig() reports true. Otherwise
        // the mode is left alone and the network settings screen is opened.
        if (Util.IsNetworkConfig() == true) {
            TextView mid = (TextView) vw.findViewById(R.id.member_id);
            dbcon = new SQLController(getApplicationContext());
            dbcon.open();
            dbcon.updateDeviceMode(Integer.parseInt(mid.getText().toString())
                    , 1);
            refreshDataSet();
        } else {
            Intent OpenNetworkSettings = new Intent(this, NetworkSettings.class);

            startActivity(OpenNetworkSettings);
            Toast.makeText(getApplicationContext(), "Configure your network settings", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes only after the user confirms with YES. The refresh then hides the row and shows the
     * add button again if no devices remain.
     */
    private void DeleteDevice(View vw) {
        final TextView mid = (TextView) vw.findViewById(R.id.member_id);

        AlertDialog.Builder alert = new AlertDialog.Builder(
                MainActivity.this, R.style.MyAlertDialogStyle);
        alert.setTitle("Alert!!");

        alert.setMessage("Are you sure want to delete the device?");

        alert.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dbcon = new SQLController(getApplicationContext());
                        dbcon.open();
                        dbcon.deleteDevice(Integer.parseInt(mid.getText().toString()));
                        refreshDataSet();
                        dialog.dismiss();
                    }
                });

        alert.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        alert.show();

    }

    private void CreateListOption() {

    }

    private boolean CheckDeviceMode() {
        return false;
    }

    /**
     * Device_Id carries the row's _id as a string and Device_UID carries its uid column.
     * WiFiActivity gets the same two extras from OpenWiFi.
     */
    private void OpenMQTT(String strid, String dvid) {

        Intent OpenMQTTAct = new Intent(this, MQTTActivity.class);
        OpenMQTTAct.putExtra("Device_Id", strid);
        OpenMQTTAct.putExtra("Device_UID", dvid);
        startActivity(OpenMQTTAct);
    }

    private void OpenWiFi(String strid, String dvid) {
        Intent OpenWiFiAct = new Intent(this, WiFiActivity.class);
        OpenWiFiAct.putExtra("Device_Id", strid);
        OpenWiFiAct.putExtra("Device_UID", dvid);
        startActivity(OpenWiFiAct);
    }

    public static LayoutAnimationController getgridlayoutAnim() {

        // LayoutAnimationController's delay is a fraction of the animation's duration. With 500 ms
        // and 0.1, each grid child starts 50 ms after the one before it, so the third child begins
        // at 100 ms.
        Animation anim = new Rotate3dAnimation(90, 0, .5f, .5f, .5f, false);
        anim.setDuration(500);
        LayoutAnimationController controller = new LayoutAnimationController(anim, .1f);
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        return controller;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Closes the previous cursor, reads the devices again and binds a new adapter to the grid.
     * Because it is static, SQLController can call it after its writes.
     */
    public static void refreshDataSet() {
        if (cursor != null) {
            cursor.close();
        }
        cursor = dbcon.readData();

        // With no devices, the large add button is shown in place of the empty grid. With one or
        // more, it is hidden.
        if (cursor.getCount() < 1) {
            imgBtn.setVisibility(View.VISIBLE);
        } else {
            imgBtn.setVisibility(View.GONE);
        }

        // The _id, name and mac columns go in order to member_id, member_name and member_mac,
        // which is how the click handlers get the _id back from a row view.
        adapter = new SimpleCursorAdapter(baseContext, R.layout.device_view, cursor, new String[]{"_id", "name", "mac"}, new int[]{R.id.member_id, R.id.member_name, R.id.member_mac}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (cursor.getCount() > 0) {

                    TextView view1 = (TextView) view.findViewById(R.id.member_mac);
                    TextView status = (TextView) view.findViewById(R.id.device_status);
                    ImageView imgV = (ImageView) view.findViewById(R.id.Image);
                    TextView mid = (TextView) view.findViewById(R.id.member_id);

                    // The mode column is not in readData's projection, so each row visible on
                    // screen runs its own lookup by _id to pick its status text and colour.
                    Cursor cur = dbcon.GetDeviceByID(Integer.parseInt(mid.getText().toString()));

                    if (Integer.parseInt(cur.getString(cur.getColumnIndex("mode"))) == 1) {
                        status.setText("Remote Mode");
                        status.setTextColor(Color.GREEN);
                    } else {
                        status.setText("WiFi Mode");
                        status.setTextColor(Color.DKGRAY);
                    }
                    cur.close();
                    imgV.setImageResource(R.drawable.wl3);

                }

                return view;
            }


        };
        adapter.notifyDataSetChanged();
        // Setting the adapter again, together with a new layout animation, makes the grid redraw
        // with the entrance animation after every refresh.
        lv.setAdapter(adapter);
        lv.setLayoutAnimation(getgridlayoutAnim());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed here but starts no screen. Items not matched below go to
        // the default handling.
        if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.action_adddevice) {
            Intent i1 = new Intent(this, AddDeviceActivity.class);
            startActivity(i1);
            return true;
        } else if (id == R.id.action_Connection) {
            Intent na = new Intent(this, NetworkSettings.class);
            startActivity(na);
            return true;
        } else if (id == R.id.action_About) {
            Intent Aa = new Intent(this, ActivityAbout.class);
            startActivity(Aa);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
