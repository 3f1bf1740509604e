package co.prilanex.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.json.JSONObject;

public class WebUi extends Activity {

    /**
     * Runs one HTTP request off the UI thread. The arguments are positional: method ("GET", "POST"
     * or "PUT"), url, body entity, content type, whether to add signing headers, and the launching
     * Intent. Trailing arguments past the body are optional and default to null or false.
     */
    private class HttpRequestTask extends AsyncTask<Object, Void, HttpRequestTask.Result> {

        public class Result {
            public HttpResponse response;
            public String loadedPage;
            public String redirect;

            public Result(HttpResponse r, String lp, String re) {
                this.response = r;
                this.loadedPage = lp;
                this.redirect = re;
            }
        }
        protected Result doInBackground(Object... args) {
            String method = (String) args[0];
            String url = (String)args[1];
            HttpEntity postBody = args.length > 2 ? (HttpEntity)args[2] : null;
            String postContentType = args.length > 3 ? (String)args[3] : null;
            boolean setExtraHeaders = args.length > 4 ? (Boolean)args[4] : false;
            // The body is read into bytes here only so it can be signed below. A ByteArrayEntity
            // can be read more than once, so the same body is still sent. If reading fails, pData
            // stays an empty array and the signature is computed over no bytes.
            ByteArrayEntity postBodyBytes = (ByteArrayEntity)args[2];
            byte[] pData = new byte[0];
            try {
                pData = EntityUtils.toByteArray(postBodyBytes);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            Intent intent = args.length > 5 ? (Intent)args[5] : null;
            String secret = "";
            String gameId = "";

            // With no Intent, the secret and game id passed to the signing step stay empty
            // strings.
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
                // Automatic redirects are turned off so that a 302 reaches this code with its
                // Location header intact. If they were followed, the redirect target would never
                // be reported back in Result.redirect.
                client.getParams().setParameter("http.protocol.handle-redirects", false);
                if(method.equals("GET")) {
                    HttpGet request = new HttpGet(url);
                    // The session cookie is only attached when a session id is present. _sessionId
                    // must be non-null by the time the task runs.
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
                    // The content type is only set when one was passed. Otherwise whatever the
                    // entity itself carries is used.
                    if(postContentType != null) {
                        request.setHeader(HEADER_CONTENT_TYPE, postContentType);
                    }
                    // Signing headers are only ever added for POST and PUT. A GET is never signed,
                    // even if the flag is set.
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

                // This starts as the request URL so the log line below always has a location, even
                // when the server sends no Location header.
                String location = url;
                // The default of 200 and the empty reason phrase exist only so the log line can be
                // built when there is no response.
                int statusCode = 200;
                String reasonPhrase = "";
                // response stays null for a method other than GET, POST or PUT. In that case a
                // Result is still returned with a null response, an empty page and no redirect.
                if(response != null) {
                    HttpEntity entity = response.getEntity();
                    if(entity != null) {
                        InputStream content = entity.getContent();
                        BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                        String s = "";
                        // readLine drops line terminators, so the lines of the page are joined
                        // with no newline between them.
                        while((s = buffer.readLine()) != null) {
                            loadedPage += s;
                        }
                    }

                    if(response.getFirstHeader("Location") != null) {
                        location = response.getFirstHeader("Location").getValue();
                    }

                    statusCode = response.getStatusLine().getStatusCode();
                    reasonPhrase = response.getStatusLine().getReasonPhrase();

                    // Only a 302 status is treated as a redirect. Other 3xx codes leave redirect
                    // empty even when a Location header is present.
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

	public static final int SERVER_INTEGRATION = 0;
	public static final int SERVER_SANDBOX = 1;
	public static final int SERVER_PRODUCTION = 2;
    public static final int SERVER_QA = 3;
    public static final int SERVER_CUSTOM = 4;
	
    static final String TAG = "PrilaNexWebUi";
    
	private Context _context;
	private LinearLayout _transitionScreen;
	private String _transitionScreenMessage = "LOADING PRILANEX";
	private FrameLayout _frameLayout;
    private LinearLayout _layout;
    private WebView _webView;
    private ImageView _background;
    private JSONObject _urls;

    // WebView interface constants
    private static final int REQUEST_CASH_INSTALLATION = 8228;
    /**
     * These request codes only need to differ from each other and from any other code this
     * activity uses with startActivityForResult.
     */
    private static final int REQUEST_SELECT_PICTURE = 8227;
    /**
     * These RESULT_* values travel in the "Result" extra and are also persisted by stashResults,
     * so changing a number breaks results that are already stashed.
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
    private Menu _menu;
    private ActionBar _actionBar;
	
    // Routes
    public static final String SANDBOX_HOST = "https://app.sandbox.prilanex.co";
    public static final String QA_HOST = "http://app.qa.prilanex.co";
    public static final String INTEGRATION_HOST = "http://integration.prilanex.co";
    public static final String PRODUCTION_HOST = "https://app.prilanex.co";
    public static String CUSTOM_HOST = "";
    public static final String ROUTES_PATH  = "/mobile/routes";
    
    // JSON paths
    public static final String PRILANEX_PREFERENCES = "PrilaNexPrefs";
    public static final String STASHED_SESSION_ID = "SessionId";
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
	public static final String ARG_KEY_SDK_VERSION = ":sdk_version";
    public static final String ARG_KEY_GPS_LATITUDE = ":gps_latitude";
    public static final String ARG_KEY_GPS_LONGITUDE = ":gps_longitude";
    public static final String ARG_KEY_MATCH_ID = ":match_id";
    public static final String ARG_KEY_STORE_ID = ":store_id";
	
    // Headers
    public static final String HEADER_COOKIE = "Cookie";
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

    public static final String FORFEIT = "forfeit";
    public static final String ABANDON = "abandon";
    public static final String FORCE_ABANDON = "forceAbandon";

    // Intent URI Markers
    public static final String PRILANEX_MARKER = "prilanex://";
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
    /**
     * The % is a placeholder for the player's index within the players array.
     */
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
    public static final String PACKAGE_NAME_TWITTER = "com.twitter.android";

    // Orientation types
    public static final String ORIENTATION_TABLET = "tablet";

    // Pages
    public static final String PAGE_DOWNLOAD = "download";

    // Top bar & side menu meta names
    public static final String TOP_BAR_CONTENT_META = "Prilanex-Top-Bar-Content";
    public static final String SIDE_MENU_CONTENT_META = "Prilanex-Side-Menu-Content";

    private Uri _documentImageUri;
    private String _documentType;
    private boolean _resultReported;
    private String _sessionId;
    private int _server;
    private boolean _verbose;
    private boolean _alternativeResultDelivery = true;

    private AlertDialog _noCameraForKyc;
    private Map<String, String> _headers = new HashMap<String, String>();
    private Skin _skin;
    private long _downloadId;

    /**
     * Sent as the Prilanex-SDK header value by resetHeaders.
     */
    private String version() {
        return "1.3.0/Android";
    }

    /**
     * Clearing first means any header added through setHeader or setHeaders is dropped. Only the
     * session cookie and the SDK version header remain afterwards.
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
     * Entries are merged into the current headers. A key that already exists is overwritten, and
     * keys not in the given map are kept.
     */
    private void setHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            _headers.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Messages are written only when verbose mode is on. Otherwise every LogD call, including the
     * full page content logged by the request task, is discarded.
     */
    private void LogD(final String TAG, final String message) {
        if(_verbose)
            CpLog.d(_context, TAG, message);
    }

    /**
     * Any unrecognised server value falls back to the integration host. SERVER_CUSTOM returns
     * CUSTOM_HOST as it currently stands, which is empty until something assigns it.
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
     * Returns true only on the first call for this activity instance, so a result is reported at
     * most once. Every later call returns false.
     */
    private boolean reportResult() {
        if(_resultReported)
            return false;
        _resultReported = true;
        return true;
    }

    /**
     * A result is an ACTION_SEND Intent that carries the originating action and a RESULT_* code as
     * extras. For example, Action 2 with Result 5 means play-again for action 2.
     */
    private static Intent makeResult(int action, int result) {
        Intent data = new Intent(Intent.ACTION_SEND);
        data.putExtra("Action", action);
        data.putExtra("Result", result);
        return data;
    }

    /**
     * The action is copied from the Intent that launched this activity, and is 0 when that Intent
     * has no "Action" extra.
     */
    private Intent makeResult(int result) {
        return makeResult(getIntent().getIntExtra("Action", 0), result);
    }

    /**
     * Used when an asynchronous match is ready. The caller needs the match id and its secret to
     * continue.
     */
    private Intent makeAsyncGameReadyResult(String matchId, String secret) {
        Intent data = makeResult(RESULT_ASYNC_GAME_READY);
        data.putExtra("MatchId", matchId);
        data.putExtra("Secret", secret);
        return data;
    }

    /**
     * Used when a synchronous match is found. It carries this player's name, index and the player
     * limit alongside the match id and secret.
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
     * Only Action, Result, MatchId and Secret are persisted. Player name, index and max-players
     * from a sync result are not, so a resent result never carries them. apply() writes in the
     * background, so the data may not be on disk yet when this returns.
     */
    private void stashResults(Context context, Intent intent) {
        LogD("PrilaNexWebUi", "Stashing WebUI results");
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("PrilaNexWebUiResultPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // -1 is the "nothing stashed" marker that reSendResults checks, and it is stored when the
        // intent has no Action extra.
        editor.putInt("Action", intent.getIntExtra("Action", -1));
        editor.putInt("Result", intent.getIntExtra("Result", RESULT_CLOSED));
        editor.putString("MatchId", intent.getStringExtra("MatchId"));
        editor.putString("Secret", intent.getStringExtra("Secret"));
        editor.apply();
    }

    /**
     * Only Action is reset, to the -1 marker. The stored Result, MatchId and Secret are left in
     * place but are ignored by reSendResults until a new stash overwrites them.
     */
    public static void discardResults(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("PrilaNexWebUiResultPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Action", -1);
        editor.apply();
    }

    /**
     * Rebroadcasts the last stashed result locally, but only if one is pending (Action other than
     * -1). A missing MatchId or Secret is sent as an empty string instead of null. Nothing here
     * clears the stash, so calling this twice sends the result twice.
     */
    public static void reSendResults(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("PrilaNexWebUiResultPrefs", Context.MODE_PRIVATE);
        if(prefs.getInt("Action", -1) != -1) {
            Intent data = makeResult(prefs.getInt("Action", -1), prefs.getInt("Result", RESULT_CLOSED));
            data.putExtra("MatchId", prefs.getString("MatchId", ""));
            data.putExtra("Secret", prefs.getString("Secret", ""));
            LocalBroadcastManager.getInstance(context).sendBroadcast(data);
        }
    }

    /**
     * Requires the transition screen to have been created before this is called.
     */
    private void hideTransitionScreen(){
        _transitionScreen.setVisibility(View.GONE);
    }
}
