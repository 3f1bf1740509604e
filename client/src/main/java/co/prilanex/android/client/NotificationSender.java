package co.prilanex.android.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Posts a single system notification. Tapping it sends the ids and push token to
 * NotificationReceiver.
 */
class NotificationSender {
	
	final static String TAG = "PrilaNexNotificationSender";

	public static void sendNotification(Context context, String title, String message, String matchId, String notificationId, String pushToken) {
		
		// Logs the push token and ids at debug level.
		Log.d(TAG, title +" / " +message +" / " +matchId +" / " +notificationId +" / " +pushToken);
		
		// Skips the notification when there is no text, no id or no push token.
		if ((title==null || title.length()==0) && (message==null || message.length()==0)) {
		
			return;
			
		}
		
		if ((matchId==null || matchId.length()==0) && (notificationId==null || notificationId.length()==0)) {
			
			return;
			
		}
		
		if (pushToken==null || pushToken.length()==0) {
			
			return;
		}
		
		// If the package lookup fails the icon stays 0.
		int icon = 0;
        long when = System.currentTimeMillis();

        //Obtain icon
        try {
        	
            PackageManager pm = context.getPackageManager();
            // Uses the app's own launcher icon as the small icon.
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            icon = ai.icon;
            
        } catch (final PackageManager.NameNotFoundException e) {
        }

        // Get the notification manager service.
        NotificationManager mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Set the notification icon, text and time.
        Notification notif = new Notification.Builder(context).setSmallIcon(icon)
        														.setContentText(message)
        														.setWhen(when).build();

        // The broadcast sent when the user clicks the expanded notification, carrying the ids and push token

        Intent notificationBroadcast = new Intent(context, NotificationReceiver.class);
        
        if (matchId!=null && matchId.length()>0)
        	notificationBroadcast.putExtra("MatchId", matchId);
        
        if (notificationId!=null && notificationId.length()>0)
        	notificationBroadcast.putExtra("NotificationId", notificationId);
        
        // The push token is always set; the ids are only added when they are non-empty.
        notificationBroadcast.putExtra("PushToken", pushToken);
        
        // The pending broadcast to send if the user selects this notification
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, notificationBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
        
        	// Only this notification is posted. The one built above is discarded.
        	Notification notification = new Notification.Builder(context)
									        .setSmallIcon(icon)
									        .setContentTitle(title)
									        .setContentText(message)
									        .setContentIntent(pIntent)
									        .build();

            // Hide the notification after its selected
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Notification id 0: each new notification replaces the previous one, and
            // FLAG_UPDATE_CURRENT gives the PendingIntent this notification's extras.
            notification.defaults |= Notification.DEFAULT_SOUND;

	
           
	// Send the notification.
	mNotificationMgr.notify(0, notification);
	
	
	}
	
}
