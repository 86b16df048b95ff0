/*
 * Checks whether the stored network settings are complete, and supplies fixed MQTT broker
 * settings. IsNetworkConfig reads the network row through SQLController. It returns true only when
 * the Wi-Fi user and password and the MQTT server, user, password and port are all non-empty.
 * WiFiActivity uses the result to choose between sending the config to the device and opening the
 * network settings screen.
 */
package com.elvelix.smarthome.waterlevel;

import android.database.Cursor;
import android.text.TextUtils;

public class Util {

    public static boolean IsNetworkConfig(){

        Cursor c;
        String MqServ,MqUsr,MqPas,MQprt;

        boolean IsValid=false;

        // Only the cursor's current row is read, without moving it, so the query must return the
        // cursor positioned on a row.
        c   = SQLController.GetNetworkInfo();

        // An empty result leaves IsValid false. Each nested check stops at the first null or empty
        // column.
        if (c.getCount() > 0){

            String RUser = c.getString(c.getColumnIndex("usename"));

            if (!TextUtils.isEmpty(RUser)) {

                String Rpass = c.getString(c.getColumnIndex("password"));

                if (!TextUtils.isEmpty(Rpass)) {

                    MqServ = c.getString(c.getColumnIndex("mqserver"));
                    if (!TextUtils.isEmpty(MqServ)) {

                        MqUsr = c.getString(c.getColumnIndex("mquser"));
                        if (!TextUtils.isEmpty(MqUsr)) {

                            MqPas = c.getString(c.getColumnIndex("mqpassword"));
                            if (!TextUtils.isEmpty(MqPas)) {

                                MQprt = c.getString(c.getColumnIndex("mqport"));
                                if (!TextUtils.isEmpty(MQprt)) {

                                    IsValid=true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached on every path, because each failed check falls through to here.
        c.close();

        return IsValid;
    }

    /**
     * Fixed broker values, independent of the database settings that IsNetworkConfig checks.
     */
    public static String MqServer(){
        return "m12.cloudmqtt.com";
    }
    public static String MqUser(){
        return "YOUR_MQTT_USER";
    }
    public static String MqPass(){
        return "YOUR_MQTT_PASSWORD";
    }
    public static String MqPort(){
        return "12573";
    }

}
