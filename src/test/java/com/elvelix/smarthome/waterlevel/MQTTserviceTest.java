/*
 * Drives MQTTservice directly through its Messenger against a live broker. Replies are collected
 * as "what:status" strings, and pushes are caught by a receiver registered for the test's own
 * action. One test shows that an early subscription still delivers a retained message, and that a
 * publish comes back as a push. The other shows that a publish with no reachable broker is
 * answered false.
 */
package com.elvelix.smarthome.waterlevel;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** Needs the MQTT broker on localhost:1883 (.ci/run starts mosquitto). */
@RunWith(RobolectricTestRunner.class)
public class MQTTserviceTest {

    /**
     * Filled on the main looper by the reply handlers, so after waitFor it holds every reply
     * delivered so far.
     */
    private final List<String> replies = new ArrayList<>();
    private final List<Intent> pushes = new ArrayList<>();
    private ServiceController<MQTTservice> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /** The service on the broker that the network settings name; replies recorded as "what:status". */
    private Messenger bind(int port) {
        // Stored before create, because the service reads the settings only in onCreate.
        new SQLController(AppHost.app()).open().SetNetworkInfo("home", "secret", "127.0.0.1", "user", "pass", port);
        service = Robolectric.buildService(MQTTservice.class).create();
        // Wraps the service's binder directly instead of going through bindService.
        return new Messenger(service.get().onBind(null));
    }

    private void send(Messenger to, int what, String... keysAndValues) throws Exception {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Stored as CharSequence, but the values are Strings, so the service's getString still
            // reads them.
            data.putCharSequence(keysAndValues[i], keysAndValues[i + 1]);
        }
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        // Each request gets its own reply Messenger on the main looper, so replies land only when
        // the test idles that looper.
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                replies.add(reply.what + ":" + reply.getData().getBoolean("status"));
            }
        });
        to.send(msg);
    }

    @Test
    public void earlySubscriptionIsKeptAndPushesAreBroadcastToThisApp() throws Exception {
        MqttClient other = new MqttClient("tcp://127.0.0.1:1883", "other-client", new MemoryPersistence());
        other.connect();
        // Retained, so the broker hands 42 to later subscribers even after this client
        // disconnects.
        other.publish("555/WL", "42".getBytes(), 0, true);
        other.disconnect();
        AppHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pushes.add(intent);
            }
        }, new IntentFilter("test.Push"), Context.RECEIVER_NOT_EXPORTED);

        Messenger messenger = bind(1883);
        send(messenger, 0, "intentname", "test.Push");
        // Sent without waiting for the connection, so the topic may only be subscribed from
        // connectComplete; the retained 42 arrives either way.
        send(messenger, 1, "SW", "555/WL");
        AppHost.waitFor(() -> pushes.size() == 1);
        // Both requests are answered true, in order: 0 for the action, 1 for the topic.
        assertEquals("[0:true, 1:true]", replies.toString());
        assertEquals("555/WL", pushes.get(0).getStringExtra("SW"));
        assertEquals("42", pushes.get(0).getStringExtra("message"));
        assertEquals(AppHost.app().getPackageName(), pushes.get(0).getPackage());

        // The service is subscribed to the topic it publishes on, so its own 43 comes back as a
        // second push.
        send(messenger, 2, "SW", "555/WL", "message", "43");
        AppHost.waitFor(() -> pushes.size() == 2);
        assertEquals("2:true", replies.get(2));
        assertEquals("43", pushes.get(1).getStringExtra("message"));
    }

    @Test
    public void publishWithoutBrokerIsAnsweredFalse() throws Exception {
        // No broker listens on port 1, so the client never connects and the publish is answered
        // false.
        Messenger messenger = bind(1);
        send(messenger, 2, "SW", "555/motor", "message", "on");
        AppHost.waitFor(() -> replies.size() == 1);
        assertEquals("2:false", replies.get(0));
    }
}
