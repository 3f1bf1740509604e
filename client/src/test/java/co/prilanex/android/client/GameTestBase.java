/*
 * Provides a shared harness for the client tests. Before each test there is a new GameService with
 * one game, a new broadcast manager, and a fresh game Activity. Helpers build a Prilanex client,
 * open the WebUi it asked for, drive the page through Browser, and hand the result back. Every
 * listener callback adds a short string such as "started <id>" to events, which tests compare;
 * onGameResult also keeps its GameInfo and scores. The main looper is paused, so helpers call idle
 * after each step to run what the client posted.
 */
package co.prilanex.android.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import co.prilanex.standin.Browser;
import co.prilanex.standin.GameService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A game Activity that calls Prilanex as a game does, against the service stand-in, with the web
 * page's part played by the browser stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    static final String GAME = "game1";
    static final String SECRET = "s3cret";
    /**
     * Static so that otherPlayer can reach it. setUpGame replaces it before each test, and
     * stopService stops it after.
     */
    static GameService service;

    final List<String> events = new ArrayList<String>();
    Activity game;
    Prilanex client;
    WebUi webUi;
    Browser browser;
    Prilanex.GameInfo gameInfo;
    List<Prilanex.PlayerScore> scores;

    final EventsListener listener = new EventsListener() {
        public void onGameCreated(String gameId, String name, int width) { events.add("created " + gameId + " " + name + " " + width); }
        public void onGameJoined(String gameId, String playerId) { events.add("joined " + gameId + " " + playerId); }
        public void onGameStarted(String gameId) { events.add("started " + gameId); }
        public void onGameFinished(String gameId) { events.add("finished " + gameId); }
        public void onGameResult(String gameId, Prilanex.GameInfo info, ArrayList<Prilanex.PlayerScore> playerScores) {
            events.add("result " + gameId);
            gameInfo = info;
            scores = playerScores;
        }
        public void onCanceled() { events.add("canceled"); }
        public void onError(int error) { events.add("error " + error); }
        public void onLogIn(String playerId) { events.add("login " + playerId); }
        public void onLogOut() { events.add("logout"); }
    };

    @Before
    public void setUpGame() throws Exception {
        // A new service per test, so matches and requests from earlier tests are gone.
        service = new GameService(0);
        service.addGame(GAME, SECRET);
        // The support library's broadcast manager outlives a test; each test is a new app.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the field null, the next getInstance builds a fresh manager, dropping receivers
        // left by earlier clients.
        instance.set(null, null);
        // AsyncTasks run inline on the calling thread, so their background work is done when
        // execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An installed app is signed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[] {new Signature("c0ffee")};
        // setup creates, starts and resumes the Activity. Tests replace game to simulate a
        // relaunch.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopService() {
        service.stop();
    }

    Prilanex newClient(Activity activity, boolean noCash, boolean alternativeResultDelivery, Extension... extensions) {
        // The game code custom:<game>@<host> points the client at this test's service. The
        // extensions and two flags are passed on as given.
        client = new Prilanex(activity, listener, "custom:" + GAME + "@" + service.host(), SECRET, true, true,
                extensions, noCash, alternativeResultDelivery);
        // Runs what the constructor posted, so any events from it are recorded before the call
        // returns.
        idle();
        return client;
    }

    static void idle() {
        // Runs the tasks due now on the paused main looper but not delayed ones; idleFor is needed
        // for those.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the web UI that the game was last asked to start, as Android does. */
    WebUi openWebUi() {
        // getNextStartedActivity takes the start off the queue, so the following call opens the
        // next one.
        return openWebUi(shadowOf(game).getNextStartedActivity());
    }

    WebUi openWebUi(Intent intent) {
        // The WebUi gets the client's intent unchanged, so extras such as Action can be checked on
        // webUi.getIntent().
        webUi = Robolectric.buildActivity(WebUi.class, intent).setup().get();
        browser = new Browser(webUi);
        idle();
        return webUi;
    }

    /** Hands the web UI's result to the client, as the game's onActivityResult does. */
    void returnResult() {
        // 8229 is the request code every test here passes. The result code and data are what the
        // WebUi set.
        client.onActivityResult(8229, shadowOf(webUi).getResultCode(), shadowOf(webUi).getResultIntent());
        idle();
    }

    /** findGame, the lobby page, and a tap on one of its links. */
    void playFromLobby(String link) throws IOException {
        client.findGame();
        idle();
        openWebUi();
        browser.load();
        // The tap ends the web page's work; idle lets the WebUi record its result before it is
        // handed over.
        browser.tap(link);
        idle();
        returnResult();
    }

    /** A request of another player, who has no session yet. */
    static int otherPlayer(String path) throws IOException {
        // A new connection carries none of the client's headers, so the service sees another
        // player. getResponseCode makes the request happen.
        return ((HttpURLConnection) new URL(service.host() + path).openConnection()).getResponseCode();
    }

    String lastUrl() {
        // Reads the URL last loaded into the first WebView found in the WebUi's view tree.
        return shadowOf(find(webUi.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    /** An activity of the package answers the intent. */
    static void install(String packageName, Intent intent) {
        // Makes the package manager resolve the intent to activity Main of the package, so lookups
        // the client makes for it succeed.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = "Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The cash extension app answers <package>.cashextension.MAIN. */
    static void installCashExtension() {
        install("co.prilanex.android.client.cashextension", new Intent("co.prilanex.android.client.cashextension.MAIN"));
    }

    /** The app's launcher activity. */
    static void installLauncher() {
        install("co.prilanex.android.client",
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("co.prilanex.android.client"));
    }

    String last() {
        // Throws if no event has been recorded yet.
        return events.get(events.size() - 1);
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first: the view itself first, then each child in order. Returns null when
        // nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
