/*
 * Service that asks GCM for a registration id on a background task as soon as it is created. It
 * passes a non-empty id on as a local ACTION_SEND with the "PrilaNexGcmRegId" extra and then stops
 * itself, so each start makes one attempt.
 */
package co.prilanex.android.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmRegistrationService extends Service {
	static final String TAG = "PrilaNexGcmRegistration";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	private Context _context = null;
	/**
	 * Always true here, so LogD always writes through CpLog.
	 */
	private boolean _verbose = true;
	
	private void LogD(String TAG, String msg) {
		if (_verbose) CpLog.d(_context, TAG, msg);
	}
	
	private class GcmRegistrationTask extends AsyncTask<Void, Void, String> {
		GcmRegistrationService _container;

		public GcmRegistrationTask(GcmRegistrationService container) {
			_container = container;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Stays empty if register throws; onPostExecute treats an empty string as having no id
			// and sends nothing.
			String regId = "";
			try {
				regId = GoogleCloudMessaging.getInstance(_container).register(new String[] {GCM_SENDER_ID});
				LogD(TAG, "Returned GCM RegId: " + regId);
			} catch (Exception ex) {
				LogD(TAG, "Failed to get GCM RegId: " + ex.toString());
			}
			return regId;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.length() > 0) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra("PrilaNexGcmRegId", result);
				LocalBroadcastManager.getInstance(_container).sendBroadcast(intent);
			}
			// Runs on success and on failure alike, so the service never outlives one attempt.
			_container.stopSelf();
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		LogD(TAG, "onCreate");
		
		// Set after the first LogD call, so that call passes a null context to CpLog.d, which does
		// not use it.
		_context = this;
		new GcmRegistrationTask(this).execute();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}
}
