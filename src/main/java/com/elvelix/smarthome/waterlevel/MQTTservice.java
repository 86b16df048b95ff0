/*
 * Runs one MQTT client per service instance, set up in onCreate from the stored network settings.
 * Bound clients drive it through Messenger requests that are handled on the main thread. Every
 * requested topic goes into a shared set, and the connect callback subscribes the whole set again
 * after each connect or automatic reconnect. Both the main-thread handler and the client's
 * callback thread lock that set. Incoming messages go out as app-only broadcasts under whatever
 * action the last request 0 set, and they are dropped until one is set.
 */
package com.elvelix.smarthome.waterlevel;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the MQTT connection to the broker stored in the network settings. Bound clients talk to it
 * through a Messenger: 0 sets the broadcast action for pushes ("intentname"), 1 subscribes to a
 * topic ("SW") and 2 publishes "message" on "SW". Each is answered to replyTo with the same what
 * and a "status" boolean. Every message that arrives is broadcast to this app with the extras SW
 * (topic) and message (payload).
 */
public class MQTTservice extends Service {

    /**
     * Null when no network settings are stored or the client could not be built; subscribe and
     * publish then answer false.
     */
    private MqttAsyncClient client;
    /**
     * Volatile because request 0 writes it on the main thread and messageArrived reads it on the
     * client's callback thread.
     */
    private volatile String intentName;
    // Topics asked for so far; all are subscribed again each time the connection comes up.
    private final Set<String> topics = new LinkedHashSet<String>();
    /**
     * Its handler runs on the main looper, so requests are handled one at a time in arrival order.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler());

    @Override
    public void onCreate() {
        super.onCreate();
        // Opened before the static GetNetworkInfo query below runs.
        new SQLController(this).open();
        Cursor c = SQLController.GetNetworkInfo();
        // With no stored settings the service keeps no client, so every later subscribe or publish
        // request is answered false.
        if (c.getCount() == 0) {
            c.close();
            return;
        }
        String server = "tcp://" + c.getString(c.getColumnIndex("mqserver")) + ":" + c.getString(c.getColumnIndex("mqport"));
        String user = c.getString(c.getColumnIndex("mquser"));
        String pass = c.getString(c.getColumnIndex("mqpassword"));
        c.close();

        MqttConnectOptions options = new MqttConnectOptions();
        // Paho reconnects by itself after a lost connection, which is why connectionLost can stay
        // empty.
        options.setAutomaticReconnect(true);
        // With a clean session the broker keeps no subscriptions across connects, hence the replay
        // of the topic set in connectComplete.
        options.setCleanSession(true);
        // Credentials are sent only when a user name is stored; with a user set, a null password
        // becomes an empty one.
        if (!TextUtils.isEmpty(user)) {
            options.setUserName(user);
            options.setPassword(pass == null ? new char[0] : pass.toCharArray());
        }
        try {
            // A fresh random client id and in-memory persistence for each service instance, so no
            // client state survives the process.
            client = new MqttAsyncClient(server, MqttAsyncClient.generateClientId(), new MemoryPersistence());
            client.setCallback(new Callback());
            // Connects on the client's own threads.
            client.connect(options);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        if (client != null) {
            try {
                // disconnect is asynchronous here; destruction goes on without waiting for it to
                // finish.
                client.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Records the topic first, then subscribes at QoS 0 only if connected. While disconnected,
     * returning true relies on the replay in connectComplete. The shared lock stops a topic being
     * added halfway through that replay. The set ignores duplicates, so asking twice keeps one
     * entry but may subscribe twice.
     */
    private boolean subscribe(String topic) {
        synchronized (topics) {
            topics.add(topic);
            if (client == null || !client.isConnected()) {
                // Subscribed once the connection is up.
                return client != null;
            }
            try {
                client.subscribe(topic, 0);
                return true;
            } catch (MqttException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Unlike subscribe, nothing is kept for later: a publish while disconnected is answered false
     * and lost. Payloads go out at QoS 0, not retained, encoded with the platform default charset.
     */
    private boolean publish(String topic, String message) {
        if (client == null || !client.isConnected()) {
            return false;
        }
        try {
            client.publish(topic, message.getBytes(), 0, false);
            return true;
        } catch (MqttException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Tied to the main looper explicitly, so it works whichever thread creates the service.
     */
    private class IncomingHandler extends Handler {
        IncomingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            boolean status;
            // Every known code falls through to a single reply; unknown codes go to the base
            // handler and get no reply.
            switch (msg.what) {
                case 0:
                    intentName = data.getString("intentname");
                    // Request 0 succeeds only when the bundle carried an intentname; sending none
                    // clears the action and stops the broadcasts.
                    status = intentName != null;
                    break;
                case 1:
                    status = subscribe(data.getString("SW"));
                    break;
                case 2:
                    status = publish(data.getString("SW"), data.getString("message"));
                    break;
                default:
                    super.handleMessage(msg);
                    return;
            }
            // Callers that set no replyTo get no answer; a failed send to a client that has gone
            // away is only logged.
            if (msg.replyTo != null) {
                Message reply = Message.obtain(null, msg.what);
                Bundle b = new Bundle();
                b.putBoolean("status", status);
                reply.setData(b);
                try {
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class Callback implements MqttCallbackExtended {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // Runs on a Paho thread after the first connect and after each automatic reconnect; a
            // failure on one topic does not stop the others.
            synchronized (topics) {
                for (String topic : topics) {
                    try {
                        client.subscribe(topic, 0);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // Messages that arrive before request 0 names an action are dropped, not queued.
            if (intentName == null) {
                return;
            }
            Intent push = new Intent(intentName);
            // Restricting the intent to this package means only this app's receivers get the
            // readings.
            push.setPackage(getPackageName());
            push.putExtra("SW", topic);
            // The payload is decoded with the platform default charset.
            push.putExtra("message", new String(message.getPayload()));
            sendBroadcast(push);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
