/*
 * Edits the single stored set of router credentials and MQTT server settings. Init fills the form
 * from the first row that SQLController.GetNetworkInfo returns. On save, each field is checked for
 * emptiness in form order and only the first empty one is reported. The port is then parsed as an
 * integer, and the values are handed to SetNetworkInfo, with the screen closing only when that
 * returns 1.
 */
package com.elvelix.smarthome.waterlevel;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class NetworkSettings extends Activity {

    private Button BtnSaveNet;
    private EditText RouterUser, RouterPass;
    private EditText MqServ, MqUser, MqPass, MqPort;
    SQLController dbcon;
    private static String DEVICE_ID = "";
    private static Button SaveBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_settings);

        // getStringExtra gives null when the starting intent carries no Device_Id, as happens with
        // the launches from MainActivity.
        DEVICE_ID = getIntent().getStringExtra("Device_Id");
        dbcon = new SQLController(this);
        dbcon.open();
        BtnSaveNet = (Button) findViewById(R.id.SaveNetConfig);
        BtnSaveNet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveNetworkSettings();
            }
        });

        // Init queries through dbcon, so it must run after the controller has been opened above.
        Init();
    }

    private void Init() {
        RouterUser = (EditText) findViewById(R.id.txtRouterUser);
        RouterPass = (EditText) findViewById(R.id.txtRouterPass);

        MqServ = (EditText) findViewById(R.id.txtMqServer);
        MqUser = (EditText) findViewById(R.id.txtMqUser);
        MqPass = (EditText) findViewById(R.id.txtMqPass);
        MqPort = (EditText) findViewById(R.id.txtMqPort);

        Cursor c = dbcon.GetNetworkInfo();
        // An empty network table leaves every field blank. Otherwise the first row, which the
        // query has already positioned on, fills the form.
        if (c.getCount() > 0) {

            String RUser = (c.getString(c.getColumnIndex("usename")));
            String Rpass = (c.getString(c.getColumnIndex("password")));

            String MqS = (c.getString(c.getColumnIndex("mqserver")));
            String MqU = (c.getString(c.getColumnIndex("mquser")));
            String MqPa = (c.getString(c.getColumnIndex("mqpassword")));
            String MqPo = (c.getString(c.getColumnIndex("mqport")));

            RouterUser.setText(RUser);
            RouterPass.setText(Rpass);

            MqServ.setText(MqS);
            MqUser.setText(MqU);
            MqPass.setText(MqPa);
            MqPort.setText(MqPo);
        }
        c.close();

    }

    private void SaveNetworkSettings() {
        try {
            String Ru = RouterUser.getText().toString();
            // The checks run in a fixed order: router user, router password, MQTT server, user,
            // password, then port. With both router fields empty, only "Add Router User !" is
            // shown.
            if (TextUtils.isEmpty(Ru)) {
                Toast.makeText(getApplicationContext(), "Add Router User !", Toast.LENGTH_LONG).show();
            } else {
                String Rp = RouterPass.getText().toString();
                if (TextUtils.isEmpty(Rp)) {
                    Toast.makeText(getApplicationContext(), "Add Router Password !", Toast.LENGTH_LONG).show();
                } else {
                    String Ms = MqServ.getText().toString();
                    if (TextUtils.isEmpty(Ms)) {
                        Toast.makeText(getApplicationContext(), "Add MQTT Server !", Toast.LENGTH_LONG).show();
                    } else {
                        String Mu = MqUser.getText().toString();
                        if (TextUtils.isEmpty(Mu)) {
                            Toast.makeText(getApplicationContext(), "Add MQTT User !", Toast.LENGTH_LONG).show();
                        } else {
                            String Mp = MqPass.getText().toString();
                            if (TextUtils.isEmpty(Mp)) {
                                Toast.makeText(getApplicationContext(), "Add MQTT Password !", Toast.LENGTH_LONG).show();
                            } else {
                                String Mpr = MqPort.getText().toString();
                                if (TextUtils.isEmpty(Mpr)) {
                                    Toast.makeText(getApplicationContext(), "Add MQTT Port !", Toast.LENGTH_LONG).show();
                                } else {
                                    // A port like "1883" becomes 1883, but text such as "18a3"
                                    // throws NumberFormatException and lands in the catch below as
                                    // "Not Saved !".
                                    int Mpt = Integer.parseInt(Mpr);
                                    int succ = dbcon.SetNetworkInfo(Ru, Rp, Ms, Mu, Mp, Mpt);
                                    // On the update path, 1 means the row with _id 1 was changed.
                                    // On the insert path, the value is the new row id, so only an
                                    // inserted id of 1 counts as saved here.
                                    if (succ == 1) {
                                        Toast.makeText(getApplicationContext(), "Saved !", Toast.LENGTH_LONG).show();
                                        finish();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Not Saved !", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from parsing or from the database ends in the same toast, and the
            // screen stays open with the entered values intact.
            Toast.makeText(getApplicationContext(), "Not Saved !", Toast.LENGTH_LONG).show();
        }

    }

}
