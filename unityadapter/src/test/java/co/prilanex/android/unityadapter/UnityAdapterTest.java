package co.prilanex.android.unityadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import co.prilanex.android.client.WebUi;
import co.prilanex.standin.Browser;
import co.prilanex.standin.GameService;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The game's C# script as Unity runs it: the launcher starts the player activity, the script
 * creates UnityAdapter there and calls it, and reads what comes back through UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityAdapterTest {
    GameService service;
    PackageInfo app;

    @Before
    public void setUp() throws Exception {
        service = new GameService(0);
        service.addGame("game1", "s3cret");
        // AsyncTask work runs inline on the calling thread, so one idle() of the main looper
        // delivers its results in a fixed order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        app.signatures = new Signature[] {new Signature("c0ffee")};
        app.applicationInfo.metaData = new Bundle();
        // The prefix and host point the client at the local service; the web UI still receives the
        // bare id "game1".
        app.applicationInfo.metaData.putString("co.prilanex.GAME_ID", "custom:game1@" + service.host());
        app.applicationInfo.metaData.putString("co.prilanex.SECRET", "s3cret");
        app.applicationInfo.metaData.putBoolean("co.prilanex.NO_CASH", false);
        // Each test is a new app.
        for (Object[] reset : new Object[][] {{LocalBroadcastManager.class, "mInstance"}, {UnityAdapter.class, "_client"},
                {UnityAdapter.class, "_stash"}}) {
            // These statics outlive a single test, so they are cleared to stop one test's client,
            // stash or broadcast receivers leaking into the next.
            Field field = ((Class<?>) reset[0]).getDeclaredField((String) reset[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // UnityPlayer.messages records every UnitySendMessage call, so it must start empty for
        // order assertions.
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    CpUnityPlayerActivity player() {
        return Robolectric.buildActivity(CpUnityPlayerActivity.class).setup().get();
    }

    String last() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    /** The web UI the player activity started, where the player taps a link of the lobby. */
    void playInWebUi(Activity player, String link) throws Exception {
        idle();
        // This consumes the queued intent, so each call sees the next started activity.
        ShadowActivity.IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
        WebUi webUi = Robolectric.buildActivity(WebUi.class, started.intent).setup().get();
        Browser browser = new Browser(webUi);
        browser.load();
        browser.tap(link);
        idle();
        // Hands the web UI's result back to the player as Android would on return.
        shadowOf(player).receiveResult(started.intent, shadowOf(webUi).getResultCode(), shadowOf(webUi).getResultIntent());
        idle();
    }

    @Test
    public void proxyStartsTheNativePlayer() {
        Activity proxy = Robolectric.buildActivity(CpUnityPlayerProxyActivity.class).setup().get();
        Intent started = shadowOf(proxy).getNextStartedActivity();
        assertEquals(CpUnityPlayerNativeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void settingsComeFromTheMetaData() {
        // TEST_MODE false shows up as PrilaNexVerbose false in the extras.
        app.applicationInfo.metaData.putBoolean("co.prilanex.TEST_MODE", false);
        app.applicationInfo.metaData.putBoolean("co.prilanex.ALTERNATIVE_RESULTS_DELIVERY", true);
        Activity player = player();
        UnityAdapter adapter = new UnityAdapter("Game", true);
        adapter.findGame();
        idle();
        Intent webUi = shadowOf(player).getNextStartedActivity();
        // Each getter's default is the opposite of the expected value, so a missing extra fails
        // the assertion.
        assertEquals("game1 s3cret false false true", webUi.getStringExtra("GameId") + " " + webUi.getStringExtra("GameSecret")
                + " " + webUi.getBooleanExtra("PrilaNexVerbose", true) + " " + webUi.getBooleanExtra("NoCash", true) + " "
                + webUi.getBooleanExtra("PrilaNexAlternativeResultDelivery", false));

        // With only GAME_ID present, the other settings fall back to verbose true, NoCash true and
        // alternative delivery false.
        app.applicationInfo.metaData = new Bundle();
        app.applicationInfo.metaData.putString("co.prilanex.GAME_ID", "custom:game1@" + service.host());
        adapter = new UnityAdapter("Game", true);
        adapter.findGame();
        idle();
        webUi = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(" true true false", webUi.getStringExtra("GameSecret") + " " + webUi.getBooleanExtra("PrilaNexVerbose", false)
                + " " + webUi.getBooleanExtra("NoCash", false) + " " + webUi.getBooleanExtra("PrilaNexAlternativeResultDelivery", true));
    }

    @Test
    public void earlyActivityResultsArePlayedBackInOrder() {
        CpUnityPlayerActivity player = player();
        // Results that arrive before any UnityAdapter exists are held back rather than sent.
        player.onActivityResult(8229, 1, new Intent().putExtra("Action", 1).putExtra("Result", 1).putExtra("MatchId", "m1"));
        Activity nativePlayer = Robolectric.buildActivity(CpUnityPlayerNativeActivity.class).setup().get();
        ((CpUnityPlayerNativeActivity) nativePlayer).onActivityResult(8229, 0,
                new Intent().putExtra("Action", 3).putExtra("Result", 0).putExtra("LoggedInUsername", "jdoe"));
        assertTrue(UnityPlayer.messages.isEmpty());
        // Creating the adapter replays held results from both activities in arrival order: result
        // 1 of action 1 gives onLogOut then onGameStarted, result 0 of action 3 gives onLogIn then
        // onCanceled.
        new UnityAdapter("Game", false);
        assertEquals(Arrays.asList("Game.onLogOut()", "Game.onGameStarted(m1)", "Game.onLogIn(jdoe)", "Game.onCanceled(0)"),
                UnityPlayer.messages);
        // Once an adapter exists, results go straight out; result code 3 arrives as onError(4).
        player.onActivityResult(8229, 3, new Intent().putExtra("Action", 1).putExtra("Result", 3));
        assertEquals("Game.onError(4)", last());
    }

    @Test
    public void eachEventReachesUnity() {
        player();
        UnityAdapter adapter = new UnityAdapter("Game", false);
        UnityPlayer.messages.clear();
        // The count precedes the name in the message, so a name with spaces stays at the end.
        adapter.onGameCreated("m1", "Jo Ann", 2);
        adapter.onGameJoined("m2", "Jo");
        adapter.onGameStarted("m1");
        adapter.onGameFinished("m1");
        // A null match id is reported as onError(1), not onGameFinished.
        adapter.onGameFinished(null);
        adapter.onCanceled();
        adapter.onError(7);
        adapter.onLogIn("jdoe");
        adapter.onLogOut();
        assertEquals(Arrays.asList("Game.onGameCreated(m1 2 Jo Ann)", "Game.onGameJoined(m2 Jo)", "Game.onGameStarted(m1)",
                "Game.onGameFinished(m1)", "Game.onError(1)", "Game.onCanceled(0)", "Game.onError(7)", "Game.onLogIn(jdoe)",
                "Game.onLogOut()"), UnityPlayer.messages);
    }

    @Test
    public void callsReachTheClient() {
        Activity player = player();
        UnityAdapter adapter = new UnityAdapter("Game", false);
        UnityPlayer.messages.clear();
        // Only the username and email reach the find-game intent as overrides.
        adapter.setUserInfo("Jane", "Doe", "jdoe", "jane@mail.example", "1990-01-31", "5550100");
        adapter.findGame();
        idle();
        Intent findGame = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals("1 jdoe jane@mail.example", findGame.getIntExtra("Action", 0) + " "
                + findGame.getStringExtra("PrilaNexUsernameOverride") + " " + findGame.getStringExtra("PrilaNexEmailOverride"));
        adapter.deposit();
        idle();
        assertEquals(12, shadowOf(player).getNextStartedActivityForResult().intent.getIntExtra("Action", 0));
        adapter.viewLeaderboard();
        idle();
        assertEquals(11, shadowOf(player).getNextStartedActivityForResult().intent.getIntExtra("Action", 0));
        // With no match running, each of these answers onError(6), and playAgain answers
        // onCanceled(0).
        adapter.forfeitGame();
        adapter.abandonGame();
        adapter.forceAbandonGame();
        adapter.reportGameFinish(5);
        adapter.playAgain(true);
        assertEquals(Arrays.asList("Game.onError(6)", "Game.onError(6)", "Game.onError(6)", "Game.onError(6)",
                "Game.onCanceled(0)"), UnityPlayer.messages);
        adapter.sendLog();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PrilaNexClient");
        assertEquals("Disabled for security reasons", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void playAgainAfterABackgroundReport() throws Exception {
        Activity player = player();
        UnityAdapter adapter = new UnityAdapter("Game", false);
        adapter.findGame();
        playInWebUi(player, "/mobile/games/game1/play");
        String first = last();
        assertTrue(first, first.startsWith("Game.onGameStarted("));
        adapter.setBackgroundMode(true);
        // In background mode the report is followed by both onGameFinished and onGameResult for
        // the same match.
        adapter.reportGameFinish(60);
        idle();
        // The match id is the text inside "Game.onGameStarted(...)".
        String matchId = first.substring("Game.onGameStarted(".length(), first.length() - 1);
        assertEquals(Arrays.asList("Game.onGameFinished(" + matchId + ")", "Game.onGameResult(" + matchId + ")"),
                UnityPlayer.messages.subList(UnityPlayer.messages.size() - 2, UnityPlayer.messages.size()));
        assertEquals(1, adapter.getGameResultsGameInfo().result);
        assertEquals("60", adapter.getGameResultsPlayerScore(0).score);
        adapter.playAgain(true);
        idle();
        // playAgain must start a match with a new id, not resend the first.
        assertTrue(last(), last().startsWith("Game.onGameStarted(") && !last().equals(first));
    }
}
