/*
 * Offers a notification first to code already running in the process and launches the app only if
 * no such code reports it handled. onReceive copies NotificationId, MatchId and PushToken into a
 * local ACTION_SEND broadcast whose Action is Ui.ACTION_SHOW_NOTIFICATION, and delivers it
 * synchronously. A local ACTION_VIEW listener sets handled when it hears
 * Ui.ACTION_SHOW_NOTIFICATION_HANDLED. If handled is set, onReceive returns; otherwise it starts
 * the app's launch activity with the same extras.
 */
package co.prilanex.android.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class NotificationReceiver
	extends BroadcastReceiver
{
	private static final String TAG = "PrilaNex.NotificationReceiver";
	/**
	 * Debug logging happens only when this is set to true.
	 */
	private boolean _verbose = false;

	private void LogD(String TAG, String message) {
		if(_verbose) {
			CpLog.d(_context, TAG, message);
		}
	}

    private Context _context;
    private boolean handled = false;
	/**
	 * Registered only around the synchronous send in onReceive; replies with any Action other than
	 * the handled value are ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	int action = intent.getIntExtra("Action", 0);
	    	int result = intent.getIntExtra("Result", 0);
	    	LogD(TAG, "Received broadcast (" + action + " -> " + result + ") " + intent);

			if (action == Ui.ACTION_SHOW_NOTIFICATION_HANDLED)
			{
				LogD(TAG, "Setting view results broadcast handled");
				handled = true;
			}
	    }
	};
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
        _context = context;

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		// Registered before sending, so that a handler replying during the synchronous dispatch
		// can set handled.
		localBroadcastManager.registerReceiver(receiver, new IntentFilter(Intent.ACTION_VIEW));

		String notificationId = intent.hasExtra("NotificationId") ? intent.getStringExtra("NotificationId") : null;
		String matchId = intent.hasExtra("MatchId") ? intent.getStringExtra("MatchId") : null;
		String pushToken = intent.hasExtra("PushToken") ? intent.getStringExtra("PushToken") : null;

		LogD(TAG, "Sending view results broadcast");
		Intent broadcast = new Intent(Intent.ACTION_SEND);
		broadcast.putExtra("Action", Ui.ACTION_SHOW_NOTIFICATION);
		if (matchId != null) broadcast.putExtra("MatchId", matchId);
		if (notificationId != null) broadcast.putExtra("NotificationId", notificationId);
		if (pushToken != null) broadcast.putExtra("PushToken", pushToken);
		// sendBroadcastSync runs matching local receivers before it returns, so handled is settled
		// by the time it is checked below.
		localBroadcastManager.sendBroadcastSync(broadcast);

		localBroadcastManager.unregisterReceiver(receiver);

		if (handled) {
			LogD(TAG, "View results handled by broadcast, returning");
			return;
		}

		LogD(TAG, "Starting game activity");
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent carries a launch-mode extra of 1 and the same extras. NEW_TASK allows
        // starting it from a receiver context, and CLEAR_TOP brings an existing instance forward.
        launchIntent.putExtra("PrilaNexLaunchMode", 1);
		if (matchId != null) launchIntent.putExtra("MatchId", matchId);
		if (notificationId != null) launchIntent.putExtra("NotificationId", notificationId);
		if (pushToken != null) launchIntent.putExtra("PushToken", pushToken);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launchIntent);
	}
}
