/*
 * Screen for one tank device reached over the local Wi-Fi link. onCreate takes the device id and
 * UID from the intent and sizes the progress bar to the stored tank height. It also publishes its
 * views in static fields for TaskEsp and starts a timer that sends getvalue every 10 seconds until
 * onDestroy cancels it. The motor buttons go through a confirmation dialog, disable themselves and
 * send motoron or motoroff, and the matching reply re-enables them. The menu opens the tank
 * settings screen, or sends the stored network settings to the device when they are complete.
 */
package com.elvelix.smarthome.waterlevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class WiFiActivity extends Activity {

    /**
     * Static so that TaskEsp and the request builders can read them. A new instance of this screen
     * overwrites the values.
     */
    public static String DEVICE_ID     ="";
    public static String DEVICE_UID    ="";
    public static String DEVICE_LAST_VALUE    ="";
    public static ProgressBar vProgressBar;
    public static TextView WaterLevel;
    public static TextView WaterLVolume;
    /**
     * Device host, which can be overridden through a system property. Port 80 is appended in
     * SetRequest.
     */
    public static final String my_server_ip = System.getProperty("waterlevel.device.ip", "192.168.4.1");
    /**
     * Polling interval in milliseconds.
     */
    final public long period = 10000;
    /**
     * Static so that TaskEsp can re-enable them when the device confirms a motor command.
     */
    public static Button b1,b2;
    private Timer t = new Timer();
    private TimerTask tt;
    public int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi);

        Intent intent                   = getIntent();
        // DEVICE_ID must be integer text, because it is parsed here and again on every request.
        WiFiActivity.DEVICE_ID      = intent.getStringExtra("Device_Id");
        WiFiActivity.DEVICE_UID     = intent.getStringExtra("Device_UID");

        //get device values from Database
        Cursor res                  = SQLController.GetDeviceByID( Integer.parseInt(DEVICE_ID) );
        WiFiActivity.DEVICE_LAST_VALUE  =   res.getString(res.getColumnIndex("lastvalue"));


        vProgressBar = (ProgressBar)findViewById(R.id.progressBar);

        int dHeight = Integer.parseInt(res.getString(res.getColumnIndex("waterdeep")));
        res.close();
        // The bar's max is the tank height, on the same scale as the height-minus-reading value
        // that TaskEsp sets.
        vProgressBar.setMax(dHeight);

        WaterLevel  = (TextView) findViewById(R.id.WiFiWL_text);
        WaterLVolume= (TextView) findViewById(R.id.WiFiWL_Liters);

        WaterLevel.bringToFront();
        //Request to update value automatically

        tt = new TimerTask() {

            @Override
            public void run() {

                String p = "getvalue";

                SetRequest(p);
            }
        };

        // The first request runs immediately (delay 0), then once every period ms on the Timer's
        // own thread.
        t.schedule(tt, 0, period);

        b1 = (Button) findViewById(R.id.Btn_motoron);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                buttonConfirm(true);
            }
        });

        b2 = (Button) findViewById(R.id.Btn_motoroff);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonConfirm(false);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops polling, so no further requests are sent after the screen is destroyed.
        t.cancel();
    }

    /**
     * Asks for confirmation; true means start the motor and false means stop it. On YES the
     * pressed button stays disabled until TaskEsp sees the matching reply, which blocks repeated
     * commands.
     */
    private void buttonConfirm( final boolean BtnStatus){

        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        alert.setTitle("Alert!!");
        if (BtnStatus)
            alert.setMessage("Are you sure to start the motor?");
        else
            alert.setMessage("Are you sure to stop the motor?");

        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                if (BtnStatus) {
                    b1.setEnabled(false);
                    b1.setClickable(false);
                    motoron();
                } else {
                    b2.setEnabled(false);
                    b2.setClickable(false);
                    motoroff();
                }
            }
        });

        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.show();
    }
    public void SetRequest(String params) {

        String serverIP = my_server_ip + ":80";

        TaskEsp taskEsp = new TaskEsp(this, serverIP, Integer.parseInt(DEVICE_ID) );

        taskEsp.execute(new String[] { params ,WiFiActivity.DEVICE_UID });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_wi_fi, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean result = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_device_setting) {

            Intent cnfg = new Intent(this, device_config.class);
            cnfg.putExtra("Device_Id",DEVICE_ID);
            startActivity(cnfg);
        }else if (id == R.id.action_online) {

            if (Util.IsNetworkConfig()){

                AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

                alert.setTitle("Alert!!");
                alert.setMessage("Device will go to online, Are you want to continue ?");
                alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        Cursor c = SQLController.GetNetworkInfo();

                        // Builds a query path in which each stored value is URI-encoded. For
                        // example, the password a&b becomes pass=a%26b, so it cannot split into an
                        // extra parameter. The usename column is sent as ssid.
                        String p = "config?";

                        if (c.getCount() > 0) {

                            String pw = c.getString(c.getColumnIndex("password"));
                            p += "pass=" + Uri.encode(pw);

                            String ssid = c.getString(c.getColumnIndex("usename"));
                            p += "&ssid=" + Uri.encode(ssid);

                            String mqs = c.getString(c.getColumnIndex("mqserver"));
                            p += "&mqServer=" + Uri.encode(mqs);

                            String mqu = c.getString(c.getColumnIndex("mquser"));
                            p += "&mqUser=" + Uri.encode(mqu);

                            String mqps = c.getString(c.getColumnIndex("mqpassword"));
                            p += "&mqPassword=" + Uri.encode(mqps);

                            String mqpt = c.getString(c.getColumnIndex("mqport"));
                            p += "&mqPort=" + Uri.encode(mqpt);

                            // A reply of online makes TaskEsp mark the device online and close
                            // this screen.
                            SetRequest(p);

                        }
                        c.close();
                        dialog.dismiss();
                    }
                });

                alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alert.show();
            }else
            {
                // Incomplete settings send the user to the settings screen instead of contacting
                // the device.
                Intent OpenNetworkSettings = new Intent(this, NetworkSettings.class);
                startActivity(OpenNetworkSettings);
                Toast.makeText(getApplicationContext(), "Configure your network settings", Toast.LENGTH_LONG).show();

            }
        }else {
            // Home finishes the screen, and the item is still passed to the superclass to produce
            // the result.
            if (id == android.R.id.home) {
                finish();
            }

            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void motoron(){

        String s = "motoron";
        SetRequest(s);
    }

    private void motoroff(){

        String s = "motoroff";
        SetRequest(s);
    }

    /**
     * Opens MQTTActivity with the same id and UID extras this screen received.
     */
    private void GoOnline(){

        Intent OpenMQTTAct = new Intent(this, MQTTActivity.class);
        OpenMQTTAct.putExtra("Device_Id",DEVICE_ID);
        OpenMQTTAct.putExtra("Device_UID",DEVICE_UID);
        startActivity(OpenMQTTAct);
    }


}
