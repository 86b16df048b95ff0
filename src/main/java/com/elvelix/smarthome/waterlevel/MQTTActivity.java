/*
 * Shows the live water level and volume of one tank device and sends motor and offline commands
 * over MQTT through a separately started service that it talks to with Messenger messages.
 * onCreate reads the device id and topic prefix from the launching Intent and starts the service.
 * onStart binds to it, and on connection the activity registers for push broadcasts (what 0) and
 * subscribes to four topics (what 1). PushReceiver then turns each incoming topic and payload into
 * UI changes. The service Messenger, views and device ids are static fields, so the static
 * sendcommand can publish (what 2) without an activity reference.
 */
package com.elvelix.smarthome.waterlevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class MQTTActivity extends Activity {

	private IntentFilter intentFilter = null;
	private PushReceiver pushReceiver;
	/**
	 * DEVICE_ID is the numeric database key, parsed with Integer.parseInt wherever it is used.
	 * DEVICE_UID is the prefix of every topic subscribed to or published. Both are overwritten on
	 * each onCreate.
	 */
	public static String DEVICE_ID 		  = "",
						 DEVICE_UID		  = "",
						 SUB_1;
	/**
	 * Stays null until onServiceConnected assigns it, which is why sendcommand checks for null
	 * before sending.
	 */
	private static Messenger			 service 		=	null;
	private static final Messenger serviceHandler = new Messenger(new ServiceHandler());
	private static TextView WaterLevel,WaterV;
	public static ProgressBar vProgressBar;
	static SQLController dbcon;
	public static Button b1,b2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mqtt);
		Intent in =getIntent();
		DEVICE_ID = in.getStringExtra("Device_Id");
		DEVICE_UID = in.getStringExtra("Device_UID");
		intentFilter  = new IntentFilter();
		intentFilter.addAction("com.example.MQTT.PushReceived");
		pushReceiver = new PushReceiver();
		
		startService(new Intent(MQTTActivity.this, MQTTservice.class));
		vProgressBar = (ProgressBar)findViewById(R.id.progressBar);
		// The stored depth is text, parsed to an int and used as the progress bar maximum, so
		// progress values are in the same units as the depth.
		Cursor dev = SQLController.GetDeviceByID(Integer.parseInt(DEVICE_ID));
		int	DEEP = Integer.parseInt(dev.getString(dev.getColumnIndex("waterdeep")));
		dev.close();
		vProgressBar.setMax(DEEP);
		WaterLevel = (TextView) findViewById(R.id.MqttWL_text);
		WaterV	   = (TextView) findViewById(R.id.MqttWL_Liters);

		b1 = (Button)findViewById(R.id.Btn_motoron);
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonConfirm(true);
			}
		});

		b2 = (Button)findViewById(R.id.Btn_motoroff);
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonConfirm(false);
			}
		});
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Flag 0 means the bind does not create the service; it relies on the startService call in
		// onCreate having started it.
		bindService(new Intent(MQTTActivity.this, MQTTservice.class), serviceConnection, 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with unregisterReceiver in onPause, so push broadcasts update the views only
		// while the activity is in the foreground.
		registerPushReceiver();
	}

	private void registerPushReceiver() {
		// From API 33 a receiver registered at runtime must declare whether it is exported.
		// RECEIVER_NOT_EXPORTED accepts only broadcasts sent from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(pushReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(pushReceiver, intentFilter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(pushReceiver);
	}
	
	private void GoOffline(){
		this.finish();
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = new Messenger(binder);
			Bundle data = new Bundle();
			// The action name sent here is the same one intentFilter listens for in onCreate.
			data.putCharSequence("intentname","com.example.MQTT.PushReceived");
			// 0: register for push broadcasts
			Message msg = Message.obtain(null, 0);
			msg.setData(data);
			msg.replyTo = serviceHandler;
			try {
				service.send(msg);
				// These four topics are exactly the ones PushReceiver compares against. If a send
				// throws, the remaining subscriptions in this block are skipped.
				SetSubscription(DEVICE_UID + "/WL");
				SetSubscription(DEVICE_UID + "/offline");
				SetSubscription(DEVICE_UID + "/MotorOn");
				SetSubscription(DEVICE_UID + "/MotorOff");
			} catch (RemoteException e) {
				e.printStackTrace();
				}
			}

		public void onServiceDisconnected(ComponentName arg0) {
			Toast.makeText(MQTTActivity.this, "Disconected !",Toast.LENGTH_LONG).show();
		}
	};
	
	private void buttonConfirm(final boolean BtnStatus) {
		AlertDialog.Builder alert = new AlertDialog.Builder(MQTTActivity.this, R.style.MyAlertDialogStyle);
		alert.setTitle("Alert!!");
		if(BtnStatus)
			alert.setMessage("Are you sure to start the motor?");
		else
			alert.setMessage("Are you sure to stop the motor?");

		alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(BtnStatus){
					// The confirmed button stays disabled until the device answers on the MotorOn
					// topic, where PushReceiver enables it again. b2 and MotorOff work the same
					// way.
					b1.setEnabled(false);
					b1.setClickable(false);
					// With DEVICE_UID "abc", this publishes payload "on" to topic "abc/motor".
					sendcommand(DEVICE_UID + "/motor","on");
				}
				else{
					b2.setEnabled(false);
					b2.setClickable(false);
					sendcommand(DEVICE_UID + "/motor","off");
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
	
    public void alertmsg(String msgstr){
		Toast.makeText(MQTTActivity.this, msgstr,Toast.LENGTH_LONG).show();
	}
    
    private void SetSubscription(String switchname) {
    	Bundle data = new Bundle();
    	data.putCharSequence("SW", switchname);
    	// 1: subscribe to topic
    	Message msg = Message.obtain(null, 1);
    	msg.setData(data);
    	msg.replyTo = serviceHandler;
    	try {
    	service.send(msg);
    	} catch (RemoteException e) {
    		e.printStackTrace();
    	}
    	}

	//################ PUBLISH THE MQTT COMMAND ##################
	public static boolean sendcommand(String Topic,String message){
		boolean result = true;
		Bundle data = new Bundle();
		data.putCharSequence("SW",Topic);
		data.putCharSequence("message", message);
		// 2: publish command
		Message msg = Message.obtain(null, 2);
		msg.setData(data);
		msg.replyTo = serviceHandler;
		// The result is false while the service is not connected yet, or when the send throws
		// RemoteException.
		if (service == null)
			return false;
		try {
			service.send(msg);
		} catch (RemoteException e) {
			result = false;
			e.printStackTrace();
		}
		return result;
    }


	
	public class PushReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		// A broadcast carries the topic in "SW" and the payload in "message". Each topic below is
		// checked on its own, so one broadcast triggers at most one branch.
		String pushSW = intent.getStringExtra("SW");
		String message = intent.getStringExtra("message");
			//subscription message/////////////////////////////////////////////////
			String subscribe = DEVICE_UID + "/WL";
			if(pushSW.equals(subscribe)) {
				Cursor dev = SQLController.GetDeviceByID(Integer.parseInt(DEVICE_ID));
				int Deep = Integer.parseInt(dev.getString(dev.getColumnIndex("waterdeep")));
				int circleDiameter = Integer.parseInt(dev.getString(dev.getColumnIndex("tankdiameter")));
				int rectLength = Integer.parseInt(dev.getString(dev.getColumnIndex("tanklength")));
				int rectWidth = Integer.parseInt(dev.getString(dev.getColumnIndex("tankwidth")));
				String TankType = (dev.getString(dev.getColumnIndex("tanktype")));
				dev.close();
				// The payload, less an offset of 10, is subtracted from the depth, and the
				// percentage uses integer division. For example, with Deep 200 and message "50":
				// LEVEL = 200 - 40 = 160 and PER = 16000 / 200 = 80.
				int LEVEL = Deep-(Integer.parseInt(message)-10);
				int PER    = LEVEL*100/Deep;
				// A percentage above 100 is set to 100, and one below 0 (an empty tank) to 0.
				if(PER>100||PER<0){
					// For example, message "5" with Deep 200 gives LEVEL 205 and PER 102, which
					// becomes 100.
					PER = PER<0 ? 0 : 100;
				}
				WaterLevel.setText( PER + " %");
                WaterLevel.bringToFront();
                // The progress bar skips the offset of 10. With Deep 200 and message "50" it shows
                // 150 of 200, while the text shows 80 %.
                vProgressBar.setProgress(Deep-Integer.parseInt(message));
				if(TankType!= null) {
					// Any tank type other than exactly "Circular Tank" uses the rectangular
					// formula. A null type clears the liters text.
					if (TankType.equals("Circular Tank")) {
						double volume = WaterVolume.GetCircularVolume_Liters(circleDiameter, Deep, "CM");
						// The full-tank volume is scaled by the percentage, and the int cast drops
						// the fraction. For example, 1000.0 liters at 80 % shows "800 Liters".
						double capacity = (volume / 100) * PER;

						int HowMuch = (int) capacity;
						WaterV.setText(HowMuch + " Liters");
					} else {
						double volume = WaterVolume.GetRectangleVolume_Liters(rectLength, rectWidth, Deep, "CM");
						double capacity = (volume / 100) * PER;

						int HowMuch = (int) capacity;
						WaterV.setText(HowMuch + " Liters");
					}
				}
				else{
					WaterV.setText("");
				}
			}

			String offline = DEVICE_UID + "/offline";
			if(pushSW.equals(offline)) {
				// The activity finishes only when updateMode returns 1. Any other result leaves it
				// open even though the device reported offline.
				int sts = SQLController.updateMode(Integer.parseInt(DEVICE_ID), 0);
				if(sts==1)
					GoOffline();
			}
			String Moton = DEVICE_UID + "/MotorOn";
			if(pushSW.equals(Moton)) {
				b1.setEnabled(true);
				b1.setClickable(true);
				Toast.makeText(MQTTActivity.this.getApplicationContext(), "Motor On", Toast.LENGTH_LONG).show();
			}
			String Motoff = DEVICE_UID + "/MotorOff";
			if(pushSW.equals(Motoff)) {
				b2.setEnabled(true);
				b2.setClickable(true);
				Toast.makeText(MQTTActivity.this.getApplicationContext(), "Motor Off", Toast.LENGTH_LONG).show();
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_mqtt, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Defaults to true for the two items handled here. Only other items defer to the
		// superclass result.
		Boolean returncontent = true;
		int id = item.getItemId();
		if(id == R.id.action_offline){
			AlertDialog.Builder alert = new AlertDialog.Builder(MQTTActivity.this,R.style.MyAlertDialogStyle);
			alert.setTitle("Alert!!");
			alert.setMessage("Device will go to offline permanently, Are you want to continue ?");

			alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// Choosing YES only publishes the request. The activity closes later, when the
					// device's reply on the offline topic reaches PushReceiver.
					sendcommand(MQTTActivity.DEVICE_UID + "/offline", "Y");
					Toast.makeText(getApplicationContext(), "Offline...!", Toast.LENGTH_LONG).show();
					dialog.dismiss();
				}
			});

			alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			});
			alert.show();
		}
		else if(id == R.id.action_device_setting){
			Intent cnfg = new Intent(MQTTActivity.this,device_config.class);
			// Only the numeric device id is passed to the configuration screen.
			cnfg.putExtra("Device_Id",MQTTActivity.DEVICE_ID);
			startActivity(cnfg);
		}
		else{
			// The home item finishes the activity and is still passed on to the superclass, whose
			// return value is used.
			if (id == android.R.id.home) {
				this.finish();
			}
			returncontent = super.onOptionsItemSelected(item);
		}
		return returncontent;
	}
}
