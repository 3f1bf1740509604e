/*
 * Handles Amazon Device Messaging callbacks. A new registration id is passed on as a local
 * broadcast, an incoming message becomes a notification, and unregistration and errors are only
 * logged. The nested Receiver ties the ADM broadcast receiver to this handler class.
 */
package co.prilanex.android.client;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

public class AdmMessageHandler extends ADMMessageHandlerBase {
	static final String TAG = "PrilaNexAdmMessageHandler";
	
	public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            super(AdmMessageHandler.class);
        }
    }
	
	public AdmMessageHandler() {
		super(AdmMessageHandler.class.getName());
	}

	@Override
	protected void onRegistered(String newRegistrationId) {
		Log.d(TAG, "ADM.onRegistered: " + newRegistrationId);
		// An empty id is dropped; a non-empty one goes out as a local ACTION_SEND with the
		// "PrilaNexAdmRegId" extra, so only receivers in this process see it.
		if (newRegistrationId.length() > 0) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra("PrilaNexAdmRegId", newRegistrationId);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	@Override
	protected void onUnregistered(String registrationId) {
		Log.d(TAG, "ADM.onUnregistered: " + registrationId);
	}

	@Override
	protected void onRegistrationError(String error) {
		Log.d(TAG, "ADM.onRegistrationError: " + error);
	}
	
	@Override
	protected void onMessage(Intent intent) {
		Log.d(TAG, "ADM.onMessage: " + intent.getExtras());
		// Any extra missing from the message reaches sendNotification as null.
		NotificationSender.sendNotification(this, 
				intent.getStringExtra("title"),
				intent.getStringExtra("message"),
				intent.getStringExtra("match_id"),
				intent.getStringExtra("notification_id"),
				intent.getStringExtra("push_token"));
	}
}
