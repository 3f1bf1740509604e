package co.prilanex.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.amazon.device.messaging.ADM;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * Each instance tracks at most one current match in _playingGame, _matchId, _secret and _funGame,
 * and every path that starts a match checks _playingGame first.
 */
public class Prilanex {
    private static final String TAG = "PrilaNexClient";
    public static final String VERSION = "1.3.0";

    /**
     * These codes are passed to EventsListener.onError. SUCCESS also serves as the default
     * "Result" extra in onActivityResult.
     */
    public static final int SUCCESS = 0;
    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_NETWORK = 2;
    public static final int ERROR_LOCATION_UNAVAILABLE = 3;
    public static final int ERROR_LOCATION_DENIED = 4;
    public static final int ERROR_CONFIG = 5;
    public static final int ERROR_NOT_IN_GAME = 6;
    public static final int ERROR_ALREADY_IN_GAME = 7;
    public static final int ERROR_CANNOT_PROLONG_GAME = 8;
    public static final int ERROR_FUN_GAME_NOT_CONFIGURED = 9;
    public static final int ERROR_NOT_ENOUGH_FUNDS = 10;
    public static final int ERROR_DROPPED_FOR_INACTIVITY = 11;

    /**
     * Launch modes travel in the "PrilaNexLaunchMode" extra between the main game and its cash
     * extension, and the constructor of the launched side reads them back.
     */
    static final int LAUNCH_MODE_REGULAR = 0;
    static final int LAUNCH_MODE_FROM_NOTIFICATION = 1;
    static final int LAUNCH_MODE_FIND_GAME = 2;

    /**
     * onActivityResult ignores any other request code. The broadcast receiver passes this same
     * code when it forwards results, so forwarded results pass that check.
     */
    private static final int REQUEST_CODE = 8229;
    private static final int LOG_MAX_TEXT_LENGTH = 10000;
    private static final String SUPPORT_EMAIL = "logs@mail.example";
    /**
     * Game id prefixes that choose the server. The constructor strips them, so "qa:abc" becomes
     * game id "abc" on the QA server.
     */
    private static final String INTEGRATION_PREFIX = "integration:";
    private static final String QA_PREFIX = "qa:";
    private static final String CUSTOM_PREFIX = "custom:";

    /**
     * These values go to messageBox. FIX_LOCATION adds a button that opens the system location
     * settings.
     */
    private static final int FIX_NOTHING = 0;
    private static final int FIX_LOCATION = 1;
    /**
     * 7 * 24 * 3600 * 1000 = 604,800,000 ms, which is seven days and fits in an int, so the
     * product cannot overflow before it is widened to long in initGcm.
     */
    private static final long GCM_REG_ID_EXPIRATION_TIME = 7 * 24 * 3600 * 1000;

    /**
     * GameInfo.result takes one of these values from the "match_result" argument.
     * GAME_RESULT_UNKNOWN is used when the argument is missing or does not parse.
     */
    public static final int GAME_RESULT_LOSE = 0;
    public static final int GAME_RESULT_WIN = 1;
    public static final int GAME_RESULT_DRAW = 2;
    public static final int GAME_RESULT_UNKNOWN = 3;
    public static final int GAME_RESULT_BEST_GLOBAL_SCORE = 4;
    public static final int GAME_RESULT_BEST_PRIVATE_SCORE = 5;
    public static final int GAME_RESULT_NOT_BEST_PRIVATE_SCORE = 6;

    private Activity _context;
    /**
     * One of the WebUi server constants. Test mode chooses it first, and the game id prefixes can
     * override it.
     */
    private int _server;
    private boolean _verbose;
    /**
     * When true, WebUi is started with plain startActivity, and results arrive as local broadcasts
     * instead of activity results.
     */
    private boolean _alternativeResultDelivery;
    private Environment _environment;
    // The listeners of the latest client; a client made later replaces them.
    private static BroadcastReceiver _messageReceiver;
    private static BroadcastReceiver _gcmRegIdReceiver;
    /**
     * An empty string or null means no id is known. The id can come from preferences, from the
     * registration broadcast, or from the launching intent's extras.
     */
    private String _gcmRegId;
    private String _admRegId;
    private String _gameId;
    private String _gameSecret;
    private String _bundleId;
    private String _storeId;
    private String _deviceId;
    private String _androidId;
    private String _phoneNumber;
    private int _versionCode;
    /**
     * The SHA1 digest of the package signature as colon-separated hex. When there are several
     * signatures, the last one wins.
     */
    private String _fingerprint;
    /**
     * With _noCash set, findGame and notification launches hand off to the cash extension app, if
     * it is installed.
     */
    private boolean _noCash;
    private boolean _hasCashExtension;
    /**
     * True inside a package ending in ".cashextension". Push setup is then skipped, and closing or
     * failing WebUi results switch back to the main game.
     */
    private boolean _isCashExtension;
    private String _matchId;
    private String _secret;
    /**
     * _funGame selects the fun client over WebUi in forfeit, abandon and report calls. _secret is
     * empty for fun matches.
     */
    private boolean _funGame;
    private boolean _playingGame;
    private EventsListener _eventsListener;
    private SharedPreferences _prefs;
    /**
     * These are filled from the launch intent extras or from an ACTION_SHOW_NOTIFICATION
     * broadcast, and are forwarded to the cash extension and the notification view. Silent results
     * also set _latestMatchId, and play-again and start-game use it.
     */
    private String _latestMatchId;
    private String _latestNotificationId;
    private String _latestPushToken;
    /**
     * When set, reportGameFinish posts the score over HTTP instead of opening WebUi.
     */
    private boolean _backgroundMode;
    /**
     * Cached from silent results. playAgain(boolean) cancels while this is null or empty.
     */
    private String _playAgainPrompt;

    public class GameInfo {
        public int result;
        public String entryFee;
        public String winningAmount;
        public int playersCount;
    }

    /**
     * One entry per "players[i]" argument group. me is true only when the raw value equals "true",
     * ignoring case.
     */
    public class PlayerScore {
        public String name;
        public String score;
        public String country;
        public boolean me;
    }

    /**
     * Each of these receives submitScore whenever reportGameFinish accepts a score.
     */
    private ArrayList<LeaderboardExtension> _leaderboardExtensions = new ArrayList<LeaderboardExtension>();

    /**
     * The default instance stands until a FunGameExtension is passed in. The last one passed
     * replaces it.
     */
    private FunGameExtension _funGameExtension = new FunGameExtension();

    /**
     * Created once in the constructor from _funGameExtension, after all extensions have been
     * added.
     */
    private FunGameClient _funGameClient;

    /**
     * The casts make Java pick the typed overloads instead of calling this method again. An
     * extension of both kinds is added to both, and one of neither kind is ignored.
     */
    private void addExtension(Extension extension) {
        if (LeaderboardExtension.class.isInstance(extension)) {
            addExtension((LeaderboardExtension)extension);
        }
        if (FunGameExtension.class.isInstance(extension)) {
            addExtension((FunGameExtension)extension);
        }
    }

    private void addExtension(LeaderboardExtension extension) {
        _leaderboardExtensions.add(extension);
    }

    private void addExtension(FunGameExtension extension) {
        _funGameExtension = extension;
    }

    /**
     * Shared by every Environment.access call. A routes failure becomes ERROR_NETWORK, and a
     * cancel becomes onCanceled.
     */
    private Environment.IReturn _onEnvironmentReturn = new Environment.IReturn() {
        public void OnRoutesFailure() {
            _eventsListener.onError(ERROR_NETWORK);
        }
        public void OnCancel() {
            _eventsListener.onCanceled();
        }
    };

    /**
     * Copied as string extras into every intent that makeIntent builds. setUserInfo replaces the
     * whole set.
     */
    private Map<String, String> _userInfo = new HashMap<String, String>();

    /**
     * _verbose is forced to false outside test mode, and it is assigned only partway through the
     * constructor, so logging before that point is silent.
     */
    private void LogD(String TAG, String message) {
        if (_verbose) {
            CpLog.d(_context, TAG, message);
        }
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Writes three characters per byte with no trailing separator, so n bytes give 3n-1
     * characters, which is 59 for a 20-byte SHA1. The byte 0xAB gives v=171, v>>>4=10 for 'A' and
     * v&0x0F=11 for 'B'. The & 0xFF step turns negative bytes positive: (byte)-85 becomes 171.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 3 - 1];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            if (j < bytes.length - 1) {
                hexChars[j * 3 + 2] = ':';
            }
        }
        return new String(hexChars);
    }

    /**
     * A null context leaves every field unset. If the package lookup fails, any fields not yet
     * assigned stay unset. Each signature's digest overwrites _fingerprint, so the last one is
     * kept.
     */
    private void readPackageInfo(Context context) {
        if (context == null) {
            return;
        }
        try {
            final PackageManager packageManager = context.getPackageManager();
            _bundleId = context.getPackageName();
            LogD(TAG, "BundleId: " + _bundleId);
            _versionCode = packageManager.getPackageInfo(_bundleId, 0).versionCode;
            LogD(TAG, "VersionCode: " + _versionCode);
            Signature[] signatures = packageManager.getPackageInfo(_bundleId, PackageManager.GET_SIGNATURES)
                    .signatures;
            for (Signature signature : signatures) {
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA1");
                    byte[] digest = md.digest(signature.toByteArray());
                    _fingerprint = bytesToHex(digest);
                    LogD(TAG, "Fingerprint: " + _fingerprint);
                } catch (NoSuchAlgorithmException ex) {
                    LogD(TAG, "Failed to get APK fingerprint, no SHA1 algorithm:\n" + ex);
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            LogD(TAG, "Failed to get APK signatures:\n" + ex);
        }
    }

    /**
     * Null telephony values become "", so the intent extras are empty strings rather than null.
     * Any exception is caught and logged, and the field keeps its earlier value.
     */
    private void readDeviceInfo(Context context) {
        if (context == null) {
            return;
        }
        try {
            final TelephonyManager devManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            _deviceId = devManager.getDeviceId();
            if (_deviceId == null) {
                _deviceId = "";
            }
            LogD(TAG, "DeviceId: " + _deviceId);
            _phoneNumber = devManager.getLine1Number();
            if (_phoneNumber == null) {
                _phoneNumber = "";
            }
            LogD(TAG, "PhoneNumber: " + _phoneNumber);
        } catch (Exception ex) {
            LogD(TAG, "Failed to read Device Id: " + ex);
        }

        // This is a separate try block, so a telephony failure does not stop the ANDROID_ID read.
        try {
            _androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (_androidId == null) {
                _androidId = "";
            }
            LogD(TAG, "AndroidId: " + _androidId);
        } catch (Exception ex) {
            LogD(TAG, "Failed to get Android Id: " + ex);
        }
    }

    /**
     * Bundles identity, device, push, environment and user info into extras for the target
     * activity. It needs _environment, which the constructor creates last. User info values that
     * are null are sent as "".
     */
    private Intent makeIntent(Class<?> cls, int action) {
        Intent intent = new Intent(_context, cls);
        intent.putExtra("Action", action);
        intent.putExtra("GameId", _gameId);
        intent.putExtra("BundleId", _bundleId);
        intent.putExtra("StoreId", _storeId);
        intent.putExtra("NoCash", _noCash);
        intent.putExtra("HasCashExtension", _hasCashExtension);
        intent.putExtra("PrilaNexDeviceId", _deviceId);
        intent.putExtra("PrilaNexAndroidId", _androidId);
        intent.putExtra("PrilaNexPhoneNumber", _phoneNumber);
        intent.putExtra("Fingerprint", _fingerprint);
        intent.putExtra("Location", _environment.getLocation());
        // Routes are passed as a JSON string, and the receiving activity has to parse them again.
        intent.putExtra("WebUiUrls", _environment.getRoutes().toString());
        intent.putExtra("PrilaNexGcmRegId", _gcmRegId);
        intent.putExtra("PrilaNexAdmRegId", _admRegId);
        intent.putExtra("PrilaNexServer", _server);
        intent.putExtra("PrilaNexVerbose", _verbose);
        intent.putExtra("PrilaNexAlternativeResultDelivery", _alternativeResultDelivery);
        if (_userInfo != null) {
            for (Map.Entry<String, String> pair : _userInfo.entrySet()) {
                String key = pair.getKey();
                String value = pair.getValue();
                if (value == null) {
                    value = "";
                }
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    /**
     * Returns false only when the ADM class cannot be loaded, so the caller then falls back to
     * GCM. A cached id returns at once. Otherwise a one-off receiver waits for a SEND broadcast
     * with a non-empty "PrilaNexAdmRegId", then unregisters itself. The method returns true even
     * though that id is not known yet.
     */
    private boolean initAdm() {
        LogD(TAG, "Initializing ADM");
        boolean admAvailable;
        try {
            // The class is probed by name before any use of ADM, so on devices without the library
            // the method returns false instead of failing at the constructor call.
            Class.forName("com.amazon.device.messaging.ADM");
            admAvailable = true;
        } catch (ClassNotFoundException e) {
            admAvailable = false;
        }
        if (!admAvailable) {
            LogD(TAG, "ADM not available");
            return false;
        }

        ADM adm = new ADM(_context);
        _admRegId = adm.getRegistrationId();
        if (_admRegId != null && !_admRegId.isEmpty()) {
            LogD(TAG, "Using cached ADM reg id: " + _admRegId);
            return true;
        }

        // Unlike the GCM receiver, this one is not kept in a static field, and it stays registered
        // until a non-empty id arrives.
        LocalBroadcastManager.getInstance(_context).registerReceiver(
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent data) {
                    String regId = data.getStringExtra("PrilaNexAdmRegId");
                    if (regId == null || regId.length() <= 0) {
                        return;
                    }
                    LogD(TAG, "Registered with ADM RegId: " + regId);
                    _admRegId = regId;
                    LocalBroadcastManager.getInstance(_context).unregisterReceiver(this);
                }
            }, new IntentFilter("android.intent.action.SEND"));

        adm.startRegister();

        return true;
    }

    private boolean initGcm() {
        LogD(TAG, "Initializing GCM");
        _gcmRegId = "";
        try {
            // Reuse the stored reg ID only if it belongs to this version and has not expired.
            int regVersionCode = _prefs.getInt("GcmRegVersionCode", 0);
            long regTimestamp = _prefs.getLong("GcmRegTimeStamp", 0);
            long now = System.currentTimeMillis();
            // Zero means the value was never stored. For example, with stored version 12, current
            // version 12 and a timestamp T, the id is reused at T+6 days. At T+8 days, or when the
            // app is at version 13, _gcmRegId stays "" and the service is started.
            if (regVersionCode != 0 && regVersionCode == _versionCode
                    && regTimestamp != 0 && now < regTimestamp + GCM_REG_ID_EXPIRATION_TIME) {
                _gcmRegId = _prefs.getString("GcmRegId", "");
                LogD(TAG, "GCM RegId recovered from preferences: " + _gcmRegId);
            }

            // Register receiver
            if (_gcmRegIdReceiver != null) {
                // Only one GCM receiver exists across instances, so the newest client is the one
                // that saves ids.
                LocalBroadcastManager.getInstance(_context).unregisterReceiver(_gcmRegIdReceiver);
            }
            // The receiver is registered even when a stored id is reused, so a later registration
            // broadcast still updates both the field and the preferences.
            LocalBroadcastManager.getInstance(_context).registerReceiver(
                _gcmRegIdReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent data) {
                        String regId = data.getStringExtra("PrilaNexGcmRegId");
                        if (regId == null || regId.length() <= 0) {
                            return;
                        }
                        LogD(TAG, "Saving GCM RegId: " + regId);
                        // Remember reg ID in shared preferences.
                        _gcmRegId = regId;
                        // The version and time are saved with the id so that the check above can
                        // expire it after an update or after seven days.
                        SharedPreferences.Editor editor = _prefs.edit();
                        editor.putInt("GcmRegVersionCode", _versionCode);
                        editor.putString("GcmRegId", regId);
                        editor.putLong("GcmRegTimeStamp", System.currentTimeMillis());
                        editor.apply();
                    }
                }, new IntentFilter("android.intent.action.SEND"));
            // A known id skips the registration service.
            if (_gcmRegId.length() > 0) {
                return true;
            }

            // Start service to register with GCM.
            LogD(TAG, "Starting GCM registration service");
            _context.startService(new Intent(_context, GcmRegistrationService.class));
        } catch (Exception ex) {
            LogD(TAG, "Failed to init GCM");
            _gcmRegId = "";
            return false;
        }

        return true;
    }

    /**
     * In alternative mode there is no activity result. WebUi's reply arrives through
     * _messageReceiver, which calls onActivityResult with REQUEST_CODE.
     */
    private void startActivityForResult(Intent intent) {
        if (_alternativeResultDelivery) {
            _context.startActivity(intent);
        } else {
            _context.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * An implicit intent on "<package>.cashextension.MAIN", so package "a.b" targets action
     * "a.b.cashextension.MAIN". The constructor in the launched app reads these extras back.
     */
    private Intent makeCashExtensionIntent(int launchMode) {
        Intent launch = new Intent(_context.getPackageName() + ".cashextension.MAIN");
        launch.putExtra("PrilaNexLaunchMode", launchMode);
        launch.putExtra("PrilaNexGcmRegId", _gcmRegId);
        launch.putExtra("MatchId", _latestMatchId);
        launch.putExtra("NotificationId", _latestNotificationId);
        launch.putExtra("PushToken", _latestPushToken);
        return launch;
    }

    /**
     * The regular launch mode is used only to test whether some activity resolves the intent.
     * Other values are passed when the extension is actually launched.
     */
    private void findCashExtension() {
        String packageName = _context.getPackageName();
        _isCashExtension = packageName.endsWith(".cashextension");
        // The regular launch mode is only used to check whether something can handle the intent.
        _hasCashExtension = Ui.isIntentAvailable(_context, makeCashExtensionIntent(LAUNCH_MODE_REGULAR));
        LogD(TAG, "Is cash extension: " + _isCashExtension);
        LogD(TAG, "Has cash extension: " + _hasCashExtension);
    }

    /**
     * Finishing the current activity lets the started app replace it instead of stacking on top of
     * it.
     */
    private void substitute(Intent intent) {
        _context.startActivity(intent);
        _context.finish();
    }

    private void launchCashExtension(int launchMode) {
        substitute(makeCashExtensionIntent(launchMode));
    }

    /**
     * For example, "a.b.cashextension" becomes "a.b". It does nothing outside an extension or when
     * the main package has no launch intent.
     */
    private void launchMainGame() {
        String packageName = _context.getPackageName();
        if (!packageName.endsWith(".cashextension")) {
            LogD(TAG, "Not inside cash extension");
            return;
        }

        // cutoff .cashextension from package name.
        String mainPackageName = packageName.substring(
                0,
                packageName.length() - ".cashextension".length());
        PackageManager packageManager = _context.getPackageManager();
        Intent mainIntent = packageManager.getLaunchIntentForPackage(mainPackageName);
        if (mainIntent == null) {
            LogD(TAG, "Failed to get launch intent for package " + mainPackageName);
            return;
        }
        substitute(mainIntent);
    }

    /**
     * Uses noCash = false and alternativeResultDelivery = false.
     */
    public Prilanex(Activity context, EventsListener eventsListener,
            String gameId, String gameSecret, boolean testMode, boolean verbose,
            Extension[] extensions) {
        this(context, eventsListener, gameId, gameSecret, testMode, verbose, extensions, false, false);
    }

    /**
     * The order of steps matters. Prefixes are applied before anything uses _server. Package info
     * sets _versionCode before initGcm compares it. _prefs exists before initGcm reads it.
     * _environment is created before the launch mode dispatch, which needs makeIntent.
     */
    public Prilanex(Activity context, EventsListener eventsListener,
            String gameId, String gameSecret, boolean testMode, boolean verbose,
            Extension[] extensions, boolean noCash, boolean alternativeResultDelivery) {
        if (!testMode) {
            verbose = false;
        }
        CpLog.init(context, true);
        _noCash = noCash;
        _context = context;
        _eventsListener = eventsListener;
        _gameId = gameId;
        _gameSecret = gameSecret;
        // Test mode uses the sandbox server; the prefixes below may override either.
        _server = (testMode ? WebUi.SERVER_SANDBOX : WebUi.SERVER_PRODUCTION);
        // Reads the store id from manifest meta-data. A missing metaData bundle throws a
        // NullPointerException, which is caught, and _storeId stays null.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            _storeId = bundle.getString("co.prilanex.STORE_ID");
        } catch (PackageManager.NameNotFoundException e) {
            LogD(TAG, e.toString());
            e.printStackTrace();
        } catch (NullPointerException e) {
            LogD(TAG, e.toString());
            e.printStackTrace();
        }

        // Override server info if integration prefix exists
        if (_gameId.startsWith(INTEGRATION_PREFIX)) {
            _gameId = _gameId.substring(INTEGRATION_PREFIX.length());
            _server = WebUi.SERVER_INTEGRATION;
        }
        if (_gameId.startsWith(QA_PREFIX)) {
            _gameId = _gameId.substring(QA_PREFIX.length());
            _server = WebUi.SERVER_QA;
        }
        if (_gameId.startsWith(CUSTOM_PREFIX)) {
            _gameId = _gameId.substring(CUSTOM_PREFIX.length());
            _server = WebUi.SERVER_CUSTOM;
            // For "custom:abc@host", the part after the first "@" becomes WebUi.CUSTOM_HOST, which
            // is static and so affects all instances, and the game id becomes "abc".
            if (_gameId.contains("@")) {
                String customServer = _gameId.split("@")[1];
                WebUi.CUSTOM_HOST = customServer;
                _gameId = _gameId.split("@")[0];
            }
        }
        _verbose = verbose;
        _alternativeResultDelivery = alternativeResultDelivery;
        if (extensions != null) {
            for (Extension extension : extensions) {
                addExtension(extension);
            }
        }
        // A fun start while a match is in progress reports ERROR_ALREADY_IN_GAME. The finished
        // callback does nothing, because the forfeit, abandon and report methods close fun matches
        // themselves.
        _funGameClient = _funGameExtension.makeClient(context, new FunGameEventsListener() {
            public void onFunGameStarted(String matchId) {
                if (_playingGame) {
                    _eventsListener.onError(ERROR_ALREADY_IN_GAME);
                    return;
                }
                setCurrentFunMatch(matchId);
                _eventsListener.onGameStarted(matchId);
            }
            public void onFunGameFinished(String matchId) {
            }
        }, verbose);

        readPackageInfo(context);
        readDeviceInfo(context);

        _prefs = _context.getSharedPreferences("PrilaNexMatchInProgressPrefs", Context.MODE_PRIVATE);

        int launchMode = LAUNCH_MODE_REGULAR;
        if (Activity.class.isInstance(context)) {
            Activity activity = (Activity)context;
            Intent intent = activity.getIntent();
            String action = intent.getAction();
            Uri data = intent.getData();
            LogD(TAG, "Checking parent activity extras: " + intent.getExtras());
            if (intent.getExtras() != null) {
                // Extras from a cash-extension handoff set the launch mode and restore the push id
                // and notification state without any new registration.
                if (intent.hasExtra("PrilaNexLaunchMode")) {
                    launchMode = intent.getIntExtra("PrilaNexLaunchMode", launchMode);
                }
                if (intent.hasExtra("PrilaNexGcmRegId")) {
                    _gcmRegId = intent.getStringExtra("PrilaNexGcmRegId");
                }
                if (intent.hasExtra("MatchId")) {
                    _latestMatchId = intent.getStringExtra("MatchId");
                }
                if (intent.hasExtra("NotificationId")) {
                    _latestNotificationId = intent.getStringExtra("NotificationId");
                }
                if (intent.hasExtra("PushToken")) {
                    _latestPushToken = intent.getStringExtra("PushToken");
                }
                // A prilanex* VIEW link only turns into find-game mode when no explicit launch
                // mode was given in the extras.
                if (launchMode == LAUNCH_MODE_REGULAR && action != null && data != null) {
                    if (action.equals(Intent.ACTION_VIEW)) {
                        // Any scheme that begins with "prilanex" qualifies.
                        if (data.getScheme().startsWith("prilanex")) {
                            launchMode = LAUNCH_MODE_FIND_GAME;
                        }
                    }
                }
            }
        }
        LogD(TAG, "Launch Mode: " + launchMode);

        // This runs before push setup. Inside the extension neither ADM nor GCM is set up, and GCM
        // is tried only when initAdm returns false.
        findCashExtension();
        if (!_isCashExtension && !initAdm()) {
            initGcm();
        }

        // Listen to messages from other activities
        if (_messageReceiver != null) {
            // The receiver is static, so this drops the one registered by an earlier instance and
            // only the newest client handles broadcasts.
            LocalBroadcastManager.getInstance(_context).unregisterReceiver(_messageReceiver);
        }
        LocalBroadcastManager.getInstance(_context).registerReceiver(
            _messageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent data) {
                    // A missing "Result" reads as 0, the same value as SUCCESS.
                    int action = data.getIntExtra("Action", Ui.ACTION_NONE);
                    int result = data.getIntExtra("Result", 0);
                    LogD(TAG,
                        "Received broadcast (" + action + " -> " + result + ") " + data);
                    // Show game results.
                    if (action == Ui.ACTION_SHOW_NOTIFICATION) {
                        LogD(TAG, "Showing game results");
                        // These values are stored before viewNotification runs, because
                        // startViewNotificationActivity reads them.
                        _latestNotificationId = data.getStringExtra("NotificationId");
                        _latestMatchId = data.getStringExtra("MatchId");
                        _latestPushToken = data.getStringExtra("PushToken");
                        Intent broadcast = new Intent(Intent.ACTION_VIEW);
                        // The handled reply is sent synchronously to other listeners before this
                        // activity is reordered to the front.
                        broadcast.putExtra("Action", Ui.ACTION_SHOW_NOTIFICATION_HANDLED);
                        LocalBroadcastManager.getInstance(_context)
                                .sendBroadcastSync(broadcast);

                        // Bring this activity back to the front.
                        Intent refresh = new Intent();
                        refresh.setClass(_context, _context.getClass());
                        refresh.addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // Request code 0 with flags 0. If sending fails, the failure is only
                        // logged, and viewNotification below still runs.
                        PendingIntent pendingRefresh =
                                PendingIntent.getActivity(_context, 0, refresh, 0);
                        try {
                            pendingRefresh.send();
                        } catch (PendingIntent.CanceledException ex) {
                            LogD(TAG, ex + "");
                        }
                        viewNotification();
                    }
                    // In alternative mode every broadcast, including a notification broadcast just
                    // handled above, is forwarded as an activity result. data is never null here.
                    if (_alternativeResultDelivery) {
                        onActivityResult(REQUEST_CODE, result, data);
                    }
                }
            }, new IntentFilter("android.intent.action.SEND"));

        // The environment is created last among the setup steps. Every access call and makeIntent
        // depend on it, so the launch dispatch below must follow it.
        _environment = new Environment(_context, _server, _verbose);
        LogD(TAG, "Initialized");

        // A notification launch in a no-cash game with an installed extension hands off to that
        // extension. Otherwise the notification opens here.
        if (launchMode == LAUNCH_MODE_FROM_NOTIFICATION) {
            if (_noCash && _hasCashExtension) {
                launchCashExtension(LAUNCH_MODE_FROM_NOTIFICATION);
            } else {
                viewNotification();
            }
        } else if (launchMode == LAUNCH_MODE_FIND_GAME) {
            findGame();
        } else {
            // Only a regular launch in alternative mode calls WebUi.reSendResults.
            // onActivityResult calls WebUi.discardResults once it has handled an action.
            if (_alternativeResultDelivery) {
                WebUi.reSendResults(_context);
            }
        }
    }

    /**
     * The host activity must forward its results here. Another request code or null data is
     * ignored. Every accepted result first reports login state: a non-empty "LoggedInUsername"
     * gives onLogIn, and anything else gives onLogOut, even for actions unrelated to login.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogD(TAG, "onActivityResult " + requestCode + " -> " + resultCode);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        if (data == null) {
            return;
        }
        String username = data.getStringExtra("LoggedInUsername");
        if (username != null && !username.equals("")) {
            _eventsListener.onLogIn(username);
        } else {
            _eventsListener.onLogOut();
        }
        int action = data.getIntExtra("Action", Ui.ACTION_NONE);
        int result = data.getIntExtra("Result", SUCCESS);
        if (action == Ui.ACTION_PROLONG_GAME
                || action == Ui.ACTION_FIND_GAME
                || action == Ui.ACTION_PLAY_AGAIN
                || action == Ui.ACTION_FORFEIT_GAME
                || action == Ui.ACTION_ABANDON_GAME
                || action == Ui.ACTION_FORCE_ABANDON_GAME
                || action == Ui.ACTION_REPORT_GAME_FINISH
                || action == Ui.ACTION_SHOW_NOTIFICATION)
        {
            // An async game is stashed in preferences so it can be prolonged. Because
            // RESULT_ASYNC_GAME_READY is not RESULT_SYNC_GAME_FOUND, control then reaches
            // onWebUiReturned, where this result simply breaks.
            if (result == WebUi.RESULT_ASYNC_GAME_READY) {
                if (_playingGame) {
                    // HINT: Player already in game, cannot start a new game.
                    _eventsListener.onError(ERROR_ALREADY_IN_GAME);
                    return;
                }
                String matchId = data.getStringExtra("MatchId");
                String secret = data.getStringExtra("Secret");
                setCurrentMatch(matchId, secret, true);
                _eventsListener.onGameStarted(matchId);
            }
            // A sync game removes any stored match id. Player index 0, which is also the value
            // when the extra is missing, counts as the creator. Any other index counts as joining.
            if (result == WebUi.RESULT_SYNC_GAME_FOUND) {
                if (_playingGame) {
                    // HINT: Player already in game, cannot start a new game.
                    _eventsListener.onError(ERROR_ALREADY_IN_GAME);
                    return;
                }
                String matchId = data.getStringExtra("MatchId");
                String secret = data.getStringExtra("Secret");
                String playerName = data.getStringExtra("PlayerName");
                int playerIndex = data.getIntExtra("PlayerIndex", 0);
                int maxPlayers = data.getIntExtra("MaxPlayers", 0);
                setCurrentMatch(matchId, secret, false /*stash*/);
                if (playerIndex == 0) {
                    _eventsListener.onGameCreated(matchId, playerName, maxPlayers);
                } else {
                    _eventsListener.onGameJoined(matchId, playerName);
                }
            } else {
                onWebUiReturned(result);
            }
        }
        // This covers any action, including deposit or leaderboard views, that are not in the list
        // above.
        if (action != Ui.ACTION_NONE) {
            // Prevent processing of outdated results.
            WebUi.discardResults(_context);
        }
    }

    /**
     * Replaces all six override values. They are sent with every later intent, and null values are
     * sent as "".
     */
    public void setUserInfo(String firstName, String lastName,
            String username, String email, String dateOfBirth, String phoneNumber) {
        _userInfo.clear();
        _userInfo.put("PrilaNexFirstNameOverride", firstName);
        _userInfo.put("PrilaNexLastNameOverride", lastName);
        _userInfo.put("PrilaNexUsernameOverride", username);
        _userInfo.put("PrilaNexEmailOverride", email);
        _userInfo.put("PrilaNexDateOfBirthOverride", dateOfBirth);
        _userInfo.put("PrilaNexPhoneNumberOverride", phoneNumber);
    }

    /**
     * "MatchId" exists only after an async game was stashed and before a sync game, a reset or a
     * forfeit removes it. This applies the same checks as prolongGame and also requires that no
     * match is in progress.
     */
    public boolean canProlongGame() {
        return !_noCash && !_playingGame && _prefs != null && _prefs.contains("MatchId");
    }

    private void startProlongGameActivity() {
        Intent intent = makeIntent(WebUi.class, Ui.ACTION_PROLONG_GAME);
        // Resumes the stored match id, not _matchId, which may be empty after a reset.
        intent.putExtra("MatchId", _prefs.getString("MatchId", ""));
        intent.putExtra("GameSecret", _gameSecret);
        startActivityForResult(intent);
    }

    /**
     * The match and notification ids are added only when they are non-empty. The push token is
     * always added and may be null.
     */
    private void startViewNotificationActivity() {
        Intent intent = makeIntent(WebUi.class, Ui.ACTION_SHOW_NOTIFICATION);
        intent.putExtra("GameSecret", _gameSecret);
        if (_latestMatchId != null && _latestMatchId.length() > 0) {
            intent.putExtra("MatchId", _latestMatchId);
        }
        if (_latestNotificationId != null && _latestNotificationId.length() > 0) {
            intent.putExtra("NotificationId", _latestNotificationId);
        }
        intent.putExtra("PushToken", _latestPushToken);
        startActivityForResult(intent);
    }

    /**
     * Unlike canProlongGame, this does not check _playingGame.
     */
    public void prolongGame() {
        if (_noCash || _prefs == null || !_prefs.contains("MatchId")) {
            _eventsListener.onError(ERROR_CANNOT_PROLONG_GAME);
            return;
        }
        _environment.access(new Environment.IContinue() {
            public void OnContinue(Location location, JSONObject routes) {
                startProlongGameActivity();
            }
        }, _onEnvironmentReturn);
    }

    /**
     * findGame passes forCash false, and findGameForCash passes true.
     */
    private void startFindGameActivity(boolean forCash) {
        Intent intent = makeIntent(WebUi.class, Ui.ACTION_FIND_GAME);
        // Use client game id and secret here.
        intent.putExtra("PrilaNexForCash", forCash);
        intent.putExtra("GameId", _gameId);
        intent.putExtra("GameSecret", _gameSecret);
        startActivityForResult(intent);
    }

    private void startPlayAgainActivity() {
        Intent intent = makeIntent(WebUi.class, Ui.ACTION_PLAY_AGAIN);
        // Use client game id and secret here.
        intent.putExtra("PrilaNexForCash", true);
        intent.putExtra("GameId", _gameId);
        intent.putExtra("GameSecret", _gameSecret);
        startActivityForResult(intent);
    }

    /**
     * No environment access is made here. A started match reaches the listener through
     * onFunGameStarted in the constructor.
     */
    void findGameForFun() {
        if (!_funGameClient.enabled()) {
            _eventsListener.onError(ERROR_FUN_GAME_NOT_CONFIGURED);
        } else {
            _funGameClient.start();
        }
    }

    /**
     * Runs the WebUi play-again flow. It is reached from the RESULT_PLAY_AGAIN result, unlike
     * playAgain(boolean), which posts in the background.
     */
    void playAgain() {
        _environment.access(new Environment.IContinue() {
            public void OnContinue(Location location, JSONObject routes) {
                startPlayAgainActivity();
            }
        }, _onEnvironmentReturn);
    }

    void findGameForCash() {
        _environment.access(new Environment.IContinue() {
            public void OnContinue(Location location, JSONObject routes) {
                startFindGameActivity(true /*forCash*/);
            }
        }, _onEnvironmentReturn);
    }

    /**
     * In a no-cash game with an installed extension, the extension is launched and this activity
     * finishes. Otherwise WebUi opens a search that is not for cash.
     */
    public void findGame() {
        if (_noCash && _hasCashExtension) {
            launchCashExtension(LAUNCH_MODE_FIND_GAME);
            return;
        }
        _environment.access(new Environment.IContinue() {
            public void OnContinue(Location location, JSONObject routes) {
                startFindGameActivity(false /*forCash*/);
            }
        }, _onEnvironmentReturn);
    }

    /**
     * Preferences are not touched, so a stashed cash match id stays available for prolonging.
     */
    private void setCurrentFunMatch(String matchId) {
        _funGame = true;
        _matchId = matchId;
        _secret = "";
        _playingGame = true;
    }

    /**
     * stash=true saves the id for prolonging, and false removes it. apply() writes asynchronously.
     * The in-memory state is set even when _prefs is null.
     */
    private void setCurrentMatch(String matchId, String secret, boolean stash) {
        if (_prefs != null) {
            if (stash) {
                LogD(TAG, "Saving matchId " + matchId + " to prefs");
                SharedPreferences.Editor editor = _prefs.edit();
                editor.putString("MatchId", matchId);
                editor.apply();
            } else {
                LogD(TAG, "Removing matchId from prefs");
                SharedPreferences.Editor editor = _prefs.edit();
                editor.remove("MatchId");
                editor.apply();
            }
        }
        _funGame = false;
        _matchId = matchId;
        _secret = secret;
        _playingGame = true;
    }

    /**
     * Clears both the stored id and the in-memory match, so canProlongGame is false afterwards.
     */
    private void resetCurrentMatch() {
        if (_prefs != null) {
            LogD(TAG, "Removing matchId from prefs");
            SharedPreferences.Editor editor = _prefs.edit();
            editor.remove("MatchId");
            editor.apply();
        }
        _funGame = false;
        _matchId = "";
        _secret = "";
        _playingGame = false;
    }

    /**
     * In both branches the listener is told the match finished and the state is reset right away,
     * without waiting for WebUi. WebUi's later result therefore arrives when no match is in
     * progress.
     */
    public void forfeitGame() {
        if (!_playingGame) {
            _eventsListener.onError(ERROR_NOT_IN_GAME);
            return;
        }
        if (_funGame) {
            _funGameClient.forfeit();
            _eventsListener.onGameFinished(_matchId);
            resetCurrentMatch();
        } else {
            // The intent is built before resetCurrentMatch, which clears _matchId and _secret.
            Intent intent = makeIntent(WebUi.class, Ui.ACTION_FORFEIT_GAME);
            intent.putExtra("MatchId", _matchId);
            intent.putExtra("Secret", _secret);
            intent.putExtra("GameSecret", _gameSecret);
            startActivityForResult(intent);

            _eventsListener.onGameFinished(_matchId);
            resetCurrentMatch();
        }
    }

    /**
     * This follows the same pattern as forfeitGame, with the abandon action and the fun client's
     * abandon call.
     */
    public void abandonGame() {
        if (!_playingGame) {
            _eventsListener.onError(ERROR_NOT_IN_GAME);
            return;
        }
        if (_funGame) {
            _funGameClient.abandon();
            _eventsListener.onGameFinished(_matchId);
            resetCurrentMatch();
        } else {
            Intent intent = makeIntent(WebUi.class, Ui.ACTION_ABANDON_GAME);
            intent.putExtra("MatchId", _matchId);
            intent.putExtra("Secret", _secret);
            intent.putExtra("GameSecret", _gameSecret);
            startActivityForResult(intent);

            _eventsListener.onGameFinished(_matchId);
            resetCurrentMatch();
        }
    }

    /**
     * This follows the same pattern as forfeitGame, with the force-abandon action and the fun
     * client's forceAbandon call.
     */
    public void forceAbandonGame() {
        if (!_playingGame) {
            _eventsListener.onError(ERROR_NOT_IN_GAME);
            return;
        }
        if (_funGame) {
            _funGameClient.forceAbandon();
            _eventsListener.onGameFinished(_matchId);
            resetCurrentMatch();
        } else {
            Intent intent = makeIntent(WebUi.class, Ui.ACTION_FORCE_ABANDON_GAME);
            intent.putExtra("MatchId", _matchId);
            intent.putExtra("Secret", _secret);
            intent.putExtra("GameSecret", _gameSecret);
            startActivityForResult(intent);

            _eventsListener.onGameFinished(_matchId);
            resetCurrentMatch();
        }
    }

    /**
     * Passes an empty userdata string.
     */
    public void reportGameFinish(final int score) {
        reportGameFinish(score, "");
    }

    /**
     * Fun matches and the WebUi path report the finish and reset right away. In background mode,
     * ReportGameFinishTask does this in onPostExecute, and the match stays current until the
     * request returns. Leaderboard extensions get the score in all three paths, but not when no
     * match is in progress.
     */
    public void reportGameFinish(final int score, final String userdata) {
        if (!_playingGame) {
            _eventsListener.onError(ERROR_NOT_IN_GAME);
            return;
        }
        if (_funGame) {
            _funGameClient.finish(score);
            _eventsListener.onGameFinished(_matchId);
            resetCurrentMatch();
        } else if (_backgroundMode) {
            // The task is created and executed on the UI thread, whichever thread called this
            // method.
            _context.runOnUiThread(new Runnable() {
                public void run() {
                    Log.d(TAG, "Starting background score reporting");
                    new ReportGameFinishTask(score, userdata).execute();
                }
            });
        } else {
            Intent intent = makeIntent(WebUi.class, Ui.ACTION_REPORT_GAME_FINISH);
            intent.putExtra("MatchId", _matchId);
            intent.putExtra("Secret", _secret);
            intent.putExtra("GameSecret", _gameSecret);
            intent.putExtra("Score", score);
            intent.putExtra("Userdata", userdata);
            startActivityForResult(intent);

            _eventsListener.onGameFinished(_matchId);
            resetCurrentMatch();
        }

        // Report score to leaderboard plugins.
        for (LeaderboardExtension extension : _leaderboardExtensions) {
            extension.submitScore(score);
        }
    }

    /**
     * Passes the current match id, which is "" after a reset.
     */
    public void viewLeaderboard() {
        _environment.access(new Environment.IContinue() {
            public void OnContinue(Location location, JSONObject routes) {
                Intent intent = makeIntent(WebUi.class, Ui.ACTION_VIEW_LEADERBOARD);
                intent.putExtra("MatchId", _matchId);
                startActivityForResult(intent);
            }
        }, _onEnvironmentReturn);
    }

    public void deposit() {
        _environment.access(new Environment.IContinue() {
            public void OnContinue(Location location, JSONObject routes) {
                Intent intent = makeIntent(WebUi.class, Ui.ACTION_DEPOSIT);
                startActivityForResult(intent);
            }
        }, _onEnvironmentReturn);
    }

    /**
     * Opens the WebUi campaigns action after environment access.
     */
    private void campaigns() {
        _environment.access(new Environment.IContinue() {
            public void OnContinue(Location location, JSONObject routes) {
                Intent intent = makeIntent(WebUi.class, Ui.ACTION_CAMPAIGNS);
                startActivityForResult(intent);
            }
        }, _onEnvironmentReturn);
    }

    /**
     * ReportGameFinishTask uses this for a "custom-results-redirect" result, after the match has
     * been reset.
     */
    private void customUrl(final String url) {
        _environment.access(new Environment.IContinue() {
            public void OnContinue(Location location, JSONObject routes) {
                Intent intent = makeIntent(WebUi.class, Ui.ACTION_CUSTOM_URL);
                intent.putExtra("Url", url);
                startActivityForResult(intent);
            }
        }, _onEnvironmentReturn);
    }

    /**
     * Affects only how reportGameFinish delivers scores. It logs through Log.d whatever the value
     * of verbose.
     */
    public void setBackgroundMode(boolean background) {
        Log.d(TAG, "Setting background mode: " + background);
        _backgroundMode = background;
    }

    /**
     * Needs a prompt cached from an earlier silent result, and otherwise cancels. Choosing "No" in
     * the dialog calls no listener method. With silent set, PlayAgainTask starts without asking.
     */
    public void playAgain(boolean silent) {
        if (_playAgainPrompt == null || _playAgainPrompt.isEmpty()) {
            // Prompt should contain cached prompt shown to user when results screen
            // was requested from prilanex UI.
            _eventsListener.onCanceled();
            return;
        }
        if (!silent) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            builder.setTitle("Prilanex")
                    .setMessage(_playAgainPrompt)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            _context.runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.d(TAG, "Starting background play again from message box");
                                    new PlayAgainTask().execute();
                                }
                            });
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    }).show();
        } else {
            Log.d(TAG, "Starting background play again directly");
            _context.runOnUiThread(new Runnable() {
                public void run() {
                    new PlayAgainTask().execute();
                }
            });
        }
    }

    /**
     * Only writes one log line and sends nothing.
     */
    public void sendLog() {
        Log.d(TAG, "Disabled for security reasons");
    }

    /**
     * Uses the _latestMatchId, _latestNotificationId and _latestPushToken values that are current
     * when the environment continues.
     */
    private void viewNotification() {
        _environment.access(new Environment.IContinue() {
            public void OnContinue(Location location, JSONObject routes) {
                startViewNotificationActivity();
            }
        }, _onEnvironmentReturn);
    }

    /**
     * Always offers a "Return" button that only closes the dialog. FIX_LOCATION adds a second
     * button that opens location settings.
     */
    private void messageBox(String message, int fix) {
        AlertDialog.Builder alert = new AlertDialog.Builder(_context);
        alert.setMessage(message);
        alert.setTitle("PrilaNex");
        alert.setNegativeButton("Return", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        if (fix == FIX_LOCATION) {
            alert.setPositiveButton("Location Settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    _context.startActivity(intent);
                }
            });
        }
        alert.setCancelable(true);
        alert.create().show();
    }

    /**
     * Maps a WebUi result to listener calls. Inside the cash extension, the closed, error, denied
     * and cannot-prolong cases switch back to the main game after reporting. Any value not listed
     * gives ERROR_UNKNOWN.
     */
    private void onWebUiReturned(int result) {
        Log.d(TAG, "onWebUiReturned " + result);
        switch (result) {
            // This case is reached from onActivityResult after the game has already started, so
            // nothing more happens here.
            case WebUi.RESULT_ASYNC_GAME_READY:
                break;
            case WebUi.RESULT_CLOSED:
                // Canceled.
                _eventsListener.onCanceled();
                if (_isCashExtension) {
                    launchMainGame();
                }
                break;
            case WebUi.RESULT_PAGE_LOAD_ERROR:
                // Network error.
                messageBox("The prilanex service is temporarily unavailable."
                    + " Please try again later.", FIX_NOTHING);
                _eventsListener.onError(ERROR_NETWORK);
                if (_isCashExtension) {
                    launchMainGame();
                }
                break;
            case WebUi.RESULT_LOCATION_DENIED:
                // Location access denied.
                messageBox("Prilanex is unavailable in your current location."
                    + " Please see our Terms & Conditions for more information on geographical restrictions.",
                     FIX_NOTHING);
                _eventsListener.onError(ERROR_LOCATION_DENIED);
                if (_isCashExtension) {
                    launchMainGame();
                }
                break;
            case WebUi.RESULT_CANNOT_PROLONG_GAME:
                // Player is not in game.
                resetCurrentMatch();
                _eventsListener.onError(ERROR_CANNOT_PROLONG_GAME);
                if (_isCashExtension) {
                    launchMainGame();
                }
                break;
            case WebUi.RESULT_PLAY_AGAIN:
                playAgain();
                break;
            case WebUi.RESULT_PLAY_FOR_FUN:
                findGameForFun();
                break;
            case WebUi.RESULT_OPEN_CASH_GAME:
                // The flag is set before launching, so later findGame calls in a no-cash game also
                // hand off.
                _hasCashExtension = true;
                launchCashExtension(LAUNCH_MODE_FIND_GAME);
                break;
            default:
                _eventsListener.onError(ERROR_UNKNOWN);
                break;
        }
    }
    
    public class PlayAgainTask extends HttpPostTask {
        @Override
        protected String makeUrl() {
            return WebUi.makePlayAgainUrl(_environment.getRoutes(), _server, _latestMatchId);
        }

        @Override
        protected String makeArgs() {
            return WebUi.makeArgsString(
                "match_id", _latestMatchId,
                "silent", "1");
        }

        @Override
        protected void onPostExecute(String url) {
             super.onPostExecute(url);
             LogD(TAG, "Background play again finished: " + url);
             String scheme = WebUi.getUrlScheme(url);
             scheme = scheme.replace('_','-');
             Map<String, String> args = WebUi.getUrlArgs(url);
             // Both match_id and secret are needed. Without them no listener call is made. A match
             // already in progress blocks the new one.
             if (scheme.equals("prilanex://play") && args.containsKey("match_id") && args.containsKey("secret")) {
                String matchId = args.get("match_id");
                String secret = args.get("secret");
                if (_playingGame) {
                    // HINT: Player already in game, cannot start a new game.
                    _eventsListener.onError(ERROR_ALREADY_IN_GAME);
                } else {
                    setCurrentMatch(matchId, secret, true);
                    _eventsListener.onGameStarted(matchId);
                }
             }
             // Not enough funds clears the stored match as well, so it cannot be prolonged.
             if (scheme.equals("prilanex://not-enough-funds")) {
                 resetCurrentMatch();
                 _eventsListener.onError(ERROR_NOT_ENOUGH_FUNDS);
             }
        }
    }

    /**
     * The task runs on the UI thread and requests the start of _latestMatchId.
     */
    public void startGame() {
        LogD(TAG, "Starting game");
        _context.runOnUiThread(new Runnable() {
            public void run() {
                new StartGameTask().execute();
            }
        });
    }

    /**
     * Unlike the POST tasks, the scheme keeps its underscores here. A missing match_id falls back
     * to _latestMatchId, and a missing secret falls back to "". On not enough funds, forfeitGame
     * reports ERROR_NOT_IN_GAME when no match is in progress.
     */
    public class StartGameTask extends HttpGetTask {
        @Override
        protected String makeUrl() {
            return WebUi.makeStartGameUrl(_environment.getRoutes(), _server, _latestMatchId);
        }

        @Override
        protected void onPostExecute(String redirect) {
             super.onPostExecute(redirect);
             String scheme = WebUi.getUrlScheme(redirect);
             if (scheme.equals("prilanex://play")) {
                Map<String, String> args = WebUi.getUrlArgs(redirect);
                setCurrentMatch(getStringArg(args, "match_id", _latestMatchId), getStringArg(args, "secret", ""), true);
                _eventsListener.onGameStarted(_matchId);
             }
             if (scheme.equals("prilanex://not-enough-funds")) {
                 forfeitGame();
             }
        }
    }

    /**
     * The score is sent as a decimal string. makeUrl and makeArgs run in doInBackground, so they
     * read _matchId and _secret when the request is made.
     */
    public class ReportGameFinishTask extends HttpPostTask {
        String _score;
        String _userdata;
        public ReportGameFinishTask(Integer score, String userdata) {
            _score = Integer.toString(score);
            _userdata = userdata;
        }

        @Override
        protected String makeUrl() {
            return WebUi.makeReportGameFinishUrl(_environment.getRoutes(), _server, _matchId);
        }
        @Override
        protected String makeArgs() {
            return WebUi.makeArgsString(
                "match_score[score]", _score,
                "match_score[secret]", _secret,
                "match_score[userdata]", _userdata,
                "silent", "1");
        }
        @Override
        protected void onPostExecute(String url) {
             super.onPostExecute(url);
             LogD(TAG, "Background score reporting finished: " + url);
             String scheme = WebUi.getUrlScheme(url);
             scheme = scheme.replace('_','-');
             Map<String, String> args = WebUi.getUrlArgs(url);
             // Builds GameInfo and the player list from the redirect arguments, then ends the
             // match and delivers the result.
             if (scheme.equals("prilanex://silent-results")) {
                 LogD(TAG, "Parsing silent results marker");
                 GameInfo gameInfo = new GameInfo();
                 gameInfo.result = getIntArg(args, "match_result", GAME_RESULT_UNKNOWN);
                 ArrayList<PlayerScore> playersScore = new ArrayList<PlayerScore>();
                 // The prompt is cached for playAgain(boolean). The default text is used when the
                 // argument is missing.
                 _playAgainPrompt = getUrlDecodedStringArg(args, "play_again_prompt", "Confirm you want to play again with same entry fee");
                 gameInfo.entryFee = getUrlDecodedStringArg(args, "entry_fee", "");
                 gameInfo.winningAmount = getUrlDecodedStringArg(args, "winning_amount", "");
                 gameInfo.playersCount = getIntArg(args, "players_count", 0);
                 // _latestMatchId is replaced, with "" when the argument is missing, so a later
                 // play-again or start-game targets this finished match.
                 _latestMatchId = getStringArg(args, "match_id", "");
                 // Players are read from index 0 until the first index whose name or score is
                 // empty, up to 100. With players[0][name], players[0][score] and only
                 // players[1][name], the list holds one player.
                 for (int index = 0; index < 100; ++index) {
                     String nameKey = "players[%][name]".replaceAll("%", index + "");
                     String scoreKey = "players[%][score]".replaceAll("%", index + "");
                     String meKey = "players[%][me]".replaceAll("%", index + "");
                     String countryKey = "players[%][country]".replaceAll("%", index + "");
                     PlayerScore playerScore = new PlayerScore();
                     playerScore.name = getUrlDecodedStringArg(args, nameKey, "");
                     playerScore.score = getUrlDecodedStringArg(args, scoreKey, "");
                     // The me flag is compared raw, without URL-decoding, unlike the other fields.
                     playerScore.me = getStringArg(args, meKey, "").toLowerCase().equals("true");
                     playerScore.country = getUrlDecodedStringArg(args, countryKey, "");
                     if (playerScore.name.length() == 0 || playerScore.score.length() == 0) {
                         break;
                     } else {
                         playersScore.add(playerScore);
                     }
                 }

                 // HINT: Reset current match and call result listener.
                 _eventsListener.onGameFinished(_latestMatchId);
                 resetCurrentMatch();
                 // The player list may be empty when no players[0] arguments are present.
                 _eventsListener.onGameResult(_latestMatchId, gameInfo, playersScore);
             } else if (scheme.equals("prilanex://custom-results-redirect")) {
                 LogD(TAG, "Parsing redirect marker");

                 // HINT: Reset current match and call result listener.
                 _eventsListener.onGameFinished(_matchId);
                 resetCurrentMatch();

                 // The "url" argument is decoded as UTF-8. If decoding is not supported, the raw
                 // value is passed on.
                 String redirect = args.get("url");
                 try {
                     redirect = URLDecoder.decode(redirect, "UTF-8") ;
                 } catch (UnsupportedEncodingException e) {
                     // Ignore, pass values as is.
                 }
                 customUrl(redirect);
             } else {
                 // HINT: Reset to notify observers.
                 _eventsListener.onGameFinished(_matchId);
                 resetCurrentMatch();
                 LogD(TAG, "Unknown scheme: " + scheme);
             }
        }
    }
    
    /**
     * The task's result is the redirect location: "" when the response is not a 302 with a
     * Location header, and null when the request fails.
     */
    public abstract class HttpTask extends AsyncTask<String, Void, String> {
        public void resetHeaders(HttpRequestBase request) {
            // The session cookie comes from a separate prefs file, "PrilaNexPrefs", not the match
            // prefs used elsewhere.
            SharedPreferences prefs = _context.getSharedPreferences("PrilaNexPrefs", Context.MODE_PRIVATE);
            // Sends "_session_id=" with an empty value when no session is stored. setHeader
            // replaces any earlier header with the same name.
            String sessionId = prefs.getString("SessionId", "");
            Log.d(TAG, "Setting sessionId for background request");
            request.setHeader("Cookie", "_session_id=" + sessionId);
            request.setHeader("Prilanex-SDK", VERSION + "/Android");
        }
    }

    /**
     * execute's arguments are ignored, and the URL comes from makeUrl on the background thread.
     * The response body is only logged. Only the 302 Location is returned.
     */
    public abstract class HttpGetTask extends HttpTask {
        static final String TAG = "PrilanexHttpGet";
        protected abstract String makeUrl();
        protected String doInBackground(String... urls) {
            String url = makeUrl();
            String loadedPage = "";
            String redirect = "";
            DefaultHttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            resetHeaders(httpGet);
            setRedirectHandler(client);
            try {
                LogD(TAG, "Method: " + httpGet.getMethod());
                LogD(TAG, "Url: " + httpGet.getURI().toString());
                LogD(TAG, "Headers: ");
                for (Header h : httpGet.getAllHeaders()) {
                    LogD(TAG, "  " + h.getName() + " = " + h.getValue());
                }
                HttpResponse response = client.execute(httpGet);
                loadedPage = getLoadedPage(response);
                redirect = getRedirect(response);
                Log.d(TAG, "Get response body: " + loadedPage);
            } catch (Exception e) {
                LogD(TAG, "Failed to load web page: \n" + e.toString());
                return null;
            }
            return redirect;
        }
    }

    /**
     * The body comes from makeArgs, converted to bytes with the platform default charset. The HMAC
     * headers are computed over exactly those bytes, so the body must not change after signing. A
     * signing failure returns null before any request is sent.
     */
    public abstract class HttpPostTask extends HttpTask {
        static final String TAG = "PrilanexHttpPost";
        protected abstract String makeUrl();
        protected abstract String makeArgs();
        protected String doInBackground(String... urls) {
            String url = makeUrl();
            String loadedPage = "";
            String redirect = "";
            DefaultHttpClient client = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            String argsStr = makeArgs();
            byte[] body = argsStr.getBytes();
            httpPost.setEntity(new ByteArrayEntity(body));
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            try {
                Environment.SetHMACHeaders(httpPost, body, _gameSecret, _gameId, "application/x-www-form-urlencoded");
            } catch (SignatureException e) {
                LogD(TAG, "Failed to set HMAC headers: \n" + e.getMessage());
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                LogD(TAG, "Failed to set HMAC headers: \n" + e.getMessage());
                e.printStackTrace();
                return null;
            }
            // Session and SDK headers are added after the HMAC headers.
            resetHeaders(httpPost);
            setRedirectHandler(client);
            try {
                LogD(TAG, "Method: " + httpPost.getMethod());
                LogD(TAG, "Url: " + httpPost.getURI().toString());
                LogD(TAG, "Headers: ");
                for (Header h : httpPost.getAllHeaders()) {
                    LogD(TAG, "  " + h.getName() + " = " + h.getValue());
                }
                LogD(TAG, "Body:\n" + argsStr);
                HttpResponse response = client.execute(httpPost);
                loadedPage = getLoadedPage(response);
                redirect = getRedirect(response);
                LogD(TAG, "Response:\n" + loadedPage);
            } catch (Exception e) {
                LogD(TAG, "Failed to load web page: \n" + e.getMessage());
                e.printStackTrace();
                return null;
            }
            LogD(TAG, "Redirect: " + redirect);
            return redirect;
        }
    }
    
    /**
     * Only status 302 counts, so other redirect codes give "". A 302 without a Location header
     * also gives "".
     */
    private static String getRedirect(HttpResponse response) {
        if(response.getStatusLine().getStatusCode() != 302) {
            return "";
        }
        if (response.getFirstHeader("Location") == null) {
            return "";
        }
        return response.getFirstHeader("Location").getValue();
    }
    
    /**
     * Lines are joined without their line breaks, so "a\nb" becomes "ab". An IOException gives "".
     * The reader uses the platform default charset.
     */
    private static String getLoadedPage(HttpResponse response) {
        String loadedPage = "";
        InputStream content = null;
        try {
            content = response.getEntity().getContent();
            BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
            String s = "";
            while ((s = buffer.readLine()) != null) {
                loadedPage += s;
            }
        } catch (IOException e) {
            loadedPage = "";
        }
        return loadedPage;
    }

    private static void setRedirectHandler(DefaultHttpClient client) {
        client.setRedirectHandler(new DefaultRedirectHandler() {
                @Override
                public boolean isRedirectRequested(HttpResponse response, HttpContext httpContext) {
                    try {
                        String redirect = getRedirect(response);
                        if (redirect.startsWith("prilanex://")) {
                            return false;
                        }
                        return super.isRedirectRequested(response, httpContext);	
                    } catch (Exception ex) {
                        return false;
                    }
                }
        });
    }
    
    /**
     * Returns the stored value when the key is present, even if that value is null.
     */
    private static String getStringArg(Map<String, String> args, String name, String defaultValue) {
        if (args.containsKey(name)) {
            return args.get(name);
        } else {
            return defaultValue;
        }
    }
    
    /**
     * Decodes as UTF-8, so "+" becomes a space and %XX sequences become characters. For example,
     * "Hello+world%21" becomes "Hello world!".
     */
    private static String getUrlDecodedStringArg(Map<String, String> args, String name, String defaultValue) {
        try {
            if (args.containsKey(name)) {
                return URLDecoder.decode(args.get(name), "UTF-8");
            } else {
                return defaultValue;
            }
        } catch (UnsupportedEncodingException e) {
            return defaultValue;
        }
    }
    
    /**
     * A missing key or any parse failure gives the default. For example, "3" gives 3, while "abc"
     * or "" give defaultValue.
     */
    private static int getIntArg(Map<String, String> args, String name, int defaultValue) {
        if (args.containsKey(name)) {
            try {
                return Integer.parseInt(args.get(name));
            } catch (Exception ex) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }
}
