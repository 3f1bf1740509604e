package co.prilanex.android.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import java.io.IOException;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;
import org.apache.http.entity.ByteArrayEntity;

public class WebUi extends Activity {

    private Context _context;
    private String _transitionScreenMessage = "LOADING PRILANEX";

    private Map<String, String> _headers = new HashMap<String, String>();

    private class CustomWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            LogD("PrilaNexWebUi", consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());
            return super.onConsoleMessage(consoleMessage);
        }

    }

    private Skin _skin;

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

        Location gpsCoords = (Location) intent.getExtras().get("Location");

        String gcmRegId = intent.getStringExtra("PrilaNexGcmRegId");
        String admRegId = intent.getStringExtra("PrilaNexAdmRegId");
        String deviceId = intent.getStringExtra("PrilaNexDeviceId");
        String phoneNumber = intent.getStringExtra("PrilaNexPhoneNumber");

        boolean isTablet = Ui.isTablet(_context);

        LogD("PrilaNexWebUi", "WebUi.GCM regID: " + gcmRegId);

        CookieSyncManager.createInstance(_context);
        recoverSessionId();
        setWebViewSessionId();

        registerDownloadsReceiver();

        final WebView webView = new WebView(_context);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);

        webView.addJavascriptInterface(_skin, "HTMLOUT");

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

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

        String tPhoneNumder = intent.getStringExtra("PrilaNexPhoneNumberOverride");
        if (tPhoneNumder != null && tPhoneNumder.length() > 0)
            phoneNumber = tPhoneNumder;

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

        resetHeaders();

        String url = "";
        if (action == 1 /* Match */)
            _skin.resetCache();

        switch (action) {
        case 16: /* Tournaments */
            _transitionScreenMessage = "LOADING TOURNAMENTS";
            // falls through
        case 1:/* Match */

        case 9: {
            boolean forCash = intent.getBooleanExtra("PrilaNexForCash", false);
            String pushToken = "";
            String notificationId = "";
            if (intent.hasExtra("MatchId")) {
                notificationId = intent.getStringExtra("NotificationId");
                pushToken = intent.getStringExtra("PushToken");
            }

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
        case 3: /* PushScore */ {
            _transitionScreenMessage = "CALCULATING RESULTS";
            String matchId = getIntent().getStringExtra("MatchId");
            int score = getIntent().getIntExtra("Score", 0);

            url = makeUrl("match_result_path",
                    ":match_id", matchId
            );

            final byte[] body = makeUrlEncodedPostData("match_score[score]", Integer.toString(score),
                    "match_score[secret]", secret
            );

            LogD("PrilaNexWebUi", "Reporting score");
            LogD("PrilaNexWebUi", "Url: " + url);
            // The match secret is masked in the logged body
            LogD("PrilaNexWebUi", "Body: " + new String(makeUrlEncodedPostData("match_score[score]",
                    Integer.toString(score), "match_score[secret]", "***")));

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
        case 2: /* Forfeit */ {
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
        case 17: /* ForceAbandon */{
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
        case 15: /* Abandon */{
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
        case 14: /* Url */
            url = getIntent().getStringExtra("Url");
            if (url.startsWith("/"))
                url = getHost() + url;
            LogD("PrilaNexWebUi", "Depositing: " + url);
            webView.loadUrl(url);
            break;
        case 5: /* Prolong */ {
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
        case 11: /* View leaderboard */
            String matchId = getIntent().getStringExtra("MatchId");

            url = makeUrl("view_leaderboard_path", ":match_id", matchId);
            LogD("PrilaNexWebUi", "Viewing leaderboard: " + url);
            webView.loadUrl(url);
            break;
        case 12: /* Deposit */
            url = makeUrl("deposit_path");
            LogD("PrilaNexWebUi", "Depositing: " + url);
            webView.loadUrl(url);
            break;
        case 13: /* Campaigns */
            url = makeUrl("campaigns_path");
            LogD("PrilaNexWebUi", "Campaigns: " + url);
            webView.loadUrl(url);
            break;
        }

        return (webView);

    }

    private ProgressDialog _downloadProgress = null;
    private BroadcastReceiver _downloadReceiver;
    private long _downloadId;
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
                            startActivityForResult(localIntent, 8228);
                        }
                    }
                }
            }
        };

        registerReceiver(_downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    
}
