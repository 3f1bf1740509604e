/*
 * Shared helpers and constants for the client: a screen-size test, lookup of activities that can
 * handle an intent, dp-to-pixel conversion, and fixed strings used as intent extra keys, action
 * codes, preference file and key names, and user-facing messages. The extra keys must match what
 * sending and receiving code put into intents; NotificationSender, for example, writes "MatchId",
 * "NotificationId" and "PushToken" literally, the same values as EXTRA_MATCH_ID,
 * EXTRA_NOTIFICATION_ID and EXTRA_PUSH_TOKEN. The preference file name for match state is also
 * used by Skin to cache its JSON. All members are static, so the class is used without an
 * instance.
 */
package co.prilanex.android.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.util.TypedValue;

import java.util.List;

class Ui
{
	/**
	 * Compares the size bits of screenLayout with LARGE, so both large and xlarge screens count as
	 * tablets.
	 */
	public static boolean isTablet(Context context) {
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}	
	
	/**
	 * True when at least one activity accepts the intent with the default category; nothing is
	 * launched.
	 */
	public static boolean isIntentAvailable(Context ctx, Intent intent)
	{
	    final PackageManager mgr = ctx.getPackageManager();
	    List<ResolveInfo> list =
	            mgr.queryIntentActivities(intent,
	                                      PackageManager.MATCH_DEFAULT_ONLY);

	    if (list.size() > 0) {
	        return true;
	    } else {
	        return false;
	    }	    
	}	
	
	/**
	 * Builds the action from this app's package name plus the suffix, so "com.example.game" is
	 * looked up as "com.example.game.cashextension.MAIN".
	 */
	public static boolean isCashIntentAvailable(Context ctx){
		String intentAction=ctx.getPackageName()+CASH_EXTENSION_ACTION_SUFFIX;
		Intent intent=new Intent(intentAction);
		Log.d("PrilaNex","Looking up "+intentAction);
		return isIntentAvailable(ctx,intent);			    
	}	
	
	
	/**
	 * Converts density-independent pixels to pixels and truncates toward zero: 10.5dp at density
	 * 1.5 is 15.75, returned as 15.
	 */
	public static int dip(Context ctx,float sizeDp){
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,sizeDp,ctx.getResources().getDisplayMetrics());
	}	
	
	/**
	 * Keys for intent extras; sender and receiver must use the same string, so changing a value
	 * breaks the code that reads it.
	 */
	public static final String EXTRA_URL="Url";
	public static final String EXTRA_MATCH_ID="MatchId";
	public static final String EXTRA_NOTIFICATION_ID="NotificationId";	
	public static final String EXTRA_SECRET="Secret";
	public static final String EXTRA_GAME_SECRET="GameSecret";
	public static final String EXTRA_PLAYER_NAME="PlayerName";
	public static final String EXTRA_PLAYER_INDEX="PlayerIndex";
	public static final String EXTRA_MAX_PLAYERS="MaxPlayers";
	public static final String EXTRA_GAME_ID="GameId";
	public static final String EXTRA_BUNDLE_ID="BundleId";
	public static final String EXTRA_STORE_ID="StoreId";
	public static final String EXTRA_NO_CASH="NoCash";
	public static final String EXTRA_HAS_CASH_EXTENSION="HasCashExtension";
	public static final String EXTRA_FINGERPRINT="Fingerprint";
	public static final String EXTRA_SCORE="Score";
	public static final String EXTRA_USERDATA="Userdata";
	public static final String EXTRA_ACTION="Action";
	public static final String EXTRA_RESULT="Result";
	public static final String EXTRA_PUSH_TOKEN="PushToken";
	public static final String EXTRA_LOCATION="Location";
	public static final String EXTRA_WEB_UI_URLS="WebUiUrls";
	public static final String EXTRA_GCM_REG_ID="PrilaNexGcmRegId";
	public static final String EXTRA_ADM_REG_ID="PrilaNexAdmRegId";
	public static final String EXTRA_DEVICE_ID="PrilaNexDeviceId";
	public static final String EXTRA_ANDROID_ID="PrilaNexAndroidId";
	public static final String EXTRA_PHONE_NUMBER="PrilaNexPhoneNumber";
	public static final String EXTRA_LAUNCH_MODE="PrilaNexLaunchMode";
	public static final String EXTRA_SERVER="PrilaNexServer";
	public static final String EXTRA_VERBOSE="PrilaNexVerbose";
	public static final String EXTRA_FOR_CASH="PrilaNexForCash";
	public static final String EXTRA_LOGGED_IN_USERNAME="LoggedInUsername";
	
	
	public static final String EXTRA_FIRST_NAME_OVERRIDE="PrilaNexFirstNameOverride";
	public static final String EXTRA_LAST_NAME_OVERRIDE="PrilaNexLastNameOverride";
	public static final String EXTRA_USERNAME_OVERRIDE="PrilaNexUsernameOverride";
	public static final String EXTRA_PHONE_NUMBER_OVERRIDE="PrilaNexPhoneNumberOverride";
	public static final String EXTRA_EMAIL_OVERRIDE="PrilaNexEmailOverride";
	public static final String EXTRA_DATE_OF_BIRTH_OVERRIDE="PrilaNexDateOfBirthOverride";	
	
	public static final String EXTRA_ALTERNATIVE_RESULT_DELIVERY="PrilaNexAlternativeResultDelivery";

	/**
	 * Action codes are compared by value; the numbers are not contiguous, so a new code must reuse
	 * none of the existing ones.
	 */
	public static final int ACTION_NONE=-1;
	public static final int ACTION_INIT=0;
	public static final int ACTION_FIND_GAME=1;
	public static final int ACTION_FORFEIT_GAME=2;
	public static final int ACTION_REPORT_GAME_FINISH=3;
	public static final int ACTION_PROLONG_GAME=5;
	public static final int ACTION_SHOW_NOTIFICATION=9;
	public static final int ACTION_SHOW_NOTIFICATION_HANDLED=10;
	public static final int ACTION_VIEW_LEADERBOARD=11;
	public static final int ACTION_DEPOSIT=12;
	public static final int ACTION_CAMPAIGNS=13;
	public static final int ACTION_CUSTOM_URL=14;
	public static final int ACTION_ABANDON_GAME=15;
	public static final int ACTION_PLAY_AGAIN=16;
	public static final int ACTION_FORCE_ABANDON_GAME=17;
	
	/**
	 * Preference file names; the match-in-progress file is shared with Skin, so keys added here
	 * must not clash with its two meta keys.
	 */
	public static final String PRILANEX_MATCH_IN_PROGRESS_PREFS = "PrilaNexMatchInProgressPrefs";
	public static final String PRILANEX_WEB_UI_RESULT_PREFS = "PrilaNexWebUiResultPrefs";

	/**
	 * Keys inside the preference files; STASHED_MATCH_ID has the same value as EXTRA_MATCH_ID, but
	 * the two live in different namespaces.
	 */
	public static final String STASHED_MATCH_ID="MatchId";
	public static final String STASHED_GCM_REG_ID="GcmRegId";
	public static final String STASHED_GCM_REG_TIMESTAMP="GcmRegTimeStamp";
	public static final String STASHED_GCM_REG_VERSION_CODE="GcmRegVersionCode";
	
	/**
	 * Text shown to the user, paired with the button labels that follow each message.
	 */
	public static final String PROGRESS_MESSAGE_LOCATION_FETCH = "Retrieving your location...";
	public static final String ERROR_MESSAGE_LOCATION_DISABLED = "Location services are not active. Please be sure that location services are active on your phone to play for cash.";
	public static final String BUTTON_LOCATION_DISABLED_ACTIVATE = "Activate";
	public static final String BUTTON_LOCATION_DISABLED_SKIP = "Skip";
	public static final String ERROR_MESSAGE_LOCATION_UNAVAILABLE = "Your location cannot be determined. Please be sure that location services are active on your phone to play for cash.";
	public static final String BUTTON_LOCATION_UNAVAILABLE_RETRY = "Retry";
	public static final String BUTTON_LOCATION_UNAVAILABLE_SKIP = "Skip";
	public static final String ERROR_MESSAGE_NO_INTERNET = "You failed to connect to the prilanex network. Please check your internet connection and try again.";
	public static final String BUTTON_NO_INTERNET_RETRY = "Retry";
	public static final String BUTTON_NO_INTERNET_RETURN = "Return";
	public static final String ERROR_MESSAGE_PRILANEX_UNAVAILABLE = "The prilanex service is temporarily unavailable. Please try again later.";
	public static final String BUTTON_PRILANEX_UNAVAILABLE_RETRY = "Retry";
	public static final String BUTTON_PRILANEX_UNAVAILABLE_RETURN = "Return";
	public static final String ERROR_MESSAGE_LOCATION_DENIED = "Prilanex is unavailable in your current location. Please see our Terms & Conditions for more information on geographical restrictions.";
	public static final String PROGRESS_MESSAGE_DOWNLOAD_CASH_EXTENSION = "Downloading PrilaNex extension...";
	
	/**
	 * Appended to the host app's package name; the action suffix is the one isCashIntentAvailable
	 * queries.
	 */
	public static final String CASH_EXTENSION_PACKAGE_SUFFIX = ".cashextension";
	public static final String CASH_EXTENSION_ACTION_SUFFIX = ".cashextension.MAIN";
	
	
	/**
	 * Compile-time constant, so code that tests it is fixed when built and cannot be switched at
	 * run time.
	 */
	public static final boolean ALLOW_GALLERY_IMAGES_FOR_KYC = false;
	public static final String ERROR_MESSAGE_NO_CAMERA_FOR_KYC = "You need camera for this action";
	public static final String BUTTON_NO_CAMERA_OK="OK";
}
