/*
 * Handles messages whose what is 0, 1 or 2 by reading the boolean "status" from the message's data
 * bundle. It passes every other message to Handler's default handling.
 */
package com.elvelix.smarthome.waterlevel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class ServiceHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
            case 1:
            case 2:
                Bundle b = msg.getData();
                if (b != null) {
                    Boolean status = b.getBoolean("status");
                    if (!status) {
                    }
                }
                break;
            default:
                super.handleMessage(msg);
        }
    }

}
