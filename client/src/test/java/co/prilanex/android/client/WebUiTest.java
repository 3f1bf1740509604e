/*
 * Robolectric tests of the web UI activity and what it shows. Each test opens the screen through
 * the client from the test base, has `browser` fetch the page from `service`, then checks the view
 * tree (action bar, side menu, transition screen) or the result code the activity finishes with
 * after a page link is tapped. `lobby()` is the shared entry and needs its steps in order:
 * findGame, idle, openWebUi, load, idle. The client, activity, browser and service are shared
 * fields. A test that needs a different account calls setUpGame, changes `service`, sets `client`
 * to null and calls `lobby()` again.
 */
package co.prilanex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WebUiTest extends GameTestBase {
    /** findGame and its lobby page. */
    void lobby() throws Exception {
        // A client is created only when none exists. A test can first build its own client, such
        // as one with user info, or null it to get a new one.
        if (client == null) {
            newClient(game, false, false);
        }
        client.findGame();
        idle();
        openWebUi();
        // Without this load the page is never requested. The bar then has no balances and the skin
        // is never parsed.
        browser.load();
        idle();
    }

    WebView webView() {
        return find(webUi.getWindow().getDecorView(), WebView.class);
    }

    /**
     * Throws ClassCastException if the drawable is not a bitmap, and NullPointerException if there
     * is no drawable yet.
     */
    static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    ActionBar bar() {
        return find(webUi.getWindow().getDecorView(), ActionBar.class);
    }

    ViewGroup barContent() {
        // Child 1 of the bar holds the balance row. Child 0 is the button that goes home or
        // toggles the menu, and child 2 closes the screen.
        return (ViewGroup) bar().getChildAt(1);
    }

    Menu menu() {
        return find(webUi.getWindow().getDecorView(), Menu.class);
    }

    /** The views of the menu that have text, in their order. */
    static void texts(View view, StringBuilder out) {
        // Skipping a GONE view drops its whole subtree, so the items of a collapsed submenu never
        // appear. INVISIBLE views are still counted.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        if (view instanceof TextView) {
            // Each text is followed by a bar, so a menu with a name and three items reads
            // "jdoe|Lobby|Account|Profile|".
            out.append(((TextView) view).getText()).append("|");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void opensWithBarMenuAndTransitionScreen() {
        newClient(game, false, false);
        client.findGame();
        idle();
        openWebUi();
        assertNotNull(bar());
        assertNotNull(menu());
        assertFalse(menu().visible());
        StringBuilder shown = new StringBuilder();
        texts(webUi.getWindow().getDecorView(), shown);
        // The collected text is the failure message, so a failing run shows what was actually on
        // screen.
        assertTrue(shown.toString(), shown.toString().contains("LOADING PRILANEX"));
        ImageView logo = find(menu(), ImageView.class);
        assertEquals(48, width(logo));
    }

    @Test
    public void actionBarShowsBalancesAndFollowsItsLinks() throws Exception {
        lobby();
        // Balance row order: 0 balance, 1 lock icon, 2 second amount, 3 deposit link.
        TextView balance = (TextView) barContent().getChildAt(0);
        assertEquals("$10.00", balance.getText().toString());
        assertEquals(0xFFFFFFFF, balance.getCurrentTextColor());
        ImageView lock = (ImageView) barContent().getChildAt(1);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(48, width(lock));
        assertEquals("$2.50", ((TextView) barContent().getChildAt(2)).getText().toString());
        lock.performClick();
        assertEquals(service.host() + "/mobile/campaigns", lastUrl());
        barContent().getChildAt(3).performClick();
        assertEquals(service.host() + "/mobile/deposit", lastUrl());
        // Each link only records a URL. Loading it makes the next bar state reflect the page it
        // leads to.
        browser.load();
        idle();
        // On the deposit page, button 0 goes to the game's home page. On the home page the same
        // button toggles the menu instead, as the next clicks show.
        bar().getChildAt(0).performClick();
        assertEquals(service.host() + "/mobile/games/" + GAME + "/home", lastUrl());
        browser.load();
        idle();
        bar().getChildAt(0).performClick();
        assertTrue(menu().visible());
        bar().getChildAt(0).performClick();
        assertFalse(menu().visible());
        bar().getChildAt(2).performClick();
        assertTrue(webUi.isFinishing());
        // The close button finishes with result 0.
        assertEquals(0, shadowOf(webUi).getResultCode());

        setUpGame();
        service.startingBalance = 50;
        client = null;
        lobby();
        // A starting balance of 50 turns the balance text from white to 0xFFFF4040.
        assertEquals(0xFFFF4040, ((TextView) barContent().getChildAt(0)).getCurrentTextColor());
        setUpGame();
        service.startingBalance = 0;
        client = null;
        lobby();
        // With a zero balance the row has only three children, and its first child links to the
        // deposit page.
        assertEquals(3, barContent().getChildCount());
        barContent().getChildAt(0).performClick();
        assertEquals(service.host() + "/mobile/deposit", lastUrl());
    }

    /** Waits for the images that are being downloaded. */
    static void awaitImage(ImageView view) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart (about 5 s), running main-looper work each time. It
        // returns silently if the image never arrives, and the width check that follows then
        // fails.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void sideMenuShowsThePlayerAndItsItems() throws Exception {
        newClient(game, false, false);
        // Set before `lobby()`, which keeps this client because it is not null. The menu header
        // then shows the username "jdoe".
        client.setUserInfo("Jane", "Doe", "jdoe", "jane@mail.example", "", "");
        lobby();
        StringBuilder shown = new StringBuilder();
        texts(menu(), shown);
        assertEquals("jdoe|Lobby|Account|Profile|", shown.toString());
        // Menu layout: child 0 of the menu holds the header at index 1 and the item list at index
        // 2. In the list, index 1 is Account, index 2 its submenu and index 3 Profile.
        LinearLayout items = (LinearLayout) ((ViewGroup) menu().getChildAt(0)).getChildAt(2);
        ViewGroup account = (ViewGroup) items.getChildAt(1);
        View submenu = items.getChildAt(2);
        ImageView arrow = (ImageView) ((ViewGroup) account.getChildAt(2)).getChildAt(0);
        assertEquals(View.GONE, submenu.getVisibility());
        // Tapping Account expands its submenu and shows a bitmap arrow. A second tap collapses it
        // again.
        account.performClick();
        assertEquals(View.VISIBLE, submenu.getVisibility());
        assertEquals(BitmapDrawable.class, arrow.getDrawable().getClass());
        account.performClick();
        assertEquals(View.GONE, submenu.getVisibility());
        ImageView icon = (ImageView) account.getChildAt(0);
        awaitImage(icon);
        assertEquals(32, width(icon));
        ImageView avatar = (ImageView) ((ViewGroup) ((ViewGroup) menu().getChildAt(0)).getChildAt(1)).getChildAt(0);
        avatar.performClick();
        assertEquals(service.host() + "/mobile/profile", lastUrl());

        // The menu is shown again before each item tap, because an item tap closes it, as asserted
        // below.
        menu().show();
        ((ViewGroup) submenu).getChildAt(0).performClick();
        assertEquals(service.host() + "/mobile/deposit", lastUrl());
        assertFalse(menu().visible());
        items.getChildAt(3).performClick();
        assertEquals(service.host() + "/mobile/profile", lastUrl());
        menu().show();
        // A leftward fling, from x 400 to x 100 at -2000 px/s, closes the menu.
        menu().onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0),
                MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 110, 0), -2000, 0);
        assertFalse(menu().visible());
    }

    @Test
    @Config(qualifiers = "land-xhdpi")
    public void landscapeMenuHasTwoColumns() throws Exception {
        lobby();
        // In landscape the menu spans the full display width and splits its items into two
        // columns.
        assertEquals(webUi.getResources().getDisplayMetrics().widthPixels, menu().getLayoutParams().width);
        ViewGroup columns = (ViewGroup) ((ViewGroup) menu().getChildAt(0)).getChildAt(2);
        StringBuilder left = new StringBuilder();
        StringBuilder right = new StringBuilder();
        texts(columns.getChildAt(0), left);
        texts(columns.getChildAt(1), right);
        assertEquals("Lobby|", left.toString());
        assertEquals("Account|Profile|", right.toString());
    }

    @Test
    public void skinRestylesTheBarsAndIsCached() throws Exception {
        lobby();
        assertEquals(0xFF1E3C5A, ((GradientDrawable) bar().getBackground()).getColors()[0]);
        assertEquals(0xFF0F1E2D, ((GradientDrawable) bar().getBackground()).getColors()[1]);
        assertEquals(0xFF524E5B, ((GradientDrawable) menu().getBackground()).getColors()[0]);
        // The parsed skin is stored in shared preferences under the meta name
        // "Prilanex-Top-Bar-Content".
        assertTrue(game.getSharedPreferences("PrilaNexMatchInProgressPrefs", 0).contains("Prilanex-Top-Bar-Content"));
        browser.tap("/elsewhere");
        idle();
        // The empty page carries no skin, so the balance and bar colours checked next must come
        // from the stored copy.
        assertEquals("", browser.page);
        assertEquals("$10.00", ((TextView) barContent().getChildAt(0)).getText().toString());
        assertEquals(0xFF1E3C5A, ((GradientDrawable) bar().getBackground()).getColors()[0]);

        Skin skin = new Skin(webUi);
        skin.parseHtml("<meta content=\"{&quot;balanceColor&quot;: &quot;#FF0000&quot;}\" name=\"Prilanex-Top-Bar-Content\">");
        assertEquals(0xFFFFFFFF, skin.balanceColor);
        skin.resetCache();
        // resetCache drops the stored content, so getTopBarContent returns null.
        assertEquals(null, skin.getTopBarContent());
    }

    int resultOf(String marker) throws Exception {
        lobby();
        // `lobby()` opens a fresh screen each time, so every marker is checked against a new
        // activity.
        browser.tap(marker);
        idle();
        assertTrue(marker, webUi.isFinishing());
        return shadowOf(webUi).getResultCode();
    }

    @Test
    public void pageMarkersEndTheScreenWithTheirResult() throws Exception {
        String[] markers = {"prilanex://close", "prilanex://play?match_id=m1&secret=s1",
                "prilanex://waiting_room?match_id=m1&secret=s1&player_name=Jo&player_index=1&max_players=2",
                "prilanex://play-again", "prilanex://play-for-fun", "prilanex://open-cash-game",
                "prilanex://location-denied", "prilanex://cannot-prolong-match", "prilanex://play?match_id=m1",
                "prilanex://waiting-room?match_id=m1&secret=s1"};
        // Results are paired with markers by index. "play" without a secret gives 2, the same as
        // the hyphenated "waiting-room", while "waiting_room" gives 8.
        int[] results = {0, 1, 8, 5, 6, 7, 3, 4, 2, 2};
        for (int i = 0; i < markers.length; i++) {
            assertEquals(markers[i], results[i], resultOf(markers[i]));
            // Tapping close after the screen has finished leaves the first result in place, as the
            // second assertion shows.
            browser.tap("prilanex://close");
            assertEquals(markers[i], results[i], shadowOf(webUi).getResultCode());
        }

        lobby();
        browser.tap("prilanex://open-settings");
        // open-settings opens the security settings and keeps the screen open.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(webUi).getNextStartedActivity().getAction());
        assertFalse(webUi.isFinishing());
        // Back steps back in the web history while the view can go back. Otherwise it finishes
        // with result 0.
        shadowOf(webView()).setCanGoBack(true);
        webUi.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        shadowOf(webView()).setCanGoBack(false);
        webUi.onBackPressed();
        assertEquals(0, shadowOf(webUi).getResultCode());
        assertTrue(webUi.isFinishing());

        lobby();
        final boolean[] cancelled = {false};
        // Every SSL error is cancelled; a null SslError is enough to reach the handler.
        shadowOf(webView()).getWebViewClient().onReceivedSslError(webView(), new SslErrorHandler() {
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
        // With the service stopped the request fails to connect. Browser reports that through
        // onReceivedError, and the screen ends with result 2.
        service.stop();
        browser.tap("/mobile/deposit");
        assertEquals(2, shadowOf(webUi).getResultCode());
    }

    @Test
    public void transitionScreenShowsUntilThePageHasLoaded() throws Exception {
        lobby();
        // The transition screen is child 2 of the web view's parent, and its first child holds its
        // caption.
        View screen = ((ViewGroup) webView().getParent()).getChildAt(2);
        assertEquals(View.VISIBLE, screen.getVisibility());
        assertEquals("LOADING PRILANEX", ((TextView) ((ViewGroup) screen).getChildAt(0)).getText().toString());
        browser.tap("/mobile/deposit");
        // Lets a second of main-looper time pass after the page load, after which the screen must
        // be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, screen.getVisibility());
        // A play marker brings the screen back with the caption "LAUNCHING GAME".
        browser.tap("prilanex://play?match_id=m1&secret=s1");
        assertEquals(View.VISIBLE, screen.getVisibility());
        assertEquals("LAUNCHING GAME", ((TextView) ((ViewGroup) screen).getChildAt(0)).getText().toString());
    }

    @Test
    public void shareAndInviteSendTheMessage() throws Exception {
        lobby();
        browser.tap("prilanex://share-to-sms?message=Play+with+me");
        Intent sms = shadowOf(webUi).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertEquals("Play with me", sms.getStringExtra("sms_body"));
        browser.tap("prilanex://invite-with-email?message=Join&title=Invite");
        // The email invite is wrapped in a chooser, so the mail intent is the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(webUi).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Invite", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Join", mail.getStringExtra(Intent.EXTRA_TEXT));
        // If WhatsApp is not installed, a toast is shown and no activity is started.
        browser.tap("prilanex://share-to-whatsapp?message=Hi");
        assertEquals("Application is not installed", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(webUi).getNextStartedActivity());
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        // Once the Twitter package is installed, the invite is sent straight to that package.
        shadowOf(webUi.getPackageManager()).installPackage(twitter);
        browser.tap("prilanex://invite-with-twitter?message=Hi");
        Intent tweet = shadowOf(webUi).getNextStartedActivity();
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals("Hi", tweet.getStringExtra(Intent.EXTRA_TEXT));
        String link = service.host() + "/invite/abc";
        browser.tap("prilanex://invite-with-link?message=Join&link=" + link);
        ClipboardManager clipboard = (ClipboardManager) webUi.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A link value that is not an address leaves the clipboard as it was.
        browser.tap("prilanex://invite-with-link?message=Join&link=not-a-link");
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The device's media store, which scans the file a camera is asked to write. */
    public static class MediaStoreProvider extends ContentProvider {
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable("out", Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void kycPhotoIsTakenAndUploaded() throws Exception {
        // The provider, the camera permission and the camera feature must all be set before the
        // camera marker is tapped.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        lobby();
        browser.tap("prilanex://open-camera?type=passport");
        Intent capture = shadowOf(webUi).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The image the camera would write is copied into the external cache file that the result
        // handler reads. The page then reports a nonzero size.
        try (InputStream in = webUi.getAssets().open("AVATAR.png");
                FileOutputStream out = new FileOutputStream(new File(webUi.getExternalCacheDir(), "prilanex_kyc_passport"))) {
            out.write(in.readAllBytes());
        }
        shadowOf(webUi).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        browser.showData();
        assertTrue(browser.page, browser.page.matches(".*passport document of [1-9][0-9]* bytes received.*"));

        // With no front camera, the photo type shows a dialog. Cancelling it uploads a 0-byte
        // document.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        browser.tap("prilanex://open-camera?type=photo");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need camera for this action", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        browser.showData();
        assertTrue(browser.page, browser.page.contains("photo document of 0 bytes received"));
    }

    @Test
    public void cashExtensionIsDownloadedAndInstalled() throws Exception {
        lobby();
        browser.tap(service.host() + "/downloads/CashExtension.apk");
        DownloadManager downloads = (DownloadManager) webUi.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        long id = 0;
        // The download id is found by scanning up from 0 for the first stored request.
        while (shadowOf(downloads).getRequest(id) == null) {
            id++;
        }
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The request is marked successful before the broadcast, so the handler that receives it
        // opens the package installer.
        webUi.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Intent install = shadowOf(webUi).getNextStartedActivityForResult().intent;
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The extension is installed before the installer reports success, and the screen then
        // ends with result 7.
        installCashExtension();
        shadowOf(webUi).receiveResult(install, Activity.RESULT_OK, null);
        assertEquals(7, shadowOf(webUi).getResultCode());
    }

    @Test
    public void sessionCookieIsKeptAndPutBack() throws Exception {
        lobby();
        String session = webUi.getSharedPreferences("PrilaNexPrefs", 0).getString("SessionId", "");
        assertNotNull(service.player(session));
        // Cookies are cleared, so the cookie checked below can only come from the session id the
        // screen keeps in "PrilaNexPrefs".
        CookieManager.getInstance().removeAllCookies(null);
        client.deposit();
        idle();
        openWebUi();
        assertEquals("_session_id=" + session, CookieManager.getInstance().getCookie(service.host()));
    }
}
