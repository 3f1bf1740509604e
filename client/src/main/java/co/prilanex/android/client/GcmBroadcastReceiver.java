/*
 * Handles incoming GCM broadcasts. A registration result is either retried through GCMRegistrar
 * when authentication failed, or passed on as a local broadcast when it carries an id. Every other
 * intent is sorted by its GoogleCloudMessaging message type: send errors and deleted-message
 * notices are only logged, and anything else becomes a notification built from the intent's
 * extras.
 */
package co.prilanex.android.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "PrilaNex.GcmBroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
			String regId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			Log.d(TAG, "onReceive[com.google.android.c2dm.intent.REGISTRATION], error = " + error + ", regId = " + regId);
			
			// Only AUTHENTICATION_FAILED starts the fallback, which registers again with the same
			// sender id through the GCMRegistrar library. Any other error, or an id that is null
			// or empty, ends the branch with nothing done.
			if (error != null && error.equals("AUTHENTICATION_FAILED")) {
				Log.w(TAG, "Registration failed. Using GCM Registration Fallback");
				GCMRegistrar.register(context.getApplicationContext(), new String[] {GcmRegistrationService.GCM_SENDER_ID});
				
			} else if (regId != null && regId.length() > 0) {
				// Forwarded as a local ACTION_SEND broadcast with the "PrilaNexGcmRegId" extra,
				// the same form the registration service uses.
				Intent receiverIntent = new Intent(Intent.ACTION_SEND);
				receiverIntent.putExtra("PrilaNexGcmRegId", regId);
				LocalBroadcastManager.getInstance(context).sendBroadcast(receiverIntent);
			}
		} else {
			// Any intent that is not a registration result is treated as a message, and its type
			// decides whether it is only logged or shown.
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			String messageType = gcm.getMessageType(intent);

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.d(TAG, "GCM error: " + intent.getExtras().toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.d(TAG, "GCM messages deleted: " + intent.getExtras().toString());
			} else {
				Log.d(TAG, "GCM extras: " + intent.getExtras());
				NotificationSender.sendNotification(context, 
						intent.getStringExtra("title"),
						intent.getStringExtra("message"),
						intent.getStringExtra("match_id"),
						intent.getStringExtra("notification_id"),
						intent.getStringExtra("push_token"));
			}
			// Marks the broadcast result as OK for every message type; the registration branch
			// leaves the result code unchanged.
			setResultCode(Activity.RESULT_OK);
		}
	}
}
