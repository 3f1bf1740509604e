package co.prilanex.android.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class WebUi extends Activity {
    private int _server;
    private boolean _verbose;
    private LinearLayout _layout;
    private FrameLayout _frameLayout;
    private ActionBar _actionBar;
    private Menu _menu;
    private JSONObject _urls;
    private WebView _webView;
    private ImageView _background;
    private String _sessionId;
    private Context _context;
    private boolean _alternativeResultDelivery = true;
    private Map<String, String> _headers = new HashMap<String, String>();
    private Skin _skin;
    private boolean _resultReported;

    private void finish(Intent intent) {
        LogD("PrilaNexWebUi",
                "WebUi finished: " + intent.getIntExtra("Result", 0));
        intent.putExtra("LoggedInUsername", _menu._loggedInUsername);
        // With alternative delivery the result is stashed and broadcast locally instead of
        // returned through setResult, so a caller that was not started for a result still gets it.
        // The Intent is completed with the username first so every path carries it.
        if (_alternativeResultDelivery) {
            stashResults(_context, intent);
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
            mgr.sendBroadcast(intent);
        } else {
            setResult(intent.getIntExtra("Result", 0), intent);
        }
        finish();
    }

    private static JSONObject initUrls(String urlString) {
        try {
            return new JSONObject(urlString);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static String makeStartGameUrl(JSONObject urls, int server, String gameId) {
        return makeUrl(getHost(server), urls,
                "play_mobile_waiting_room_path", ":match_id", gameId);
    }

    public static String makePlayAgainUrl(JSONObject urls, int server, String gameId) {
        return makeUrl(getHost(server), urls,
                "silent_play_again_path", ":match_id", gameId);
    }

    public static String makeReportGameFinishUrl(JSONObject urls, int server, String gameId) {
        return makeUrl(getHost(server), urls,
                "match_result_path", ":match_id", gameId);
    }

    private String makeUrl(String path, String... replacements) {
        return makeUrl(getHost(), _urls, path, replacements);
    }

    private static String makeUrl(String host, JSONObject urls, String path, String... replacements) {
        String url = host;

        if (urls.has(path)) {
            // Known route name -> use its URL template
            try {
                // A route name found in the map is swapped for its template, then appended to the
                // host; the placeholders in it are filled in by the loop below.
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
        // Replacements are read as name/value pairs; an odd trailing name is ignored. Names
        // starting with ":" replace every occurrence in the URL, e.g. ":match_id","42" turns
        // ".../matches/:match_id" into ".../matches/42". Other pairs become query arguments, and
        // values are not URL-encoded here.
        for (int i = 0; i < replacements.length / 2; i++) {
            // A ":" name with a null value leaves its placeholder in the URL untouched.
            if (replacements[i * 2].startsWith(":") && replacements[i * 2 + 1] != null) {
                // Substitute named variables
                url = url.replace(replacements[i * 2], replacements[i * 2 + 1]);
            } else if (replacements[i * 2 + 1] != null && replacements[i * 2 + 1].length() > 0) {
                // Otherwise consider it to be a GET argument,
                // but omit empty arguments for URL readability
                String links = "&";
                // The first query argument opens with "?", and later ones, or any added to a
                // template that already has a query, join with "&".
                if (!url.contains("?"))
                    links = "?";
                url += (links + replacements[i * 2] + "=" + replacements[i * 2 + 1]);
            }
        }
        return url;
    }

    public static String makeArgsString(String... args) {
        String urlArgs = "";
        for (int i = 0; i < args.length / 2; i++) {
            // Pairs with a null or empty value are left out entirely, and no "?" is added, so the
            // caller decides where the string goes.
            if (args[i * 2 + 1] != null && args[i * 2 + 1].length() > 0) {
                String links = urlArgs.length() == 0 ? "" : "&";
                urlArgs += links + args[i * 2] + "=" + args[i * 2 + 1];
            }
        }
        return urlArgs;
    }

    public static String makeUrlEncodedArgsString(String... args) {
        String urlArgs = "";
        for (int i = 0; i < args.length / 2; i++) {
            if (args[i * 2 + 1] != null && args[i * 2 + 1].length() > 0) {
                try {
                    String links = urlArgs.length() == 0 ? "" : "&";
                    // Only values are encoded; names are written as given. If encoding fails the
                    // pair is dropped and the loop goes on.
                    urlArgs += links + args[i * 2] + "=" + URLEncoder.encode(args[i * 2 + 1], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return urlArgs;
    }

    private static byte[] makeUrlEncodedPostData(String... data) {
        try {
            String encoded = "";
            for (int i = 0; i < data.length / 2; i++) {
                // Unlike the args builders, every pair is written, empty or null values included,
                // and nothing is encoded.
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

    private String makeBoundary() {
        // The boundary includes the session id, so it is only as distinct as that id; an empty id
        // leaves the fixed prefix alone.
        return "0xKhTmLbOuNdArYx" + _sessionId;
    }

    private static byte[] utf8(String s) {
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = new byte[0];
        }
        return bytes;
    }

    private static byte[] makeMultipartFormPostData(String boundary, Object... data) {
        byte[] bytes;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Each part takes four slots: name, content type, filename, contents. Leftover slots
            // short of a full group are dropped.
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
                    // A binary part with null contents is skipped after its Content-Disposition
                    // header is written, so that header stands alone with no body.
                    if (contents == null) {
                        continue;
                    }
                    os.write(utf8("Content-Type: " + contentType + "\r\n"));
                    os.write(utf8("Content-Transfer-Encoding: binary\r\n" + "\r\n"));
                    os.write((byte[]) contents);
                } else {
                    os.write(utf8("\r\n"));
                    // Without a content type the contents must be a String; anything else throws,
                    // and the whole body collapses to an empty array.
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

    private void recoverSessionId() {
        SharedPreferences prefs = _context.getSharedPreferences(
                "PrilaNexPrefs", Context.MODE_PRIVATE);
        _sessionId = prefs.getString("SessionId", "");
    }

    private void setWebViewSessionId() {
        // Skips when no session was stored, since recoverSessionId falls back to an empty string.
        if (_sessionId.length() == 0) {
            return;
        }

        String cookieString = "_session_id=" + _sessionId + "; domain=" + getHost();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(getHost(), cookieString);
        LogD("PrilaNexWebUi", "Setting session cookie for " + getHost());
        CookieSyncManager.getInstance().sync();
    }

    private void updateSessionId() {
        CookieManager cookieManager = CookieManager.getInstance();
        String sessCookie = cookieManager.getCookie(getHost());
        if (sessCookie == null) {
            return;
        }

        // Cookies are split on ";" and "="; a value that itself holds "=" is cut at the first one.
        // Any cookie whose name contains "_session_id" matches, and the last non-empty match wins
        // and is saved for later launches.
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

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        _context = this;

        lockScreenOrientation(this);

        // Enforce a maximal duration of the transition screen
        new CountDownTimer(20000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                hideTransitionScreen();
                _background.setVisibility(View.INVISIBLE);
            }
        }.start();

        // Must be called before setContentView, which happens at the end of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        _server = intent.getIntExtra("PrilaNexServer", 0);
        _verbose = intent.getBooleanExtra("PrilaNexVerbose", false);
        // Defaults to true, matching the field default, so callers must opt out to get setResult
        // delivery.
        _alternativeResultDelivery = intent.getBooleanExtra("PrilaNexAlternativeResultDelivery", true);
        // A missing or malformed URL map gives an empty object, so every route name then falls
        // through to path or full-URL handling in makeUrl.
        _urls = initUrls(intent.getStringExtra("WebUiUrls"));

        _resultReported = false;

        _actionBar = createActionBar();
        _menu = createMenu();

        // The skin updates the bars once parsed, so the action bar and menu must already exist
        // here.
        _skin = new Skin(WebUi.this) {
            protected void onParsed() {
                _actionBar.updateContent(getTopBarContent(), this);
                _menu.updateContent(getSideMenuContent(), this);
            }
        };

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

        _webView = startWebView();
        _frameLayout.addView(_webView);

        // Added after the WebView so it lies on top and hides the page until the transition ends.
        _frameLayout.addView(_background);
        transitionScreen();

        RelativeLayout rl = new RelativeLayout(this);
        rl.addView(_layout);
        // The menu is added last so it draws over the whole layout, action bar included.
        rl.addView(_menu);

        setContentView(rl);
    }

    private Menu createMenu() {
        return new Menu(WebUi.this,
                new MenuEventsListener() {
                    public void followLink(String link) {
                        LogD("PrilaNexWebUi", "Following menu link " + link);
                        _menu.hide();
                        // Menu links go through the same route, host-relative or absolute URL
                        // resolution, and are loaded with the shared headers.
                        link = makeUrl(link);
                        _webView.loadUrl(link, _headers);
                    }
                }
        );
    }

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

}
