/*
 * Sends one HTTP GET to the tank device and applies its one-line reply to the water-level screen.
 * doInBackground builds the URL from the server, the device UID and a command, then returns either
 * the first line of the reply or the exception message. onPostExecute runs on the UI thread and
 * handles two kinds of reply. A numeric reply becomes a fill percentage and a volume, using the
 * device's stored tank dimensions. The replies motoron, motoroff and online re-enable buttons or
 * mark the device online. The UI is reached through static fields of WiFiActivity, so those must
 * be set before any task finishes.
 */
package com.elvelix.smarthome.waterlevel;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TaskEsp extends AsyncTask<String, Void, String> {

    /**
     * Activity that is finished once the device reports online.
     */
    private Activity activity;
    public String server;
    /**
     * Database id of the device whose tank row is read and whose mode is updated.
     */
    public int Id;

    TaskEsp(Activity Act, String server, int id) {
        this.server     = server;
        this.Id         = id;
        activity=Act;
    }

    @Override
    protected String doInBackground(String... params) {

        // params[0] is the command and params[1] is the device UID. An array with fewer than two
        // elements throws ArrayIndexOutOfBoundsException.
        String val      = params[0];
        String prval    = params[1];
        String serverResponse ="";
        String p = "http://"+server+"/"+prval+"/"+ val;
        HttpClient httpclient = new DefaultHttpClient();
        // Prepare a request object

        try {
            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(p));
            // Execute the request
            HttpResponse response = httpclient.execute(httpGet);

            //get content stream from request
            InputStream inputStream = response.getEntity().getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // Only the first line of the body is kept. An empty body gives null, which
            // onPostExecute ignores.
            serverResponse = bufferedReader.readLine();

            //close the input stream
            inputStream.close();
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
            // On failure the exception message becomes the result, so onPostExecute treats it like
            // an ordinary reply. A message that matches none of the handled forms changes nothing
            // on screen.
            serverResponse = e.getMessage();
            Log.d(getClass().getCanonicalName(), String.valueOf(serverResponse));
        }catch (ClientProtocolException cpe) {
            cpe.printStackTrace();
            serverResponse = cpe.getMessage();
            Log.d(getClass().getCanonicalName(), String.valueOf(serverResponse));

        } catch (IOException e) {
            e.printStackTrace();
            serverResponse = e.getMessage();
            Log.d(getClass().getCanonicalName(), String.valueOf(serverResponse));
        }
        // Releases the client's connections once the reply or the error message is in hand.
        httpclient.getConnectionManager().shutdown();

        return serverResponse;
    }

    /**
     * Reports whether Integer.parseInt accepts s. Null, empty, decimal and out-of-int-range text
     * all give false.
     */
    public static boolean isInteger(String s){
        boolean isValidInteger = false;
        try
        {
            Integer.parseInt(s);

            // s is a valid integer

            isValidInteger = true;
        }
        catch ( NumberFormatException|NullPointerException ex) {
            // s is not an integer
        }

        return isValidInteger;
    }
    @Override
    protected void onPostExecute(String message) {

        // matches() requires the whole string to fit the pattern, and the match ignores case. So
        // besides null, only messages ending in refuse followed by zero or more d are skipped.
        if(message == null || message.matches("(?i).*refused*")){

            // No answer, or connection refused: nothing to show
        }
        else
        {
            if(isInteger(message)){

                // The cursor is read without any move call, so GetDeviceByID must return it
                // already positioned on the device row.
                Cursor res = SQLController.GetDeviceByID(Id);

                // Each dimension column must hold integer text. A null or non-numeric value throws
                // NumberFormatException here, on the UI thread.
                int dHeight = Integer.parseInt(res.getString(res.getColumnIndex("waterdeep")));
                int dDiameter = Integer.parseInt(res.getString(res.getColumnIndex("tankdiameter")));
                int dLength = Integer.parseInt(res.getString(res.getColumnIndex("tanklength")));
                int dWidth = Integer.parseInt(res.getString(res.getColumnIndex("tankwidth")));
                String TankType = res.getString(res.getColumnIndex("tanktype"));
                res.close();

                // The reply is subtracted from the tank height after taking 10 off it. Example:
                // height 200 and reply 60 give (200-50)*100/200 = 75. Integer division truncates
                // the result, and a height of 0 throws ArithmeticException.
                int wPrs = (( dHeight - (Integer.parseInt(message)-10) ) * 100 ) / dHeight;

                // Out-of-range results are clamped to 0..100. For example, reply 0 with height 200
                // gives 105, which is shown as 100.
                if ( wPrs > 100 || wPrs<0  ){

                    wPrs = wPrs < 0 ? 0 : 100;
                }
                WiFiActivity.WaterLevel.setText(wPrs + " %");
                // The bar uses height minus the raw reply, without the 10 offset, against the max
                // of dHeight set in WiFiActivity. ProgressBar clamps values that fall outside
                // 0..max.
                WiFiActivity.vProgressBar.setProgress(dHeight - Integer.parseInt(message));

                if ( TankType != null) {

                    // Any tanktype other than this exact string is treated as rectangular.
                    if (TankType.equals("Circular Tank")) {

                        double wCapacity = WaterVolume.GetCircularVolume_Liters(dDiameter, dHeight, "CM");

                        // Scales the full-tank volume by the clamped percentage. For example, 1000
                        // litres at 75 gives 750, and the int cast below drops any fraction.
                        wCapacity = ((wCapacity / 100) * wPrs);

                        WiFiActivity.WaterLVolume.setText((int) wCapacity + " Liters");

                    } else {

                        double wCapacity = WaterVolume.GetRectangleVolume_Liters(dLength, dWidth, dHeight, "CM");

                        wCapacity = ((wCapacity / 100) * wPrs);

                        WiFiActivity.WaterLVolume.setText((int) wCapacity + " Liters");

                    }
                }else
                {
                    WiFiActivity.WaterLVolume.setText("");
                }
            }

            // These checks run whether or not the reply was numeric. Each match is exact and
            // case-sensitive.
            if ( message.equals("motoron")){

                Toast.makeText(MainActivity.baseContext, "Motor On", Toast.LENGTH_LONG).show();

                // Re-enables the button that buttonConfirm disabled before sending motoron.
                WiFiActivity.b1.setEnabled(true);
                WiFiActivity.b1.setClickable(true);

            }

            if ( message.equals("motoroff")){

                Toast.makeText(MainActivity.baseContext, "Motor Off", Toast.LENGTH_LONG).show();
                WiFiActivity.b2.setEnabled(true);
                WiFiActivity.b2.setClickable(true);
            }

            // Reply to the config request. The user is told and the screen is closed only when
            // updateMode returns 1.
            if ( message.equals("online")){

                //Update Device to Online
                int sts = SQLController.updateMode(Id, 1);

                if (sts==1){

                    Toast.makeText(MainActivity.baseContext, "Device is online. ", Toast.LENGTH_LONG).show();

                    // Finishes the activity that was passed to the constructor.
                    activity.finish();
                }
            }
        }

    }

}
