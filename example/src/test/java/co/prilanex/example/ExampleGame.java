/*
 * Runs the example game end to end in one Robolectric test. It reads the game id and secret from
 * the app's manifest metadata, starts GameService on the port given in the game id, and launches
 * the proxy activity, which starts the player activity. The script then calls findGame, plays from
 * the lobby page, and passes the web UI's result back to the player. After reportGameFinish it
 * checks that the last Unity message names the match. The service is stopped even when a step
 * fails.
 */
package co.prilanex.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import co.prilanex.android.client.WebUi;
import co.prilanex.android.unityadapter.CpUnityPlayerProxyActivity;
import co.prilanex.android.unityadapter.UnityAdapter;
import co.prilanex.standin.Browser;
import co.prilanex.standin.GameService;

import com.unity3d.player.UnityPlayer;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The example game: Android starts its launcher, and its Unity script drives Prilanex through
 * UnityAdapter against the service stand-in; the player's taps in the web UI are played by the
 * browser stand-in. Every UnitySendMessage is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    static void idle() {
        // Runs every task queued on the main looper, so posted callbacks finish before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void play() throws Exception {
        // Async tasks run at once on the calling thread, so their results are in place before the
        // next step checks them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo app = shadowOf(packageManager).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // The package is given one signature, so code that reads the app's signatures finds one.
        app.signatures = new Signature[] {new Signature("c0ffee")};
        String gameId = app.applicationInfo.metaData.getString("co.prilanex.GAME_ID");
        GameService service = new GameService(URI.create(gameId.substring(gameId.indexOf('@') + 1)).getPort());
        service.addGame("game1", app.applicationInfo.metaData.getString("co.prilanex.SECRET"));
        try {
            // Android starts the launcher, which starts the player.
            Intent launch = packageManager.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            assertEquals(CpUnityPlayerProxyActivity.class.getName(), launch.getComponent().getClassName());
            Activity proxy = Robolectric.buildActivity(CpUnityPlayerProxyActivity.class, launch).setup().get();
            Intent start = shadowOf(proxy).getNextStartedActivity();
            // The player class is named only by the proxy's intent, so it is loaded by name. The
            // unchecked cast is why the method suppresses the warning.
            Activity player = Robolectric.buildActivity((Class<Activity>) Class.forName(start.getComponent().getClassName()), start)
                    .setup().get();

            // The Unity script.
            UnityAdapter prilanex = new UnityAdapter("PrilanexCallbacks", true);
            prilanex.findGame();
            idle();
            // findGame starts the web UI for a result, and its intent opens the lobby screen here.
            ShadowActivity.IntentForResult lobby = shadowOf(player).getNextStartedActivityForResult();
            WebUi webUi = Robolectric.buildActivity(WebUi.class, lobby.intent).setup().get();
            Browser browser = new Browser(webUi);
            browser.load();
            System.out.println("Web UI shows: " + browser.page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " "));
            browser.tap("/mobile/games/game1/play");
            idle();
            // The player receives the web UI's result code and intent as the result of the lobby
            // request, as it would when the screen closes.
            shadowOf(player).receiveResult(lobby.intent, shadowOf(webUi).getResultCode(), shadowOf(webUi).getResultIntent());
            idle();

            prilanex.reportGameFinish(1234);
            ShadowActivity.IntentForResult results = shadowOf(player).getNextStartedActivityForResult();
            webUi = Robolectric.buildActivity(WebUi.class, results.intent).setup().get();
            idle();
            browser = new Browser(webUi);
            // The results page is given to the view with loadData rather than loaded from an
            // address, so it is shown instead of fetched.
            browser.showData();
            System.out.println("Web UI shows: " + browser.page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " "));
            String last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
            // The service holds one match, whose id must be what onGameFinished received.
            assertEquals("PrilanexCallbacks.onGameFinished(" + service.matches.keySet().iterator().next() + ")", last);
        } finally {
            service.stop();
        }
    }
}
