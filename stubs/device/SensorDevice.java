package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the water-level sensor device (hardware, not rebuilt). It answers the app's HTTP
 * calls on 127.0.0.1:80 (/<uid>/getvalue, motoron, motoroff, config?...) with one line of text,
 * and after config talks to the given MQTT broker: it publishes its reading on <uid>/WL, answers
 * <uid>/motor on/off on <uid>/MotorOn and <uid>/MotorOff, and leaves the broker on <uid>/offline.
 * Run: SensorDevice <uid> <distance cm>; each line typed on standard input is a new distance.
 */
public class SensorDevice implements MqttCallback {

    private final String uid;
    private volatile int distance;
    private volatile boolean motorOn;
    private volatile Map<String, String> settings;
    private HttpServer http;
    private MqttClient mqtt;

    public SensorDevice(String uid, int distance) {
        this.uid = uid;
        this.distance = distance;
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/" + uid + "/", this::answer);
        http.start();
    }

    public void stop() {
        http.stop(0);
        leaveBroker();
    }

    /** A new reading: answered to the next getvalue and, while online, published on WL. */
    public void setDistance(int cm) {
        distance = cm;
        publish("WL", String.valueOf(cm));
    }

    public boolean isMotorOn() {
        return motorOn;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String command = exchange.getRequestURI().getPath().substring(uid.length() + 2);
        String reply;
        if (command.equals("getvalue")) {
            reply = String.valueOf(distance);
        } else if (command.equals("motoron") || command.equals("motoroff")) {
            motorOn = command.equals("motoron");
            reply = command;
        } else if (command.equals("config")) {
            Map<String, String> given = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                given.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            settings = given;
            new Thread(this::joinBroker).start();
            reply = "online";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized void joinBroker() {
        try {
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(settings.get("mqUser"));
            options.setPassword(settings.get("mqPassword").toCharArray());
            mqtt = new MqttClient("tcp://" + settings.get("mqServer") + ":" + settings.get("mqPort"),
                    "WL-" + uid, new MemoryPersistence());
            mqtt.setCallback(this);
            mqtt.connect(options);
            mqtt.subscribe(new String[]{uid + "/motor", uid + "/offline"});
            publish("WL", String.valueOf(distance));
        } catch (MqttException e) {
            e.printStackTrace();
            mqtt = null;
        }
    }

    private synchronized void leaveBroker() {
        if (mqtt == null) {
            return;
        }
        try {
            mqtt.disconnect();
            mqtt.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        mqtt = null;
    }

    /** Readings are retained, so a screen that subscribes later still gets the last one. */
    private synchronized void publish(String topic, String text) {
        if (mqtt == null || !mqtt.isConnected()) {
            return;
        }
        try {
            mqtt.publish(uid + "/" + topic, text.getBytes(StandardCharsets.UTF_8), 0, topic.equals("WL"));
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        String text = new String(message.getPayload(), StandardCharsets.UTF_8);
        if (topic.equals(uid + "/motor")) {
            motorOn = text.equals("on");
            // Answered from another thread: a publish on the client's callback thread never completes.
            new Thread(() -> publish(motorOn ? "MotorOn" : "MotorOff", text)).start();
        } else if (topic.equals(uid + "/offline")) {
            // The client may not disconnect on its own callback thread.
            new Thread(this::leaveBroker).start();
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    public static void main(String[] args) throws IOException {
        SensorDevice device = new SensorDevice(args[0], Integer.parseInt(args[1]));
        device.start();
        System.out.println("Sensor device " + args[0] + " answering on 127.0.0.1:80");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            device.setDistance(Integer.parseInt(line.trim()));
        }
    }
}
