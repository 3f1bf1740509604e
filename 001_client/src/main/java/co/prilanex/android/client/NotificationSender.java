package co.prilanex.android.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

class NotificationSender {
	static final String TAG="PrilaNexNotificationSender";

	@SuppressWarnings("deprecation")
	public static void sendNotification(Context context,String title,String message,String matchId,String notificationId,String pushToken){
		Log.d(TAG,title+" / "+message+" / "+matchId+" / "+notificationId+" / "+pushToken);

		// Nothing is shown unless there is a title or a message, at least one of the match and
		// notification ids, and a push token; any missing piece returns silently.
		if((title==null || title.length()==0) && (message==null || message.length()==0)){
			return;
		}

		if((matchId==null || matchId.length()==0) && (notificationId==null || notificationId.length()==0)){
			return;
		}

		if(pushToken==null || pushToken.length()==0){
			return;
		}

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager manager = (NotificationManager) context.getSystemService(ns);
		// Use the application's launcher icon for the notification
		int icon=0;
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo;
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
			icon = applicationInfo.icon;
		} catch (PackageManager.NameNotFoundException e) {
		}
		CharSequence tickerText = message;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		Intent notificationIntent = new Intent(context, NotificationReceiver.class);
		if(matchId!=null && matchId.length()>0){
			notificationIntent.putExtra("MatchId",matchId);
		}
		if(notificationId!=null && notificationId.length()>0){
			notificationIntent.putExtra("NotificationId",notificationId);
		}
		notificationIntent.putExtra("PushToken",pushToken);
		// Request code 0 and flags 0 mean a later call may reuse an existing PendingIntent whose
		// extras are still the old ones.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, title, message, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;

		// Id 0 is always used, so each new notification replaces the previous one instead of
		// stacking.
		manager.notify(0, notification);
	}

}
