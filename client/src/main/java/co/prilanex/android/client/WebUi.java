/*
 * Shows the service's web pages in a WebView for one action, chosen by the launching Intent's
 * "Action" extra, and turns the page's moves to custom marker links into one result for the
 * caller. startWebView picks the first step for each action. The game-finding actions load the
 * home route with signed headers. Score, forfeit, abandon and prolong requests go through
 * HttpRequestTask in the background, and then its redirect or its body is shown. The remaining
 * actions load a route directly. Every later navigation passes through shouldOverrideUrlLoading
 * into checkExitMarkers, which starts downloads, document photos, sharing or an exit. A session id
 * is kept in step across SharedPreferences, the WebView cookie store and the _headers map, and
 * results leave through finish(Intent).
 */
package co.prilanex.android.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebUi extends Activity {

    /**
     * Runs one HTTP request on a background thread and hands a Result to the onPostExecute that
     * each caller overrides. Arguments are positional: method, URL, then optionally a body entity,
     * its content type, a Boolean that turns on the HMAC headers, and the launching Intent that
     * supplies GameSecret and GameId for them. Redirects are not followed, so a 302 comes back as
     * Result.redirect for the caller to feed to checkExitMarkers or load in the WebView.
     */
    private class HttpRequestTask extends AsyncTask<Object, Void, HttpRequestTask.Result> {

        /**
         * Outcome of a completed request: the raw response (null when the method was not GET, POST
         * or PUT), the body as text, and the redirect target, which is empty unless the status was
         * 302.
         */
        public class Result {
            public HttpResponse response;
            public String loadedPage;
            public String redirect;

            public Result(HttpResponse response, String loadedPage, String redirect) {
                this.response = response;
                this.loadedPage = loadedPage;
                this.redirect = redirect;
            }
        }
        /**
         * Reads only the arguments actually passed. The document upload passes four, so
         * setExtraHeaders stays false and no Intent is read. Any exception in sending or reading
         * makes the task return null, and every caller treats null as a failed request and falls
         * back to another page.
         */
        protected Result doInBackground(Object... args) {
            String method = (String) args[0];
            String url = (String)args[1];
            HttpEntity postBody = args.length > 2 ? (HttpEntity)args[2] : null;
            String postContentType = args.length > 3 ? (String)args[3] : null;
            boolean setExtraHeaders = args.length > 4 ? (Boolean)args[4] : false;
            // The body is read into bytes here only so it can be signed below. A ByteArrayEntity
            // can be read more than once, so the same body is still sent. With no body, or if
            // reading fails, pData stays an empty array and the signature is computed over no bytes.
            byte[] pData = new byte[0];
            try {
                if (postBody != null)
                    pData = EntityUtils.toByteArray(postBody);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // Without an Intent, secret and gameId stay empty strings, and HMAC headers, if
            // requested, are built from those empty values.
            Intent intent = args.length > 5 ? (Intent)args[5] : null;
            String secret = "";
            String gameId = "";

            if(intent != null) {
                secret = intent.getStringExtra("GameSecret");
                gameId = intent.getStringExtra("GameId");
            }
            LogD("PrilaNexWebUi", "HttpRequest Method: " + method + ", Url: " + url);
            HttpResponse response = null;
            String loadedPage = "";
            String redirect = "";
            try {
                HttpClient client = new DefaultHttpClient();
                // Turns off the client's own redirect handling so that a 302 reaches the code
                // below with its Location header intact instead of being followed here.
                client.getParams().setParameter("http.protocol.handle-redirects", false);
                // Only GET, POST and PUT are sent; any other method leaves response null, and the
                // task returns a Result with an empty page and no redirect.
                if(method.equals("GET")) {
                    HttpGet request = new HttpGet(url);
                    // The session cookie is added by hand because this HTTP client keeps its own
                    // cookies, apart from the WebView's store; an empty id sends no Cookie header.
                    // _sessionId is an activity field read here on the background thread, set by
                    // recoverSessionId before any task starts.
                    if(_sessionId.length() > 0) {
                        request.setHeader(HEADER_COOKIE, COOKIE_SESSION_ID + "=" + _sessionId);
                    }
                    response = client.execute(request);
                }
                else if(method.equals("POST")){
                    HttpPost request = new HttpPost(url);
                    request.setEntity(postBody);
                    if(_sessionId.length() > 0) {
                        request.setHeader(HEADER_COOKIE, COOKIE_SESSION_ID + "=" + _sessionId);
                    }
                    if(postContentType != null) {
                        request.setHeader(HEADER_CONTENT_TYPE, postContentType);
                    }
                    // The signature is computed over pData, the same bytes sent as the body,
                    // together with the content type, so the body entity must not change between
                    // reading and sending.
                    if(setExtraHeaders) {
                        Environment.SetHMACHeaders(request, pData, secret, gameId, postContentType);
                    }
                    response = client.execute(request);
                }
                else if(method.equals("PUT")){
                    HttpPut request = new HttpPut(url);
                    request.setEntity(postBody);
                    if(_sessionId.length() > 0) {
                        request.setHeader(HEADER_COOKIE, COOKIE_SESSION_ID + "=" + _sessionId);
                    }
                    if(postContentType != null) {
                        request.setHeader(HEADER_CONTENT_TYPE, postContentType);
                    }
                    if(setExtraHeaders) {
                        Environment.SetHMACHeaders(request, pData, secret, gameId, postContentType);
                    }
                    response = client.execute(request);
                }

                // Location defaults to the request URL, so the log line still shows where the
                // response came from when no Location header is present.
                String location = url;
                int statusCode = 200;
                String reasonPhrase = "";
                if(response != null) {
                    HttpEntity entity = response.getEntity();
                    if(entity != null) {
                        InputStream content = entity.getContent();
                        BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                        String s = "";
                        // readLine strips line breaks, so the page is kept as one run of text: a
                        // body of "<p>a</p>", newline, "<p>b</p>" becomes "<p>a</p><p>b</p>". The
                        // reader uses the platform's default charset.
                        while((s = buffer.readLine()) != null) {
                            loadedPage += s;
                        }
                    }

                    if(response.getFirstHeader("Location") != null) {
                        location = response.getFirstHeader("Location").getValue();
                    }

                    statusCode = response.getStatusLine().getStatusCode();
                    reasonPhrase = response.getStatusLine().getReasonPhrase();

                    // Only status 302 counts as a redirect; any other status, 301 or 303 included,
                    // leaves redirect empty, so callers show loadedPage instead.
                    if (statusCode == 302) {
                        redirect = location;
                    }
                }

                LogD("PrilaNexWebUi", "HttpResponse Code: " + statusCode + ", Reason: " + reasonPhrase + ", Location: " + location + ", Content: " + loadedPage);
            } catch (Exception e) {
                LogD("PrilaNexWebUi", e.toString());
                return null;
            }

            return new Result(response, loadedPage, redirect);
        }
    }

	/**
	 * Server selectors read from the server extra in onCreate and mapped to a base URL by
	 * getHost(int).
	 */
	public static final int SERVER_INTEGRATION = 0;
	public static final int SERVER_SANDBOX = 1;
	public static final int SERVER_PRODUCTION = 2;
    public static final int SERVER_QA = 3;
    public static final int SERVER_CUSTOM = 4;
	
    static final String TAG = "PrilaNexWebUi";
    
	private Context _context;
	private LinearLayout _transitionScreen;
	/**
	 * Text on the transition overlay; actions and exit markers replace it before calling
	 * transitionScreen again.
	 */
	private String _transitionScreenMessage = "LOADING PRILANEX";
	private FrameLayout _frameLayout;
    private LinearLayout _layout;
    private WebView _webView;
    private ImageView _background;
    /**
     * Route table mapping route names such as home_path to URL templates, parsed from the
     * WebUiUrls extra by initUrls; it is empty when that text is not valid JSON.
     */
    private JSONObject _urls;

    // WebView interface constants
    private static final int REQUEST_CASH_INSTALLATION = 8228;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the picture
     * code, negated as -8227, also serves as the result code for "no camera".
     */
    private static final int REQUEST_SELECT_PICTURE = 8227;
    /**
     * Values placed in the "Result" extra by makeResult; with setResult delivery they also become
     * the activity's result code.
     */
    public static final int RESULT_CLOSED = 0;
    public static final int RESULT_ASYNC_GAME_READY = 1;
    public static final int RESULT_PAGE_LOAD_ERROR = 2;
    public static final int RESULT_LOCATION_DENIED = 3;
    public static final int RESULT_CANNOT_PROLONG_GAME = 4;
    public static final int RESULT_PLAY_AGAIN = 5;
    public static final int RESULT_PLAY_FOR_FUN = 6;
    public static final int RESULT_OPEN_CASH_GAME = 7;
    public static final int RESULT_SYNC_GAME_FOUND = 8;
    /**
     * Both are created in onCreate before _skin, whose onParsed callback writes new content into
     * them.
     */
    private Menu _menu;
    private ActionBar _actionBar;
	
    // Routes
    public static final String SANDBOX_HOST = "https://app.sandbox.prilanex.co";
    public static final String QA_HOST = "http://app.qa.prilanex.co";
    public static final String INTEGRATION_HOST = "http://integration.prilanex.co";
    public static final String PRODUCTION_HOST = "https://app.prilanex.co";
    /**
     * Mutable, unlike the other hosts, and empty until assigned; with it empty, SERVER_CUSTOM
     * makes makeUrl produce bare paths with no host in front.
     */
    public static String CUSTOM_HOST = "";
    public static final String ROUTES_PATH  = "/mobile/routes";
    
    // JSON paths
    public static final String PRILANEX_PREFERENCES = "PrilaNexPrefs";
    /**
     * Key of the session id in the preferences file; recoverSessionId and updateSessionId use the
     * same literal strings.
     */
    public static final String STASHED_SESSION_ID = "SessionId";
    /**
     * Route names that makeUrl looks up in _urls; a name missing from the table is treated as a
     * path or a full URL instead.
     */
    public static final String PATH_KEY_HOME = "home_path";
	public static final String PATH_KEY_PLAY_FOR_CASH = "home_path";
    public static final String PATH_KEY_MATCH_RESULT = "match_result_path";
	public static final String PATH_KEY_MATCH_PROLONG = "match_prolong_path";
	public static final String PATH_KEY_READY = "play_mobile_waiting_room_path";
    public static final String PATH_KEY_SILENT_PLAY_AGAIN = "silent_play_again_path";
    public static final String PATH_KEY_VIEW_LEADERBOARD = "view_leaderboard_path";
    public static final String PATH_KEY_DEPOSIT = "deposit_path";
    public static final String PATH_KEY_CAMPAIGNS = "campaigns_path";
    public static final String PATH_KEY_UPLOAD_DOCUMENT = "upload_document";
    
    // Path arguments
	public static final String ARG_KEY_GAME_ID = ":game_id";
	/**
	 * Placeholders written inside route templates; makeUrl replaces any argument key that starts
	 * with ':' wherever it occurs in the URL.
	 */
	public static final String ARG_KEY_SDK_VERSION = ":sdk_version";
    public static final String ARG_KEY_GPS_LATITUDE = ":gps_latitude";
    public static final String ARG_KEY_GPS_LONGITUDE = ":gps_longitude";
    public static final String ARG_KEY_MATCH_ID = ":match_id";
    public static final String ARG_KEY_STORE_ID = ":store_id";
	
    // Headers
    public static final String HEADER_COOKIE = "Cookie";
    /**
     * Header names used both on HttpRequestTask requests and in the _headers map sent with WebView
     * loads.
     */
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_PRILANEX_SDK = "Prilanex-SDK";
    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_CONTENT_MD5 = "Content-MD5";
    public static final String HEADER_DATE = "Date";

    // Header contents
    public static final String COOKIE_SESSION_ID = "_session_id";

    // Metadata
    public static final String STORE_ID_METADATA = "co.prilanex.STORE_ID";

    // POST arguments
    public static final String POST_ARGUMENT_SCORE = "match_score[score]";
    public static final String POST_ARGUMENT_SECRET = "match_score[secret]";
    public static final String POST_ARGUMENT_USERDATA = "match_score[userdata]";

    /**
     * Words sent in the match_score[score] field in place of a number when the player forfeits,
     * abandons or is forced to abandon.
     */
    public static final String FORFEIT = "forfeit";
    public static final String ABANDON = "abandon";
    public static final String FORCE_ABANDON = "forceAbandon";

    // Intent URI Markers
    public static final String PRILANEX_MARKER = "prilanex://";
    /**
     * Link prefixes that pages navigate to. checkExitMarkers compares each with the URL's part
     * before '?', after turning underscores into hyphens.
     */
    public static final String PRILANEX_MARKER_OPEN_CAMERA = "prilanex://open-camera";
    public static final String PRILANEX_MARKER_NOT_ENOUGH_FUNDS = "prilanex://not-enough-funds";
    public static final String PRILANEX_MARKER_LOCATION_DENIED = "prilanex://location-denied";
    public static final String PRILANEX_MARKER_CANNOT_PROLONG_MATCH = "prilanex://cannot-prolong-match";
    public static final String PRILANEX_MARKER_CLOSE = "prilanex://close";
    public static final String PRILANEX_MARKER_WAITING_ROOM = "prilanex://waiting-room";
    public static final String PRILANEX_MARKER_PLAY = "prilanex://play";
    public static final String PRILANEX_MARKER_PLAY_AGAIN = "prilanex://play-again";
    public static final String PRILANEX_MARKER_PLAY_FOR_FUN = "prilanex://play-for-fun";
    public static final String PRILANEX_MARKER_OPEN_CASH_GAME = "prilanex://open-cash-game";
    public static final String PRILANEX_MARKER_OPEN_SETTINGS = "prilanex://open-settings";
    public static final String PRILANEX_MARKER_XMPP_ONLINE = "prilanex://xmpp-online";
    public static final String PRILANEX_MARKER_XMPP_OFFLINE= "prilanex://xmpp-offline";
    public static final String PRILANEX_MARKER_CUSTOM_MATCH_RESULTS_MARKER= "prilanex://custom-results-redirect";
    public static final String PRILANEX_MARKER_CUSTOM_PLAY_AGAIN_MARKER= "prilanex://custom-play-again-redirect";
    public static final String PRILANEX_MARKER_SILENT_RESULTS_MARKER= "prilanex://silent-results";
    public static final String PRILANEX_MARKER_SHARE_TO_SMS= "prilanex://share-to-sms";
    public static final String PRILANEX_MARKER_SHARE_TO_WHATSAPP= "prilanex://share-to-whatsapp";
    public static final String PRILANEX_MARKER_SHARE_TO_EMAIL= "prilanex://share-to-email";
    public static final String PRILANEX_MARKER_SHARE_TO_TWITTER= "prilanex://share-to-twitter";
    public static final String PRILANEX_MARKER_INVITE_WITH_SMS= "prilanex://invite-with-sms";
    public static final String PRILANEX_MARKER_INVITE_WITH_EMAIL= "prilanex://invite-with-email";
    public static final String PRILANEX_MARKER_INVITE_WITH_WHATSAPP= "prilanex://invite-with-whatsapp";
    public static final String PRILANEX_MARKER_INVITE_WITH_TWITTER= "prilanex://invite-with-twitter";
    public static final String PRILANEX_MARKER_INVITE_WITH_LINK= "prilanex://invite-with-link";

    // Intent URI Arguments
    public static final String PRILANEX_ARG_MATCH_ID = "match_id";
    /**
     * Query argument names, read from marker links through getUrlArgs or appended to the home
     * route by makeUrl. Some names are shared: "username" is both the profile and the chat login
     * argument, and "match_id" serves two constants.
     */
    public static final String PRILANEX_ARG_SECRET = "secret";
    public static final String PRILANEX_ARG_PLAYER_NAME = "player_name";
    public static final String PRILANEX_ARG_PLAYER_INDEX = "player_index";
    public static final String PRILANEX_ARG_MAX_PLAYERS = "max_players";
    public static final String PRILANEX_ARG_SDK_VERSION = "sdk_version";
    public static final String PRILANEX_ARG_MATCH_RESULT = "match_result";
    public static final String PRILANEX_ARG_PLAY_AGAIN_PROMPT = "play_again_prompt";
    public static final String PRILANEX_ARG_PLAY_AGAIN_MATCH_ID = "match_id";
    public static final String PRILANEX_ARG_PLAY_AGAIN_ENTRY_FEE = "entry_fee";
    public static final String PRILANEX_ARG_PLAY_AGAIN_WINNING_AMOUNT = "winning_amount";
    public static final String PRILANEX_ARG_PLAY_AGAIN_PLAYERS_COUNT = "players_count";
    public static final String PRILANEX_ARG_PLAY_AGAIN_PLAYER_NAME = "players[%][name]";
    public static final String PRILANEX_ARG_PLAY_AGAIN_PLAYER_SCORE = "players[%][score]";
    public static final String PRILANEX_ARG_PLAY_AGAIN_PLAYER_ME = "players[%][me]";
    public static final String PRILANEX_ARG_PLAY_AGAIN_PLAYER_COUNTRY = "players[%][country]";
    public static final String PRILANEX_ARG_TYPE = "type";
    public static final String PRILANEX_ARG_DOCUMENT = "document";
    public static final String PRILANEX_ARG_PAGE = "page";
    public static final String PRILANEX_ARG_ORIENTATION = "orientation";
    public static final String PRILANEX_ARG_FIRST_NAME = "first_name";
    public static final String PRILANEX_ARG_LAST_NAME = "last_name";
    public static final String PRILANEX_ARG_USERNAME = "username";
    public static final String PRILANEX_ARG_DATE_OF_BIRTH = "date_of_birth";
    public static final String PRILANEX_ARG_MOBILE_PHONE = "mobile_phone";
    public static final String PRILANEX_ARG_DEVICE_PHONE_NUMBER = "device[phone_number]";
    public static final String PRILANEX_ARG_BUNDLE_ID = "bundle_id";
    public static final String PRILANEX_ARG_STORE_ID = "store_id";
    public static final String PRILANEX_ARG_ANDROID_SIGNATURE = "android_signature";
    public static final String PRILANEX_ARG_DEVICE_ANDROID_ID = "device[android_id]";
    public static final String PRILANEX_ARG_GCM_REG_ID = "device[gcm_reg_id]";
    public static final String PRILANEX_ARG_ADM_REG_ID = "device[adm_reg_id]";
    public static final String PRILANEX_ARG_EMAIL = "email";
    public static final String PRILANEX_ARG_NOTIFICATION_ID = "notification_id";
    public static final String PRILANEX_ARG_PUSH_TOKEN = "push_token";
    public static final String PRILANEX_ARG_CASH= "cash";
    public static final String PRILANEX_ARG_INSTALLED_CASH_GAME= "installed_cash_game";
    public static final String PRILANEX_ARG_SILENT= "silent";
    public static final String PRILANEX_ARG_XMPP_USERNAME= "username";
    public static final String PRILANEX_ARG_XMPP_PASSWORD= "password";
    public static final String PRILANEX_ARG_URL= "url";
    public static final String PRILANEX_ARG_MESSAGE= "message";
    public static final String PRILANEX_ARG_MESSAGE_TITLE= "title";
    public static final String PRILANEX_ARG_LINK = "link";

    // Additional package names
    public static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";
    /**
     * Package names handed to SendToApplication; a share goes only to that package, and only when
     * applicationInstalled finds it.
     */
    public static final String PACKAGE_NAME_TWITTER = "com.twitter.android";

    // Orientation types
    public static final String ORIENTATION_TABLET = "tablet";

    // Pages
    public static final String PAGE_DOWNLOAD = "download";

    // Top bar & side menu meta names
    public static final String TOP_BAR_CONTENT_META = "Prilanex-Top-Bar-Content";
    public static final String SIDE_MENU_CONTENT_META = "Prilanex-Side-Menu-Content";

    // Document image
    private Uri _documentImageUri;
    /**
     * _documentImageUri is the file URI the camera writes the document photo to; _documentType
     * comes from the camera marker's "type" argument and is also the upload's "type" field and the
     * JPEG file name stem. The camera marker sets both, and onActivityResult reads them and then
     * clears them.
     */
    private String _documentType;
    /**
     * One-shot latch owned by reportResult; onCreate sets it false and nothing in this class
     * clears it again.
     */
    private boolean _resultReported;
    private String _sessionId;
    private int _server;
    /**
     * Turns LogD output on; read from the verbose extra, off by default.
     */
    private boolean _verbose;
    /**
     * true sends results as a stashed local broadcast and false sends them through setResult; it
     * stays true when the extra is absent.
     */
    private boolean _alternativeResultDelivery = true;

    // Alert shown when no camera is available for the document photo.
    private AlertDialog _noCameraForKyc;
    // HTTP headers to send with web requests
    private Map<String, String> _headers = new HashMap<String, String>();
    private Skin _skin;
    /**
     * Id returned by DownloadManager.enqueue. The completion receiver looks it up, and cancelling
     * the progress dialog removes that download.
     */
    private long _downloadId;

    /**
     * Sent as the Prilanex-SDK header value by resetHeaders.
     */
    private String version() {
        return "1.3.0/Android";
    }

    /**
     * Rebuilds _headers, the map sent with every loadUrl(url, _headers), from scratch, which drops
     * any HMAC headers added earlier. The cookie value is built even when _sessionId is empty,
     * giving a bare "_session_id=". The game-finding actions then merge HMAC headers in, and those
     * stay for every later navigation.
     */
    private void resetHeaders() {
        _headers.clear();
        setHeader(HEADER_COOKIE, COOKIE_SESSION_ID + "=" + _sessionId);
        setHeader(HEADER_PRILANEX_SDK, version());
    }

    private void setHeader(String key, String value) {
        _headers.put(key, value);
    }

    /**
     * Merges into the current map; a key that is already present, such as one set by resetHeaders,
     * is overwritten.
     */
    private void setHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            _headers.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes only when _verbose is set. The TAG parameter hides the static field of the same name,
     * so each caller's tag is the one logged.
     */
    private void LogD(final String TAG, final String message) {
        if(_verbose)
            CpLog.d(_context, TAG, message);
    }

    /**
     * Unknown selectors fall back to the integration host, so a value of 7 behaves like
     * SERVER_INTEGRATION.
     */
    public static String getHost(int server) {
        switch(server) {
            case WebUi.SERVER_INTEGRATION:
                return INTEGRATION_HOST;
            case WebUi.SERVER_SANDBOX:
                return SANDBOX_HOST;
            case WebUi.SERVER_PRODUCTION:
                return PRODUCTION_HOST;
            case WebUi.SERVER_QA:
                return QA_HOST;
            case WebUi.SERVER_CUSTOM:
                return CUSTOM_HOST;
            default:
                return INTEGRATION_HOST;
        }
    }

    private String getHost() {
        return getHost(_server);
    }

    /**
     * Returns true on the first call only and sets the latch. Exit paths that check it therefore
     * deliver at most one result between them, whichever comes first.
     */
    private boolean reportResult() {
        if(_resultReported)
            return false;
        _resultReported = true;
        return true;
    }

    /**
     * Static so that reSendResults can rebuild a result without an activity instance. The Intent
     * carries ACTION_SEND as its action when broadcast.
     */
    private static Intent makeResult(int action, int result) {
        Intent data = new Intent(Intent.ACTION_SEND);
        data.putExtra("Action", action);
        data.putExtra("Result", result);
        return data;
    }

    /**
     * Echoes the launching action back, or 0 when that extra is absent, so the receiver can tell
     * which request the result answers.
     */
    private Intent makeResult(int result) {
        return makeResult(getIntent().getIntExtra("Action", 0), result);
    }

    /**
     * Result for an asynchronous match that is ready to play, carrying the match id and secret
     * taken from the play marker.
     */
    private Intent makeAsyncGameReadyResult(String matchId, String secret) {
        Intent data = makeResult(RESULT_ASYNC_GAME_READY);
        data.putExtra("MatchId", matchId);
        data.putExtra("Secret", secret);
        return data;
    }

    /**
     * Result for a synchronous match found in the waiting room; it adds the player's name and
     * index and the size of the room.
     */
    private Intent makeSyncGameFoundResult(String matchId, String secret, String playerName, int playerIndex, int maxPlayers) {
        Intent data = makeResult(RESULT_SYNC_GAME_FOUND);
        data.putExtra("MatchId", matchId);
        data.putExtra("Secret", secret);
        data.putExtra("PlayerName", playerName);
        data.putExtra("PlayerIndex", playerIndex);
        data.putExtra("MaxPlayers", maxPlayers);
        return data;
    }

    /**
     * Keeps Action, Result, MatchId and Secret in a private preferences file so that reSendResults
     * can deliver them again. The sync-game extras and LoggedInUsername are not kept, so a resent
     * result lacks them. apply writes asynchronously.
     */
    private void stashResults(Context context, Intent intent) {
        LogD("PrilaNexWebUi", "Stashing WebUI results");
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("PrilaNexWebUiResultPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Action", intent.getIntExtra("Action", Ui.ACTION_NONE));
        editor.putInt("Result", intent.getIntExtra("Result", RESULT_CLOSED));
        editor.putString("MatchId", intent.getStringExtra("MatchId"));
        editor.putString("Secret", intent.getStringExtra("Secret"));
        editor.apply();
    }

    /**
     * Marks the stash as used by setting Action to ACTION_NONE; the other keys stay, but
     * reSendResults ignores them from then on.
     */
    public static void discardResults(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("PrilaNexWebUiResultPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Action", Ui.ACTION_NONE);
        editor.apply();
    }

    /**
     * Rebuilds and broadcasts the stashed result while Action is not ACTION_NONE; missing ids come
     * back as empty strings. It does not clear the stash, so each call broadcasts again until
     * discardResults runs.
     */
    public static void reSendResults(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("PrilaNexWebUiResultPrefs", Context.MODE_PRIVATE);
        if(prefs.getInt("Action", Ui.ACTION_NONE) != Ui.ACTION_NONE) {
            Intent data = makeResult(prefs.getInt("Action", Ui.ACTION_NONE), prefs.getInt("Result", RESULT_CLOSED));
            data.putExtra("MatchId", prefs.getString("MatchId", ""));
            data.putExtra("Secret", prefs.getString("Secret", ""));
            LocalBroadcastManager.getInstance(context).sendBroadcast(data);
        }
    }

    /**
     * Shows _transitionScreenMessage over the web view until hideTransitionScreen; a later call
     * shows the new message.
     */
    private void transitionScreen() {
        // Built once, on first use, and added to _frameLayout after the web view and the
        // background, so it is drawn above both. Later calls only change the text and show it
        // again.
        if (_transitionScreen == null) {
            _transitionScreen = new LinearLayout(this);
            _transitionScreen.setGravity(Gravity.CENTER);
            _transitionScreen.setBackgroundColor(Color.DKGRAY);
            TextView message = new TextView(this);
            message.setTextColor(Color.WHITE);
            _transitionScreen.addView(message);
            _frameLayout.addView(_transitionScreen, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        ((TextView) _transitionScreen.getChildAt(0)).setText(_transitionScreenMessage);
        _transitionScreen.setVisibility(View.VISIBLE);
    }

    /**
     * Needs transitionScreen to have run first; onCreate calls it before any timer or page-load
     * callback can reach here.
     */
    private void hideTransitionScreen(){
        _transitionScreen.setVisibility(View.GONE);
    }

    /**
     * Adds the menu's logged-in user name, then delivers. The broadcast path stashes the result
     * first. With setResult the code is the RESULT_* value itself, so a back press that passes
     * Activity.RESULT_CANCELED (0) reads the same as RESULT_CLOSED (0).
     */
    private void finish(Intent intent) {
        LogD("PrilaNexWebUi",
                "WebUi finished: " + intent.getIntExtra("Result", RESULT_CLOSED));
        intent.putExtra("LoggedInUsername", _menu._loggedInUsername);
        if (_alternativeResultDelivery) {
            stashResults(_context, intent);
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
            mgr.sendBroadcast(intent);
        } else {
            setResult(intent.getIntExtra("Result", RESULT_CLOSED), intent);
        }
        finish();
    }

    /**
     * Text that fails to parse gives an empty table; makeUrl then treats every route name as a
     * literal URL.
     */
    private static JSONObject initUrls(String urlString) {
        try {
            return new JSONObject(urlString);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Static builders for callers outside the activity; each takes the route table and the server
     * explicitly and fills in the :match_id placeholder.
     */
    public static String makeStartGameUrl(JSONObject urls, int server, String matchId) {
        return makeUrl(getHost(server), urls,
                "play_mobile_waiting_room_path", ":match_id", matchId);
    }

    public static String makePlayAgainUrl(JSONObject urls, int server, String matchId) {
        return makeUrl(getHost(server), urls,
                "silent_play_again_path", ":match_id", matchId);
    }

    public static String makeReportGameFinishUrl(JSONObject urls, int server, String matchId) {
        return makeUrl(getHost(server), urls,
                "match_result_path", ":match_id", matchId);
    }

    /**
     * Uses this activity's server selector and route table.
     */
    private String makeUrl(String path, String... replacements) {
        return makeUrl(getHost(), _urls, path, replacements);
    }

    /**
     * Resolves path in one of three ways. A known route name is replaced by its template behind
     * the host. A path starting with '/' is appended to the host. Anything else is taken as the
     * whole URL. Replacements come as key/value pairs, and a trailing key without a value is
     * ignored by the halved loop count.
     */
    private static String makeUrl(String host, JSONObject urls, String path, String... replacements) {
        String url = host;

        if (urls.has(path)) {
            // Known route name -> use its URL template
            try {
                path = (String) urls.get(path);
            } catch (JSONException e) {
                // Not a string value: append nothing to the host
                path = "";
            }
            url += path;
        } else if (path.startsWith("/")) {
            // Path relative to the host
            url += path;
        } else {
            // Else assume that the path is a real URL
            url = path;
        }
        // Placeholder keys are replaced everywhere. Other keys become query arguments, appended
        // unencoded and skipped when null or empty. For a route "/r/:game_id",
        // makeUrl("home_path", ":game_id", "7", "email", "", "cash", "true") gives the host plus
        // "/r/7?cash=true". A placeholder whose value is null stays in the URL as written.
        for (int i = 0; i < replacements.length / 2; i++) {
            if (replacements[i * 2].startsWith(":") && replacements[i * 2 + 1] != null) {
                // Substitute named variables
                url = url.replace(replacements[i * 2], replacements[i * 2 + 1]);
            } else if (replacements[i * 2 + 1] != null && replacements[i * 2 + 1].length() > 0) {
                // Otherwise consider it to be a GET argument,
                // but omit empty arguments for URL readability
                String separator = "&";
                if (!url.contains("?"))
                    separator = "?";
                url += (separator + replacements[i * 2] + "=" + replacements[i * 2 + 1]);
            }
        }
        return url;
    }

    /**
     * Same pairing and empty-value rule as makeUrl, but it returns only the argument list, without
     * '?': ("a","1","b","","c","2") gives "a=1&c=2".
     */
    public static String makeArgsString(String... args) {
        String urlArgs = "";
        for (int i = 0; i < args.length / 2; i++) {
            if (args[i * 2 + 1] != null && args[i * 2 + 1].length() > 0) {
                String separator = urlArgs.length() == 0 ? "" : "&";
                urlArgs += separator + args[i * 2] + "=" + args[i * 2 + 1];
            }
        }
        return urlArgs;
    }

    /**
     * Like makeArgsString, but values, not keys, are URL-encoded as UTF-8, so "x y" goes out as
     * "x+y"; a failed encoding drops only that pair.
     */
    public static String makeUrlEncodedArgsString(String... args) {
        String urlArgs = "";
        for (int i = 0; i < args.length / 2; i++) {
            if (args[i * 2 + 1] != null && args[i * 2 + 1].length() > 0) {
                try {
                    String separator = urlArgs.length() == 0 ? "" : "&";
                    urlArgs += separator + args[i * 2] + "=" + URLEncoder.encode(args[i * 2 + 1], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return urlArgs;
    }

    /**
     * Unlike the argument builders, it keeps every pair and encodes nothing. A null value is
     * written as the text "null", so ("a","1","b",null) gives "a=1&b=null". No arguments at all
     * give an empty array, which is what the prolong request sends.
     */
    private static byte[] makeUrlEncodedPostData(String... data) {
        try {
            String encoded = "";
            for (int i = 0; i < data.length / 2; i++) {
                if (i > 0) {
                    encoded += "&";
                }
                encoded += data[i * 2] + "=" + data[i * 2 + 1];
            }

            return encoded.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Boundary for the document upload; the session id suffix makes it differ between sessions,
     * and it must not occur inside any part's bytes.
     */
    private String makeBoundary() {
        return "0xKhTmLbOuNdArYx" + _sessionId;
    }

    /**
     * An encoding failure yields an empty array instead of an exception, so callers can write the
     * result without checking it.
     */
    private static byte[] utf8(String s) {
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = new byte[0];
        }
        return bytes;
    }

    /**
     * Data comes in groups of four: field name, content type, file name and contents. A part with
     * a content type is binary and needs byte[] contents; a part without one is text and needs a
     * String. Any exception, such as contents of the wrong class, returns an empty body. The
     * closing delimiter ends in "--".
     */
    private static byte[] makeMultipartFormPostData(String boundary, Object... data) {
        byte[] bytes;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            for (int i = 0; i < data.length / 4; i++) {
                String key = (String) data[i * 4];
                String contentType = (String) data[i * 4 + 1];
                String filename = (String) data[i * 4 + 2];
                Object contents = data[i * 4 + 3];

                os.write(utf8("\r\n--" + boundary + "\r\n"));
                if (filename != null && filename.length() > 0) {
                    os.write(utf8("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + filename + "\"\r\n"));
                } else {
                    os.write(utf8("Content-Disposition: form-data; name=\"" + key + "\"\r\n"));
                }
                if (contentType != null && contentType.length() > 0) {
                    // A binary part whose contents are null stops after its Content-Disposition
                    // line, with no content headers and no body.
                    if (contents == null) {
                        continue;
                    }
                    os.write(utf8("Content-Type: " + contentType + "\r\n"));
                    os.write(utf8("Content-Transfer-Encoding: binary\r\n" + "\r\n"));
                    os.write((byte[]) contents);
                } else {
                    os.write(utf8("\r\n"));
                    os.write(utf8((String) contents));
                }
            }
            os.write(utf8("\r\n--" + boundary + "--\r\n"));
            bytes = os.toByteArray();
        } catch (Exception e) {
            bytes = new byte[0];
        }
        return bytes;
    }

    /**
     * Defaults to an empty string, so the length checks elsewhere can rely on a non-null id.
     */
    private void recoverSessionId() {
        SharedPreferences prefs = _context.getSharedPreferences(
                "PrilaNexPrefs", Context.MODE_PRIVATE);
        _sessionId = prefs.getString("SessionId", "");
    }

    /**
     * CookieSyncManager.getInstance needs createInstance to have run, which startWebView does just
     * before calling this. An empty id sets no cookie.
     */
    private void setWebViewSessionId() {
        if (_sessionId.length() == 0) {
            return;
        }

        String cookieString = "_session_id=" + _sessionId + "; domain=" + getHost();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(getHost(), cookieString);
        LogD("PrilaNexWebUi", "Setting session cookie for " + getHost());
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Reads the WebView's cookies for the host and saves the non-blank value of any cookie whose
     * name contains _session_id. For "a=1; _session_id=abc", the second item splits into "
     * _session_id" and "abc", so "abc" is stored in memory and in preferences. Only the text up to
     * any further '=' is taken as the value.
     */
    private void updateSessionId() {
        CookieManager cookieManager = CookieManager.getInstance();
        String sessCookie = cookieManager.getCookie(getHost());
        if (sessCookie == null) {
            return;
        }

        for (String cookie : sessCookie.split(";")) {
            String[] kv = cookie.split("=");
            if (kv.length < 2) {
                continue;
            }

            if (kv[0].contains("_session_id")) {
                String sessionId = kv[1];
                sessionId = sessionId.trim();
                if (sessionId.length() > 0) {
                    _sessionId = sessionId;

                    SharedPreferences prefs = _context.getSharedPreferences(
                            "PrilaNexPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("SessionId", sessionId);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Walks back through the page history first; only on the first page does back end the
     * activity, reporting Activity.RESULT_CANCELED if no result went out yet.
     */
    public void onBackPressed() {
        if (_webView.canGoBack()) {
            _webView.goBack();
        } else {
            // Pressing back quits the PrilaNex Activity
            if (reportResult()) {
                finish(makeResult(Activity.RESULT_CANCELED));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        _context = this;

        // Fixes the orientation at the current rotation before any view is built.
        lockScreenOrientation(this);

        // Enforce a maximal duration of the transition screen
        _transitionTimer = new CountDownTimer(20000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                hideTransitionScreen();
                _background.setVisibility(View.INVISIBLE);
            }
        }.start();

        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        // Defaults when extras are absent: integration server, no logging, broadcast delivery.
        _server = intent.getIntExtra("PrilaNexServer", SERVER_INTEGRATION);
        _verbose = intent.getBooleanExtra("PrilaNexVerbose", false);
        _alternativeResultDelivery = intent.getBooleanExtra("PrilaNexAlternativeResultDelivery", true);
        _urls = initUrls(intent.getStringExtra("WebUiUrls"));

        _resultReported = false;

        // The action bar and menu must exist before _skin, because its onParsed callback writes to
        // both; _skin in turn must exist before startWebView registers it as HTMLOUT.
        _actionBar = createActionBar();
        _menu = createMenu();

        _skin = new Skin(WebUi.this) {
            protected void onParsed() {
                _actionBar.updateContent(getTopBarContent(), this);
                _menu.updateContent(getSideMenuContent(), this);
            }
        };

        // Opaque cover over the web view until a page reports it has loaded or the timer runs out.
        _background = new ImageView(_context);
        _background.setBackgroundColor(Color.DKGRAY);
        _background.setVisibility(View.VISIBLE);

        _layout = new LinearLayout(this);
        _layout.setOrientation(LinearLayout.VERTICAL);
        _layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        _layout.addView(_actionBar);

        _frameLayout = new FrameLayout(this);
        _frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _layout.addView(_frameLayout);

        // Builds the web view and already starts the action's first load or request.
        _webView = startWebView();
        _frameLayout.addView(_webView);

        // The order of children sets the stacking: web view at the bottom, then the background,
        // then the transition overlay that transitionScreen adds.
        _frameLayout.addView(_background);
        transitionScreen();

        // A RelativeLayout lets the side menu lie over the whole column of action bar and page.
        RelativeLayout rl = new RelativeLayout(this);
        rl.addView(_layout);
        rl.addView(_menu);

        setContentView(rl);
    }

    /**
     * Menu links go through makeUrl, so a route name, a host-relative path and a full URL all
     * work; they load with the current _headers.
     */
    private Menu createMenu() {
        return new Menu(WebUi.this,
                new MenuEventsListener() {
                    public void followLink(String link) {
                        LogD("PrilaNexWebUi", "Following menu link " + link);
                        _menu.hide();
                        link = makeUrl(link);
                        _webView.loadUrl(link, _headers);
                    }
                }
        );
    }

    /**
     * Close ends the activity directly with Activity.RESULT_CANCELED; toggling shows or hides the
     * side menu; links are resolved and loaded as in the menu.
     */
    private ActionBar createActionBar() {
        return new ActionBar(WebUi.this,
                new ActionBarEventsListener() {
                    public void close() {
                        LogD("PrilaNexWebUi", "Closing Prilanex from nav bar");
                        finish(makeResult(Activity.RESULT_CANCELED));
                    }

                    public void toggleMenu() {
                        LogD("PrilaNexWebUi", "Toggling menu");
                        if (_menu.visible())
                            _menu.hide();
                        else
                            _menu.show();
                    }

                    public void followLink(String link) {
                        LogD("PrilaNexWebUi", "Following action bar link " + link);
                        _menu.hide();
                        link = makeUrl(link);
                        _webView.loadUrl(link, _headers);
                    }
                }
        );
    }

    /**
     * Sends page console output to LogD with its source line, then keeps the default handling.
     */
    private class CustomWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            LogD("PrilaNexWebUi", consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());
            return super.onConsoleMessage(consoleMessage);
        }

    }


    /**
     * Reads everything it needs from the launching Intent, prepares the session cookie, builds and
     * configures the WebView, then starts the load or request for the action before returning the
     * view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private WebView startWebView() {
        Intent intent = getIntent();
        int action = intent.getIntExtra("Action", 0);

        String gameId = intent.getStringExtra("GameId");
        String secret = intent.getStringExtra("Secret");
        String gameSecret = intent.getStringExtra("GameSecret");
        String bundleId = intent.getStringExtra("BundleId");
        String storeId = intent.getStringExtra("StoreId");
        boolean noCash = intent.getBooleanExtra("NoCash", false);
        boolean hasCashExtension = intent.getBooleanExtra("HasCashExtension", false);
        String fingerprint = intent.getStringExtra("Fingerprint");

        // The Location extra may be absent. Null coordinates become empty strings, which wipe the
        // :gps_latitude and :gps_longitude placeholders out of the template.
        Location gpsCoords = (Location) intent.getExtras().get("Location");

        String gcmRegId = intent.getStringExtra("PrilaNexGcmRegId");
        String admRegId = intent.getStringExtra("PrilaNexAdmRegId");
        String deviceId = intent.getStringExtra("PrilaNexDeviceId");
        String phoneNumber = intent.getStringExtra("PrilaNexPhoneNumber");

        boolean isTablet = Ui.isTablet(_context);

        LogD("PrilaNexWebUi", "WebUi.GCM regID: " + gcmRegId);

        // Cookie syncing must be set up before setWebViewSessionId syncs, and the stored id must
        // be recovered before the cookie is set from it.
        CookieSyncManager.createInstance(_context);
        recoverSessionId();
        setWebViewSessionId();

        // Registered here, once per web view, and unregistered in onDestroy.
        registerDownloadsReceiver();

        final WebView webView = new WebView(_context);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);

        // Exposes _skin to page scripts as window.HTMLOUT; onPageFinished calls its parseHtml with
        // each page's markup.
        webView.addJavascriptInterface(_skin, "HTMLOUT");

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Lets the WebView keep server-set cookies, which updateSessionId later reads back to
        // refresh the stored session id.
        CookieManager.getInstance().setAcceptCookie(true);

        webView.setWebViewClient(new CustomWebViewClient(this));
        webView.setWebChromeClient(new CustomWebChromeClient());
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LogD("PrilaNexWebUi", "Started webUi with cookie string: " + CookieManager.getInstance().getCookie(getHost()));

        LogD("PrilaNexWebUi", "AllowFileAccess = " + webView.getSettings().getAllowFileAccess());
        LogD("PrilaNexWebUi", "BlockNetworkImage = " + webView.getSettings().getBlockNetworkImage());
        LogD("PrilaNexWebUi", "BlockNetworkLoads = " + webView.getSettings().getBlockNetworkLoads());
        LogD("PrilaNexWebUi", "DatabaseEnabled = " + webView.getSettings().getDatabaseEnabled());
        LogD("PrilaNexWebUi", "DatabasePath = " + webView.getSettings().getDatabasePath());
        LogD("PrilaNexWebUi", "DomStorageEnabled = " + webView.getSettings().getDomStorageEnabled());
        LogD("PrilaNexWebUi", "JavaScriptCanOpenWindowsAutomatically = " + webView.getSettings().getJavaScriptCanOpenWindowsAutomatically());
        LogD("PrilaNexWebUi", "JavaScriptEnabled = " + webView.getSettings().getJavaScriptEnabled());
        LogD("PrilaNexWebUi", "LoadWithOverviewMode = " + webView.getSettings().getLoadWithOverviewMode());
        LogD("PrilaNexWebUi", "LoadsImagesAutomatically = " + webView.getSettings().getLoadsImagesAutomatically());
        LogD("PrilaNexWebUi", "UseWideViewPort = " + webView.getSettings().getUseWideViewPort());
        LogD("PrilaNexWebUi", "UserAgentString = " + webView.getSettings().getUserAgentString());
        LogD("PrilaNexWebUi", "PluginState = " + webView.getSettings().getPluginState());

        // Profile fields start empty, so makeUrl leaves them out; an override only counts when it
        // is present and non-empty. The phone number keeps the device value from the Intent unless
        // overridden.
        String firstName = "";
        String lastName = "";
        String username = "";
        String dateOfBirth = "";
        String email = "";

        String tFirstName = intent.getStringExtra("PrilaNexFirstNameOverride");
        if (tFirstName != null && tFirstName.length() > 0)
            firstName = tFirstName;

        String tLastName = intent.getStringExtra("PrilaNexLastNameOverride");
        if (tLastName != null && tLastName.length() > 0)
            lastName = tLastName;

        String tUsername = intent.getStringExtra("PrilaNexUsernameOverride");
        if (tUsername != null && tUsername.length() > 0)
            username = tUsername;

        String tDateOfBirth = intent.getStringExtra("PrilaNexDateOfBirthOverride");
        if (tDateOfBirth != null && tDateOfBirth.length() > 0)
            dateOfBirth = tDateOfBirth;

        String tEmail = intent.getStringExtra("PrilaNexEmailOverride");
        if (tEmail != null && tEmail.length() > 0)
            email = tEmail;

        String tPhoneNumber = intent.getStringExtra("PrilaNexPhoneNumberOverride");
        if (tPhoneNumber != null && tPhoneNumber.length() > 0)
            phoneNumber = tPhoneNumber;

        // Home page with every argument; the POST callbacks below load it when their request
        // fails. The page argument is "download" only when NoCash is set and no cash extension is
        // installed.
        final String fallbackUrl = makeUrl("home_path",
                ":game_id", gameId,
                ":sdk_version", version(),
                ":gps_latitude", (gpsCoords == null) ? ""
                        : Double.toString(gpsCoords.getLatitude()),
                ":gps_longitude", (gpsCoords == null) ? ""
                        : Double.toString(gpsCoords.getLongitude()),
                ":store_id", storeId,
                "first_name", firstName,
                "last_name", lastName,
                "username", username,
                "date_of_birth", dateOfBirth,
                "mobile_phone", phoneNumber,
                "email", email,
                "device[phone_number]", phoneNumber,
                "device[android_id]", deviceId,
                "device[gcm_reg_id]", gcmRegId,
                "device[adm_reg_id]", admRegId,
                "orientation", isTablet ? "tablet" : "",
                "bundle_id", bundleId,
                "android_signature", fingerprint.replaceAll(":", ""),
                "cash", noCash ? "false" : "true",
                "installed_cash_game", hasCashExtension ? "true" : "false",
                "page", (noCash && !hasCashExtension) ? "download" : ""
        );

        // Starts the header map afresh before the game-finding branch adds its HMAC headers.
        resetHeaders();

        String url = "";
        // Only finding a game clears the skin cache.
        if (action == Ui.ACTION_FIND_GAME)
            _skin.resetCache();

        // Play again only changes the overlay text, then falls through with find game into the
        // notification case, so all three load the home route with the same arguments.
        switch (action) {
        case Ui.ACTION_PLAY_AGAIN:
            _transitionScreenMessage = "LOADING TOURNAMENTS";
            // falls through
        case Ui.ACTION_FIND_GAME:

        case Ui.ACTION_SHOW_NOTIFICATION: {
            boolean forCash = intent.getBooleanExtra("PrilaNexForCash", false);
            String pushToken = "";
            String notificationId = "";
            // Notification id and push token are read only when a MatchId extra is present;
            // otherwise they stay empty and are left out of the URL.
            if (intent.hasExtra("MatchId")) {
                notificationId = intent.getStringExtra("NotificationId");
                pushToken = intent.getStringExtra("PushToken");
            }

            // Same arguments as fallbackUrl, plus the notification id and push token.
            url = makeUrl(forCash ? "home_path" : "home_path", ":game_id", gameId,
                    ":sdk_version", version(),
                    ":gps_latitude", (gpsCoords == null) ? ""
                            : Double.toString(gpsCoords.getLatitude()),
                    ":gps_longitude", (gpsCoords == null) ? ""
                            : Double.toString(gpsCoords.getLongitude()),
                    ":store_id", storeId,
                    "first_name", firstName,
                    "last_name", lastName,
                    "username", username,
                    "date_of_birth", dateOfBirth,
                    "mobile_phone", phoneNumber,
                    "email", email,
                    "device[phone_number]", phoneNumber,
                    "device[android_id]", deviceId,
                    "device[gcm_reg_id]", gcmRegId,
                    "device[adm_reg_id]", admRegId,
                    "orientation", isTablet ? "tablet" : "",

                    "bundle_id", bundleId,
                    "android_signature", fingerprint.replaceAll(":", ""), "cash", noCash ? "false" : "true",
                    "installed_cash_game", hasCashExtension ? "true" : "false",
                    "page", (noCash && !hasCashExtension) ? "download" : "",
                    "notification_id", notificationId,
                    "push_token", pushToken
            );

            LogD("PrilaNexWebUi", "Looking for matches: " + url);

            try {
                // The HMAC headers sign the final URL with the game secret and are merged into
                // _headers before the load. If signing throws, the load is skipped and the page
                // stays blank until the timer hides the overlay.
                setHeaders(Environment.GenerateHMACHeaders(gameSecret, gameId, "application/x-www-form-urlencoded", url));
                webView.loadUrl(url, _headers);
            } catch (SignatureException e1) {
                LogD("PrilaNexWebUi",
                        "Failed to set HMAC headers: \n" + e1.getMessage());
                e1.printStackTrace();
            } catch (IOException e1) {
                LogD("PrilaNexWebUi",
                        "Failed to set HMAC headers: \n" + e1.getMessage());
                e1.printStackTrace();
            }

        }

        break;
        // Reports the final score with a signed POST. The callback has three outcomes. A failed
        // request shows fallbackUrl. A 302 goes through checkExitMarkers first, so a marker target
        // ends the activity or starts a share, and any other target is loaded with the onload
        // hook. A direct answer is shown from its body through loadData.
        case Ui.ACTION_REPORT_GAME_FINISH: {
            _transitionScreenMessage = "CALCULATING RESULTS";
            String matchId = getIntent().getStringExtra("MatchId");
            int score = getIntent().getIntExtra("Score", 0);

            url = makeUrl("match_result_path",
                    ":match_id", matchId
            );

            // The match secret travels in the body, while the game secret, read from the Intent
            // inside the task, signs the request.
            final byte[] body = makeUrlEncodedPostData("match_score[score]", Integer.toString(score),
                    "match_score[secret]", secret,
                    "match_score[userdata]", getIntent().getStringExtra("Userdata")
            );

            LogD("PrilaNexWebUi", "Reporting score");
            LogD("PrilaNexWebUi", "Url: " + url);
            // The match secret is masked in the logged body
            LogD("PrilaNexWebUi", "Body: " + new String(makeUrlEncodedPostData("match_score[score]",
                    Integer.toString(score), "match_score[secret]", "***")));

            // The true argument turns on HMAC signing and intent supplies its key. The body is a
            // ByteArrayEntity, so the task can read it for signing and still send the same bytes.
            new HttpRequestTask() {
                            @Override
                            public void onPostExecute(Result result) {
                                if(result == null) {
                                	LogD("PrilaNexWebUi", "Fallback to home: " + fallbackUrl);
                                    webView.loadUrl(fallbackUrl, _headers);
                                }else if(result != null && result.redirect != null && result.redirect.length() > 0) { 
                                    if(checkExitMarkers(result.redirect)) {
                                        return;
                                    }

                                    // Registers webviewScriptAPI and runs the onload hook script
                                    // before navigating to the redirect target.
                                    javascriptLoadingInterface(webView);
                                    webView.loadUrl(result.redirect, _headers);
                                }
                                else {
                                    webView.loadData(result.loadedPage, "text/html", "UTF-8");
                                }
                            }
                        }.execute("POST",
                        url,
                        new ByteArrayEntity(body),
                        "application/x-www-form-urlencoded",
                        true,
                        intent
            );
        }

        break;
        // Same flow as the score report, with the score field set to "forfeit" and no userdata.
        case Ui.ACTION_FORFEIT_GAME: {
            _transitionScreenMessage = "CALCULATING RESULTS";
            String matchId = getIntent().getStringExtra("MatchId");

            url = makeUrl("match_result_path",
                    ":match_id", matchId
            );

            final byte[] body = makeUrlEncodedPostData("match_score[score]", "forfeit",
                    "match_score[secret]", secret
            );

            LogD("PrilaNexWebUi", "Reporting forfeit: " + url);

            new HttpRequestTask() {
                @Override
                public void onPostExecute(Result result) {
                    if(result == null) {
                    	LogD("PrilaNexWebUi", "Fallback to home: " + fallbackUrl);
                        webView.loadUrl(fallbackUrl, _headers);
                    }else if(result != null && result.redirect != null && result.redirect.length() > 0) { 
                        if(checkExitMarkers(result.redirect)) {
                            return;
                        }

                        javascriptLoadingInterface(webView);
                        webView.loadUrl(result.redirect, _headers);
                    }
                    else {
                        webView.loadData(result.loadedPage, "text/html", "UTF-8");
                    }

                }
            }.execute("POST",
                    url,
                    new ByteArrayEntity(body),
                    "application/x-www-form-urlencoded",
                    true,
                    intent
            );
        }

        break;
        // Same flow as the score report, with "forceAbandon" as the score and no userdata.
        case Ui.ACTION_FORCE_ABANDON_GAME: {
            _transitionScreenMessage = "CALCULATING RESULTS";
            String matchId = getIntent().getStringExtra("MatchId");

            url = makeUrl("match_result_path",
                    ":match_id", matchId
            );

            final byte[] body = makeUrlEncodedPostData("match_score[score]", "forceAbandon",
                    "match_score[secret]", secret
            );

            LogD("PrilaNexWebUi", "Reporting force abandon: " + url);

            new HttpRequestTask() {
                @Override
                public void onPostExecute(Result result) {
                    if(result == null) {
                    	LogD("PrilaNexWebUi", "Fallback to home: " + fallbackUrl);
                        webView.loadUrl(fallbackUrl, _headers);
                    }else if(result != null && result.redirect != null && result.redirect.length() > 0) { 
                        if(checkExitMarkers(result.redirect)) {
                            return;
                        }

                        javascriptLoadingInterface(webView);
                        webView.loadUrl(result.redirect, _headers);
                    }
                    else {
                        webView.loadData(result.loadedPage, "text/html", "UTF-8");
                    }

                }
            }.execute("POST",
                    url,
                    new ByteArrayEntity(body),
                    "application/x-www-form-urlencoded",
                    true,
                    intent
            );
        }

        break;
        // Same flow as the score report, with "abandon" as the score and no userdata.
        case Ui.ACTION_ABANDON_GAME: {
            _transitionScreenMessage = "CALCULATING RESULTS";
            String matchId = getIntent().getStringExtra("MatchId");

            url = makeUrl("match_result_path",
                    ":match_id", matchId
            );

            final byte[] body = makeUrlEncodedPostData("match_score[score]", "abandon",
                    "match_score[secret]", secret
            );

            LogD("PrilaNexWebUi", "Reporting abandon: " + url);

            new HttpRequestTask() {
                @Override
                public void onPostExecute(Result result) {
                    if(result == null) {
                    	LogD("PrilaNexWebUi", "Fallback to home: " + fallbackUrl);
                        webView.loadUrl(fallbackUrl, _headers);
                    }else if(result != null && result.redirect != null && result.redirect.length() > 0) { 
                        if(checkExitMarkers(result.redirect)) {
                            return;
                        }

                        javascriptLoadingInterface(webView);
                        webView.loadUrl(result.redirect, _headers);
                    }
                    else {
                        webView.loadData(result.loadedPage, "text/html", "UTF-8");
                    }

                }
            }.execute("POST",
                    url,
                    new ByteArrayEntity(body),
                    "application/x-www-form-urlencoded",
                    true,
                    intent
            );
        }

        break;
        // A path starting with '/' gets the host in front. The load carries no _headers, so only
        // the WebView's own cookies go with it.
        case Ui.ACTION_CUSTOM_URL:
            url = getIntent().getStringExtra("Url");
            if (url.startsWith("/"))
                url = getHost() + url;
            LogD("PrilaNexWebUi", "Depositing: " + url);
            webView.loadUrl(url);
            break;
        // Prolongs the match with a signed PUT and an empty body; unlike the score paths, a
        // redirect is loaded without the onload hook script.
        case Ui.ACTION_PROLONG_GAME: {
            String matchId = getIntent().getStringExtra("MatchId");

            url = makeUrl("match_prolong_path",
                    ":match_id", matchId
            );

            LogD("PrilaNexWebUi", "Trying to prolong game: "
                    + url);

            byte[] body = makeUrlEncodedPostData();
            new HttpRequestTask() {
                @Override
                public void onPostExecute(Result result) {
                    if(result == null) {
                    	LogD("PrilaNexWebUi", "Fallback to home: " + fallbackUrl);
                        webView.loadUrl(fallbackUrl, _headers);
                    }else if(result != null && result.redirect != null && result.redirect.length() > 0) { 
                        if(checkExitMarkers(result.redirect)) {
                            return;
                        }

                        webView.loadUrl(result.redirect, _headers);
                    }
                    else {
                        webView.loadData(result.loadedPage, "text/html", "UTF-8");
                    }

                }
            }.execute("PUT",
                    url,
                    new ByteArrayEntity(body),
                    "application/x-www-form-urlencoded",
                    true,
                    intent
            );
        }

        break;
        // Leaderboard, deposit and campaign pages load their route without _headers and rely on
        // the session cookie set earlier. An action value not handled by this switch loads
        // nothing, and the overlay stays until the timer ends.
        case Ui.ACTION_VIEW_LEADERBOARD:
            String matchId = getIntent().getStringExtra("MatchId");

            url = makeUrl("view_leaderboard_path", ":match_id", matchId);
            LogD("PrilaNexWebUi", "Viewing leaderboard: " + url);
            webView.loadUrl(url);
            break;
        case Ui.ACTION_DEPOSIT:
            url = makeUrl("deposit_path");
            LogD("PrilaNexWebUi", "Depositing: " + url);
            webView.loadUrl(url);
            break;
        case Ui.ACTION_CAMPAIGNS:
            url = makeUrl("campaigns_path");
            LogD("PrilaNexWebUi", "Campaigns: " + url);
            webView.loadUrl(url);
            break;
        }

        return (webView);

    }

    /**
     * Started in onCreate and cancelled in onDestroy, so it cannot fire on a destroyed activity.
     */
    private CountDownTimer _transitionTimer;
    /**
     * Shown while the download runs; null when no download dialog is open.
     */
    private ProgressDialog _downloadProgress = null;
    private BroadcastReceiver _downloadReceiver;
    /**
     * Listens for every download-completion broadcast, but looks up only the row for _downloadId.
     * When that row exists the progress dialog is hidden, and a successful download is opened with
     * the package installer. The installer's return arrives in onActivityResult under
     * REQUEST_CASH_INSTALLATION.
     */
    private void registerDownloadsReceiver() {
        _downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long downloadId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    LogD("PrilaNexWebUi", "Download completed, id: " + downloadId);

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(_downloadId);
                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = dm.query(query);
                    if (c.moveToFirst()) {
                        if(_downloadProgress != null) {
                            _downloadProgress.hide();
                            _downloadProgress = null;
                        }

                        int columnIndex = c
                                .getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c
                                .getInt(columnIndex)) {
                            String uriString = c
                                    .getString(c
                                            .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            LogD("PrilaNexWebUi", "Local downloaded file to localURI: "
                                    + uriString);

                            Intent localIntent = new Intent(Intent.ACTION_VIEW);
                            localIntent.setDataAndType(Uri.parse(uriString),
                                    "application/vnd.android.package-archive");
                            startActivityForResult(localIntent, REQUEST_CASH_INSTALLATION);
                        }
                    }
                    c.close();
                }
            }
        };

        registerReceiver(_downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

        /**
         * After the installer returns, the activity exits with RESULT_OPEN_CASH_GAME only when
         * Ui.isCashIntentAvailable now reports true, whatever the result code was. After a picture
         * request it builds and uploads the document. Other codes go to the superclass.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
          LogD("PrilaNexWebUi", "onActivityResult "+requestCode+" -> "+resultCode);
          if (requestCode == REQUEST_CASH_INSTALLATION) {
            if (Ui.isCashIntentAvailable(_context)) {
              if (reportResult())
                finish(makeResult(RESULT_OPEN_CASH_GAME));
            }
          } else if (requestCode == REQUEST_SELECT_PICTURE) {
            LogD("PrilaNexWebUi", "Image selected, data: "+data);

            // Prefer returned data over set camera image uri.
            final byte[] imageData;
            // A camera that writes to EXTRA_OUTPUT may return no data, so the prepared file URI is
            // the fallback when the Intent carries none.
            Uri imageUri = _documentImageUri;
            if (data != null && data.getData() != null) {
              LogD("PrilaNexWebUi", "Using image returned by intent: "+imageUri);
              imageUri = data.getData();
            } else {
              LogD("PrilaNexWebUi", "Falling back to image: "+_documentImageUri);
            }

            // With no URI at all nothing is uploaded, but the document state is still cleared
            // below.
            if (imageUri != null) {
              try {
                // -8227 is reported when no camera was available.
                if (resultCode == -8227) {
                  LogD("PrilaNexWebUi", "Camera was not available");
                  // Without a camera an empty image is still uploaded, so the server receives the
                  // document type with a zero-length file.
                  imageData = new byte[0];
                } else {
                  Bitmap bm = MediaStore.Images.Media.getBitmap(_context.getContentResolver(), imageUri);
                  if (bm != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Re-encodes whatever was picked as JPEG at quality 100, then recycles the
                    // bitmap once its bytes are in the stream.
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    bm.recycle();
                    imageData = stream.toByteArray();
                    LogD("PrilaNexWebUi", "JPG image size: "+imageData.length);
                  } else
                    imageData = new byte[0];
                }

                // Upload document image
                String boundary = makeBoundary();
                // Upload target is the upload_document route. The request goes without HMAC
                // headers; the task adds only the session cookie and the multipart content type.
                String url = makeUrl("upload_document");
                byte[] postData = makeMultipartFormPostData(
                    boundary, "type","", "", _documentType,
                    "document", "image/jpeg", _documentType+".jpeg", imageData);
                String contentType = "multipart/form-data; boundary="+boundary;
                // A failed upload reloads the current page. A 302 is checked for markers before it
                // is loaded. Otherwise the response body is shown.
                new HttpRequestTask() {
            @Override
            public void onPostExecute(HttpRequestTask.Result result) {
                if (result == null) {
                  LogD("PrilaNexWebUi", "Failed to upload image");
                  _webView.reload();
                } else {
                  if (result.redirect != null && result.redirect.length() > 0) {
                    if (!checkExitMarkers(result.redirect))
                      _webView.loadUrl(result.redirect, _headers);
                  } else
                    _webView.loadData(result.loadedPage, "text/html", "UTF-8");
                }
            }

        }.execute("POST", url, new ByteArrayEntity(postData), contentType);
              } catch (IOException ex) {
                // An image that cannot be read reloads the current page instead of uploading.
                LogD("PrilaNexWebUi", "Failed to read image data:\n"+ex);
                _webView.reload();
              }
            }
            // Cleared whether or not anything was uploaded, ready for the next camera marker.
            _documentImageUri = null;
            _documentType = null;
          } else
            super.onActivityResult(requestCode, resultCode, data);
        }


        /**
         * Unregisters the receiver and stops the timer, then sends RESULT_CLOSED if no earlier
         * exit reported a result, so the caller hears back even when no marker ended the activity.
         */
        @Override
        public void onDestroy() {
          super.onDestroy();
          unregisterReceiver(_downloadReceiver);
          _transitionTimer.cancel();

          if (reportResult())
            finish(makeResult(RESULT_CLOSED));
        }

        // Screen orientation control.
        public static void lockScreenOrientation(Activity activity) {
            // Works out the device's natural orientation from the current configuration and
            // rotation, then locks to the orientation that matches the current rotation. Landscape
            // at rotation 0 or 180 means a landscape-natural device. A portrait-natural phone
            // turned to rotation 90 gets LANDSCAPE, and at 270 it gets REVERSE_LANDSCAPE.
            WindowManager windowManager =
                (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Configuration configuration = activity.getResources().getConfiguration();
            int rotation = windowManager.getDefaultDisplay().getRotation();

            // Search for the natural position of the device
            if ((configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                 (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) ||
                (configuration.orientation == Configuration.ORIENTATION_PORTRAIT &&
                 (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {

                // Natural position is Landscape
                switch (rotation) {
                    case Surface.ROTATION_0:
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_90:
                        activity.setRequestedOrientation(
                          ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_180:
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    case Surface.ROTATION_270:
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                }
            } else {
                // Natural position is Portrait
                switch (rotation) {
                    case Surface.ROTATION_0:
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case Surface.ROTATION_90:
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_180:
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_270:
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                }
            }
        }

        /**
         * Hands the choice of orientation back to the system.
         */
        public static void unlockScreenOrientation(Activity activity) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        public static String getUrlScheme(String url) {
          if (url == null)
            return "";

          String[] bits = url.split("\\?");
          if (bits.length == 0)
            return "";
          return bits[0];
        }

        // Keys containing "[]" are array items; they are numbered as [0], [1] and so forth.
        public static Map<String, String> getUrlArgs(String url) {
          // Keys are URL-decoded but values are kept encoded, so callers decode message, title and
          // player name themselves. A pair with nothing after '=' is dropped, and a repeated key
          // keeps its last value. Only the first array key found moves the counter: "p[]=a&p[]=b"
          // gives p[0]=a and p[1]=b, and a later "q[]=c" becomes q[1] without moving it.
          Map<String, String> args = new HashMap<String, String>();
          if (url == null)
            return args;
          int q = url.indexOf("?");
          if (q < 0)
            return args;
          String[] bits = url.substring(q+1).split("&");

          // The first array key found, cached to compare against.
          String arrayKey = null;
          // Sequence number of the array item.
          int i = -1; 

          for (String arg: bits) {
            // Split at the first "=" that has a value after it, so a value keeps its own "=".
            String[] kv = arg.split("=(?=.)", 2);
            if (kv.length >= 2) {
              String key;
              // Skip keys that fail to decode.
              try {
                key = URLDecoder.decode(kv[0], "UTF-8");
              } catch (UnsupportedEncodingException e) {
                continue;
              }

              // Try to find a key array sign.
              int arrayArgPos = key.indexOf("[]");
              if (arrayArgPos >= 0) {
                // If it is the first candidate to the key array.
                if (arrayKey == null || key.equals(arrayKey)) {
                  // Caching it.
                  arrayKey = key;
                  i++;
                }

                // Add to the key array number.
                key = key.substring(0, arrayArgPos+1) + 
                    (i) + key.substring(arrayArgPos+1);
              }

              args.put(key, kv[1]);
            }
          }
          return args;
        }

        /**
         * Returns true when the URL was handled here and the WebView must not load it, false for
         * an ordinary page. APK links start a download; for everything else the query is parsed
         * and the session id refreshed before the markers are tried in turn.
         */
        private boolean checkExitMarkers(String url) {
          LogD("PrilaNexWebUi", "Checking: "+url);
          
          // Download apk
          if(url.toLowerCase().endsWith(".apk")){            
            // Matches any URL ending in .apk in any letter case; the file goes to the public
            // Downloads folder under one fixed name.
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
          
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            
            /* CLEAN UP PREVIOUS DOWNLOADS */
            File existing_apk = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), "CashExtension.apk");
            LogD("PrilaNexWebUi", "Cleaning up existing download: "+existing_apk.getAbsolutePath());
            if (existing_apk.exists())
              if (!existing_apk.delete())
                LogD("PrilaNexWebUi", "Failed to delete "+ existing_apk);

            request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, "CashExtension.apk");
            _downloadId = dm.enqueue(request);
            LogD("PrilaNexWebUi", "Started download from: "+url);

                // The dialog can be cancelled; cancelling removes the download from
                // DownloadManager and drops the dialog reference, so the completion receiver has
                // nothing to hide.
                _downloadProgress = ProgressDialog.show(_context, "", "Downloading PrilaNex extension...", true, true, new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                      dm.remove(_downloadId);
                      _downloadProgress = null;
                      }
                });


            return true;
          }
          
          String scheme = getUrlScheme(url);
          // Underscores become hyphens, so a link to "open_camera" matches the "open-camera"
          // marker.
          scheme = scheme.replace('_', '-');

          Map<String, String> args = getUrlArgs(url);
          String message = null;
          // Decoding happens here because getUrlArgs leaves values encoded; a decoding failure
          // leaves message null and the title at its default.
          if (args.containsKey("message")) {
              try {
                  message = URLDecoder.decode(args.get("message"), "UTF-8");
              } catch (UnsupportedEncodingException e) {
              }
          }
          String message_title = "Prilanex";
          if (args.containsKey("title")) {
              try {
                  message_title = URLDecoder.decode(args.get("title"), "UTF-8");
              } catch (UnsupportedEncodingException e) {
              }
          }
          String link = null;
          // The link is kept only when it matches Patterns.WEB_URL as written, still URL-encoded;
          // otherwise the invite-with-link marker copies nothing.
          if (args.containsKey("link")){
              link = args.get("link");
              if (!Patterns.WEB_URL.matcher(link).matches())
                link = null;
          }

          // Refreshes the stored session id on every navigation checked here, so a cookie set by
          // the last page is saved before the activity can exit.
          updateSessionId();

          // Called when the player presses on the camera icon.
          if (scheme.equals("prilanex://open-camera") && args.containsKey("type")) {
            // The type argument is required. Without it this block is skipped, and only the final
            // prefix check consumes the link.
            _documentType = args.get("type");
            // Ask for image photo or from file.
          Intent pickIntent = new Intent();
          pickIntent.setType("image/*");
          pickIntent.setAction(Intent.ACTION_GET_CONTENT);

          File cacheDir = _context.getExternalCacheDir();
          // One placeholder file per document type in the external cache folder, so taking the
          // same type again reuses the same file name.
          File filename = new File(cacheDir, "prilanex_kyc_"+_documentType);

          // Create an empty placeholder file to serve as the camera output target.
          try {
            FileOutputStream out = new FileOutputStream(filename);
            out.flush();
            out.close();
            MediaStore.Images.Media.insertImage(_context.getContentResolver(), filename.getAbsolutePath(), filename.getName(), filename.getName());
          } catch (Exception e) {
            e.printStackTrace();
          }

          _documentImageUri = Uri.fromFile(filename);

          // Select preferred camera; a "photo" is taken with the front facing camera.
          boolean useFrontCamera = _documentType.equals("photo");
          LogD("PrilaNexWebUi", useFrontCamera ? "Using front facing camera" : "Using back facing camera");
          boolean hasCamera = true;
          // The camera counts as available only when the CAMERA permission is granted and the
          // device reports the needed front or back camera feature.
          String cameraFeature = useFrontCamera ? PackageManager.FEATURE_CAMERA_FRONT : PackageManager.FEATURE_CAMERA;
          PackageManager pm = _context.getPackageManager();
          int hasCamPerm = pm.checkPermission( android.Manifest.permission.CAMERA, _context.getPackageName());      
          if (hasCamPerm != PackageManager.PERMISSION_GRANTED
              || !(pm.hasSystemFeature(cameraFeature)) ) {
            hasCamera = false;
          }

          // Request an image for a photo. 
          Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          // The capture writes into the placeholder file's URI, which onActivityResult falls back
          // to when no data is returned.
          takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, _documentImageUri);
          takePhotoIntent.putExtra("android.intent.extras.CAMERA_FACING", useFrontCamera ? 1 : 0);

          String chooserTitle = hasCamera ? "Select or take a new picture" : "Select a picture";
          Intent chooserIntent = Intent.createChooser(pickIntent, chooserTitle);

          // Offer the camera as an extra choice when it is available.
          if (hasCamera) {
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });
          }

          // If there is no camera, you should show a popup warning.
          if (!hasCamera) {
            AlertDialog.Builder alert = new AlertDialog.Builder(_context);
            alert.setMessage("You need camera for this action");
            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both the OK button and cancelling the dialog feed the -8227 code into
                // onActivityResult with no data. There the file URI is used, an empty image is
                // uploaded with the document type, and the camera state is cleared.
                onActivityResult(REQUEST_SELECT_PICTURE, -8227, null);
                _noCameraForKyc.dismiss();
              }
            });
            alert.setCancelable(true);
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                onActivityResult(REQUEST_SELECT_PICTURE, -8227, null);
                _noCameraForKyc.dismiss();
              }
            });

            _noCameraForKyc = alert.create();
            _noCameraForKyc.show();          
          } else {
            // Take the picture with the camera.
            startActivityForResult(takePhotoIntent, REQUEST_SELECT_PICTURE);
          }

            return true;
          }


          // Launch a cash game.
          if (scheme.equals("prilanex://open-cash-game")) {
            // Each exit below finishes only if reportResult allows it. Once a result is out, the
            // marker's block does nothing, and the final prefix check still consumes the link.
            if (reportResult()) {
              _transitionScreenMessage = "LAUNCHING GAME";
              transitionScreen();
              finish(makeResult(RESULT_OPEN_CASH_GAME));
              return true;
            }
          }
          // Open the system settings.
          if (scheme.equals("prilanex://open-settings")) {
                    Intent intentSettings = new Intent();
                    // Above Honeycomb (API 11) the security settings screen opens; on older levels
                    // the application settings screen opens.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
                        intentSettings.setAction(Settings.ACTION_SECURITY_SETTINGS);
                    else
                        intentSettings.setAction(Settings.ACTION_APPLICATION_SETTINGS);
                    startActivity(intentSettings);
                    return true;
          }


          // The player denied location services.
          if (scheme.equals("prilanex://location-denied")) {
            if (reportResult()) {
              finish(makeResult(RESULT_LOCATION_DENIED));
              return true;
            }
          }

          // The match cannot be prolonged.
          if (scheme.equals("prilanex://cannot-prolong-match")) {
            if (reportResult()) {
              finish(makeResult(RESULT_CANNOT_PROLONG_GAME));
              return true;
            }
          }

          // Close the web UI.
          if (scheme.equals("prilanex://close")) {
            if (reportResult()) {
              finish(makeResult(RESULT_CLOSED));
              return true;
            }
          }

          // Play again.
          if (scheme.equals("prilanex://play-again")) {
            if (reportResult()) {
              _transitionScreenMessage = "LOADING TOURNAMENTS";
              transitionScreen();
              finish(makeResult(RESULT_PLAY_AGAIN));
              return true;
            }
          }
          // Play for fun.
          if (scheme.equals("prilanex://play-for-fun")) {
            if (reportResult()) {
              _transitionScreenMessage = "LAUNCHING GAME";
              transitionScreen();
              finish(makeResult(RESULT_PLAY_FOR_FUN));
              return true;
            }
          }
          // Open room for the match, in the Synchronous mode game.
          if (scheme.equals("prilanex://waiting-room")) {
            // If the parameters exist, 
            if (args.containsKey("match_id") &&
                args.containsKey("secret") &&
                args.containsKey("player_name") &&
                args.containsKey("player_index") &&
                args.containsKey("max_players")) {
              String matchId = args.get("match_id");
              String secret = args.get("secret");
              String playerName = args.get("player_name");
              try {
                playerName = URLDecoder.decode(playerName, "UTF-8");
              } catch (UnsupportedEncodingException e) {
              }
              // Index and count must be decimal integers, since Integer.parseInt throws
              // NumberFormatException otherwise; only the player name is URL-decoded, and match id
              // and secret pass on as written.
              int playerIndex = Integer.parseInt(args.get("player_index"));
              int maxPlayers = Integer.parseInt(args.get("max_players"));

              if (reportResult()) {
                finish(makeSyncGameFoundResult(matchId, secret, playerName, playerIndex, maxPlayers));
                return true;
              }
            } else {
              // Missing parameters: abort and return.
              if (reportResult()) {
                finish(makeResult(RESULT_PAGE_LOAD_ERROR));
                return true;
              }
            }
          }
          // Launch an asynchronous match.
          if (scheme.equals("prilanex://play")) {
            // Needs both match id and secret, passed on still URL-encoded; a play link without
            // them ends the activity with RESULT_PAGE_LOAD_ERROR.
            if (args.containsKey("match_id") &&
                args.containsKey("secret")) {
              String matchId = args.get("match_id");
              String secret = args.get("secret");
              if (reportResult()) {
                _transitionScreenMessage = "LAUNCHING GAME";
                transitionScreen();
                finish(makeAsyncGameReadyResult(matchId, secret));
                return true;
              }
            } else {
              if (reportResult()) {
                finish(makeResult(RESULT_PAGE_LOAD_ERROR));
                return true;
              }
            }
          }
          // XMPP credentials from the page; currently not used.
          if (scheme.equals("prilanex://xmpp-online")) {
            if (args.containsKey("username") &&
                args.containsKey("password")) {
              String xmppUsername = args.get("username");
              String xmppPassword = args.get("password");
            }
            return true;
          }
          // XMPP went offline; nothing to do.
          if (scheme.equals("prilanex://xmpp-offline")) {
            return true;
          }

          // Options for sharing messages on the invite page, or else.
          if (scheme.equals("prilanex://share-to-sms") && message != null){
              // Sharing markers do not return here. After a message is sent, or when message is
              // null and nothing is sent, control reaches the final prefix check, which consumes
              // the link.
              SendToSMS(message);
          }

          if (scheme.equals("prilanex://share-to-email") && message != null){
              SendToEmail(message, message_title);
          }

          if (scheme.equals("prilanex://share-to-whatsapp") && message != null){

              SendToApplication(message, "com.whatsapp");            
          }
          if (scheme.equals("prilanex://share-to-twitter") && message != null){

              SendToApplication(message, "com.twitter.android");            
          }

           if (scheme.equals("prilanex://invite-with-sms") && message != null){
              SendToSMS(message);
          }

          if (scheme.equals("prilanex://invite-with-email") && message != null){
              SendToEmail(message, message_title);
          }

          if (scheme.equals("prilanex://invite-with-whatsapp") && message != null){

              SendToApplication(message, "com.whatsapp");            
          }
          if (scheme.equals("prilanex://invite-with-twitter") && message != null){

              SendToApplication(message, "com.twitter.android");            
          }

          if (scheme.equals("prilanex://invite-with-link") && link != null){

              // Copies the validated link; with no valid link the marker is still consumed below
              // without any copy.
              CopyToClipboard(link);            
          }


          // All prilanex:// links are handled here.
          if (scheme.startsWith("prilanex://"))
            return true;

          // This is a network link, let the webview go there.
          return false;
        }

        /**
         * Puts the text on the clipboard under the label "link", then reloads the page the marker
         * was followed from.
         */
        private void CopyToClipboard(String text) {
            if(text == null)
                return;

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("link", text));
            _webView.reload();
        }

        /**
         * Opens an SMS composer for the "sms:" URI with the message in the sms_body extra, then
         * reloads the current page.
         */
        private void SendToSMS(String message){            
            if(message == null)
                return;

            Intent sharingIntent = new Intent(Intent.ACTION_VIEW);
            sharingIntent.setData(Uri.parse("sms:"));

            // Set the message as the SMS body.
            sharingIntent.putExtra("sms_body", message); 
            startActivity(sharingIntent);

            _webView.reload();

        }

        /**
         * Offers a chooser for sending the message as mail, with the title as subject and the
         * message as body, then reloads the page.
         */
        private void SendToEmail(String message, String title){
            Intent mailIntent = new Intent(Intent.ACTION_SEND);

            mailIntent.setData(Uri.parse("mailto:"));

            // Gives the Mail a mime type.
            mailIntent.setType("plain/text");

            // Puts the title in the subject of the mail.
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, title);

            // Puts the message in the body of the mail.
            mailIntent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(Intent.createChooser(mailIntent, "Send to email..."));

            _webView.reload();

        }

        /**
         * Shares plain text with the named package only, or shows a short toast when that package
         * is not installed; the page reloads either way.
         */
        private void SendToApplication(String message, String packageName){


            if(applicationInstalled(packageName)) {

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                shareIntent.setType("text/plain");
                shareIntent.setPackage(packageName);
                startActivity(shareIntent);
            }
            else{
                Toast toast= Toast.makeText(getApplicationContext(),
                        "Application is not installed", Toast.LENGTH_SHORT);
                toast.show();
            }

            _webView.reload();
        }

        /**
         * getPackageInfo throws NameNotFoundException for a package that is not installed, and
         * that is read as absent.
         */
        private boolean applicationInstalled(String packageName) {
            PackageManager pm = getPackageManager();
            boolean app_installed = false;
            Log.d("PRILANEX INVITE", packageName);
            try {
                pm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
                app_installed = true;
            }
            catch (PackageManager.NameNotFoundException e) {
                app_installed = false;
            }
            return app_installed ;
        }

        // Provide an interface to a page to find out when it is fully loaded.
        final class ObjectExtension {
            /**
             * Exposed to pages as webviewScriptAPI by javascriptLoadingInterface; the page's
             * onload handler calls this.
             */
            @JavascriptInterface
            public void onLoad() {
              onLoadCompleted();
            }
        }

        /**
         * JavaScript interface calls arrive off the main thread, so the overlay work is posted
         * with runOnUiThread. After a further half second both the transition overlay and the
         * background cover are hidden.
         */
        public void onLoadCompleted() {
          runOnUiThread(new Runnable() {
            public void run() {
              new CountDownTimer(500, 1000) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                  hideTransitionScreen();
                  _background.setVisibility(View.INVISIBLE);
                }
              }.start();
            }
          });
        }

        /**
         * Blanks the page with about:blank and ends the activity with RESULT_PAGE_LOAD_ERROR,
         * unless a result was already reported.
         */
        private void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
          LogD("PrilaNexWebUi", "Web View ("+view.toString()+") error: "+errorCode+" / "+description+" / "+failingUrl);

          _webView.loadUrl("about:blank");
          if (reportResult())
            finish(makeResult(RESULT_PAGE_LOAD_ERROR));
        }

        /**
         * Routes WebView events back into the activity; its _context field holds the WebUi and
         * hides the activity's own field of the same name.
         */
        private class CustomWebViewClient extends WebViewClient {
          static final String TAG = "PrilaNexWebUi";
          private WebUi _context;

            public CustomWebViewClient(WebUi context) {
              _context = context;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }


            /**
             * Always returns true, so the WebView never follows a link itself. Marker and APK
             * links are handled by checkExitMarkers, and every other link is loaded again here
             * with _headers, so the session cookie, SDK and HMAC headers go with each navigation.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
              LogD(TAG, "### shouldOverrideUrlLoading: "+url);

              LogD(TAG, "Url: "+url);
              LogD(TAG, "Headers: ");

              // Handle prilanex:// links and downloads first.
              boolean exit = _context.checkExitMarkers(url);
              if (!exit) {
                for (Map.Entry<String, String> entry: _headers.entrySet()) {
                  LogD(TAG, "  "+entry.getKey() + " = " + entry.getValue());
                }

                // Load the page ourselves so that the headers are sent.
                javascriptLoadingInterface(view);
                view.loadUrl(url, _headers);

                return true;
              } else {
                return true;
              }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
              // Saves the WebView's cookies first, then picks up any new session id from them.
              CookieSyncManager.getInstance().sync();
              updateSessionId();

                // Registers the skin again and hands the finished page's full markup, wrapped in
                // an html element, to its parseHtml method.
                _webView.addJavascriptInterface(_skin, "HTMLOUT");
                _webView.loadUrl("javascript:window.HTMLOUT.parseHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
              _context.onReceivedError(view, errorCode, description, failingUrl);
            } 

            @Override
            public void onReceivedSslError(
                WebView view, SslErrorHandler handler, SslError error) {
              // Any certificate error cancels the load instead of proceeding; the error is only
              // logged.
              LogD(TAG, "Ssl error: "+error);
              handler.cancel();
            }
        }


        /**
         * Registers a new ObjectExtension as webviewScriptAPI, replacing any earlier one, then
         * runs a script that sets the current document's window.onload to call
         * webviewScriptAPI.onLoad, which leads to onLoadCompleted hiding the overlays.
         */
        private void javascriptLoadingInterface(WebView view) {
          view.addJavascriptInterface(new ObjectExtension(), "webviewScriptAPI");

          String fulljs = "javascript:(\n" + 
            "    function() { \n";
          fulljs += 
            "        window.onload = function() {\n";
          fulljs += 
            "            webviewScriptAPI.onLoad();\n";
          fulljs += 
            "        };\n";
          fulljs +=
            "    })()\n";

          view.loadUrl(fulljs);
        }


}
