/*
 * Tests the match flows driven from the game in the foreground. They cover finding a game in the
 * lobby, the waiting room creating or joining a live match, reporting, forfeiting and abandoning,
 * and resuming a kept match with prolongGame. Also covered are the leaderboard and deposit pages,
 * user info in the home URL, results delivered by broadcast, and how network failures and page
 * outcomes reach the game. Each test checks the recorded events, the WebUi intents and URLs, and
 * what GameService received.
 */
package co.prilanex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import co.prilanex.standin.GameService;

import java.util.Arrays;
import java.util.Collections;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MatchJobsTest extends GameTestBase {
    GameService.Match match() {
        // The first match in the service's map; with one match, that is the one in play.
        return service.matches.values().iterator().next();
    }

    @Test
    public void findGameStartsAMatchFromTheLobby() throws Exception {
        newClient(game, false, false);
        client.findGame();
        idle();
        // peek leaves the start queued, so openWebUi can still take it.
        assertEquals(1, shadowOf(game).peekNextStartedActivityForResult().intent.getIntExtra("Action", 0));
        openWebUi();
        WebView view = find(webUi.getWindow().getDecorView(), WebView.class);
        assertTrue(lastUrl(), lastUrl().startsWith(service.host() + "/mobile/games/" + GAME + "/home?sdk_version=1.3.0/Android"));
        Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders();
        // Only the APIAuth scheme and the game id are checked; the part after the colon is not.
        assertTrue(headers.get("Authorization"), headers.get("Authorization").startsWith("APIAuth " + GAME + ":"));
        browser.load();
        assertTrue(browser.page, browser.page.contains("Lobby"));
        // The tap gives the web UI its result, but the start event comes only once returnResult
        // hands it to the client.
        browser.tap("/mobile/games/" + GAME + "/play");
        idle();
        returnResult();
        assertEquals("started " + match().id, last());
    }

    @Test
    public void waitingRoomCreatesOrJoinsALiveMatch() throws Exception {
        newClient(game, false, false);
        client.setUserInfo("", "", "Jo Ann", "", "", "");
        playFromLobby("/mobile/games/" + GAME + "/sync");
        // With no live match, the sync creates one. The event carries its id, the username from
        // setUserInfo, and width 2.
        assertEquals("created " + match().id + " Jo Ann 2", last());

        // On a fresh service the other player's sync creates the live match, so this client's sync
        // joins it; the joined event's player id is Guest.
        setUpGame();
        otherPlayer("/mobile/games/" + GAME + "/sync");
        newClient(game, false, false);
        playFromLobby("/mobile/games/" + GAME + "/sync");
        assertEquals("joined " + match().id + " Guest", last());
    }

    @Test
    public void reportGameFinishPostsTheSignedScoreAndEndsTheMatch() throws Exception {
        newClient(game, false, false);
        playFromLobby("/mobile/games/" + GAME + "/play");
        // The finished event comes without idle. The score, userdata and the match's secret are
        // posted as match_score fields.
        client.reportGameFinish(42, "level3");
        assertEquals("finished " + match().id, last());
        // The report also asks for the web UI, with action 3, which openWebUi takes from the
        // game's started activities.
        openWebUi();
        assertEquals(3, webUi.getIntent().getIntExtra("Action", 0));
        assertEquals("42", match().lastPost.get("match_score[score]"));
        assertEquals("level3", match().lastPost.get("match_score[userdata]"));
        assertEquals(match().secret, match().lastPost.get("match_score[secret]"));
        assertTrue(match().scores.containsValue("42"));
        browser.showData();
        assertTrue(browser.page, browser.page.contains("Your score: 42"));
    }

    @Test
    public void forfeitAbandonAndForceAbandonPostTheirScore() throws Exception {
        newClient(game, false, false);
        // With no match started, each of the three calls ends with error 6.
        client.forfeitGame();
        client.abandonGame();
        client.forceAbandonGame();
        assertEquals(Arrays.asList("error 6", "error 6", "error 6"), events);
        String[] scores = {"forfeit", "abandon", "forceAbandon"};
        int[] actions = {2, 15, 17};
        // Each round starts a new match and ends it a different way. The posted score is the name
        // of that way, and the web UI opens with action 2, 15 and 17 in turn.
        for (int i = 0; i < 3; i++) {
            playFromLobby("/mobile/games/" + GAME + "/play");
            // The id comes from the started event because the service now holds several matches.
            GameService.Match m = service.matches.get(last().substring("started ".length()));
            if (i == 0) client.forfeitGame(); else if (i == 1) client.abandonGame(); else client.forceAbandonGame();
            assertEquals("finished " + m.id, last());
            openWebUi();
            assertEquals(actions[i], webUi.getIntent().getIntExtra("Action", 0));
            assertEquals(scores[i], m.lastPost.get("match_score[score]"));
        }
    }

    @Test
    public void prolongGameResumesTheStashedMatchOnce() throws Exception {
        newClient(game, false, false);
        playFromLobby("/mobile/games/" + GAME + "/play");
        // canProlongGame is false for the client that started the match and true for a new client
        // built afterwards.
        assertFalse(client.canProlongGame());

        setUpGameAgain();
        assertTrue(client.canProlongGame());
        client.prolongGame();
        idle();
        openWebUi();
        assertEquals(5, webUi.getIntent().getIntExtra("Action", 0));
        // Resuming opens the web UI with action 5, and its result starts the same match again.
        returnResult();
        assertEquals("started " + match().id, last());

        // The service ends the match while the game is away.
        match().scores.replaceAll((player, score) -> "forfeit");
        setUpGameAgain();
        client.prolongGame();
        idle();
        openWebUi();
        returnResult();
        // Once the service has ended the match, resuming fails with error 8. After that,
        // prolongGame fails at once, without idle, and canProlongGame is false.
        assertEquals("error 8", last());
        client.prolongGame();
        assertEquals("error 8", last());
        assertFalse(client.canProlongGame());
    }

    /** The game comes back as a new activity with a new client, in the same app. */
    void setUpGameAgain() {
        // A new Activity without setUpGame keeps the same service and app state, so what earlier
        // clients stored is still there.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        newClient(game, false, false);
    }

    @Test
    public void leaderboardAndDepositOpenTheirRoutes() throws Exception {
        newClient(game, false, false);
        playFromLobby("/mobile/games/" + GAME + "/play");
        client.viewLeaderboard();
        idle();
        openWebUi();
        assertEquals(11, webUi.getIntent().getIntExtra("Action", 0));
        // The leaderboard URL is built from the id of the match just played.
        assertEquals(service.host() + "/mobile/matches/" + match().id + "/leaderboard", lastUrl());
        client.deposit();
        idle();
        openWebUi();
        assertEquals(12, webUi.getIntent().getIntExtra("Action", 0));
        assertEquals(service.host() + "/mobile/deposit", lastUrl());
    }

    @Test
    public void setUserInfoReachesTheHomeUrl() throws Exception {
        newClient(game, false, false);
        // Arguments run first name, last name, username, email, date of birth and phone, as the
        // assertions below map them.
        client.setUserInfo("Jane", "Doe", "jdoe", "jane@mail.example", "1990-01-31", "5550100");
        playFromLobby("/mobile/games/" + GAME + "/play");
        // Entry 1 of the service's request log is the home page load in this flow.
        String home = service.requests.get(1);
        for (String arg : new String[] {"first_name=Jane", "last_name=Doe", "username=jdoe", "date_of_birth=1990-01-31",
                "email=jane@mail.example", "mobile_phone=5550100"}) {
            // Framing each argument with & on both sides stops a match inside a longer value.
            assertTrue(home, home.contains("&" + arg + "&"));
        }
        // A username in the user info also yields a login event, just before the start event.
        assertEquals("login jdoe", events.get(events.size() - 2));
    }

    @Test
    public void resultsByBroadcastAreHandledAndResentOnce() throws Exception {
        newClient(game, false, true);
        // The game's activity is made again, and with it a new client.
        newClient(game, false, true);
        client.findGame();
        idle();
        openWebUi();
        browser.load();
        // No returnResult: with alternative delivery the result arrives by local broadcast once
        // the page is tapped.
        browser.tap("/mobile/games/" + GAME + "/play");
        idle();
        assertEquals("started " + match().id, last());
        assertEquals(1, Collections.frequency(events, last()));

        // The game's process dies while the web UI is open: the result is only stashed.
        setUpGame();
        newClient(game, false, true);
        client.findGame();
        idle();
        openWebUi();
        browser.load();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Resetting the broadcast manager before the tap leaves no receiver registered, so the
        // close result cannot arrive live.
        instance.set(null, null);
        browser.tap("prilanex://close");
        idle();
        events.clear();
        newClient(game, false, true);
        // The next client picks up the kept result and reports logout, then canceled.
        assertEquals(Arrays.asList("logout", "canceled"), events);
        newClient(game, false, true);
        // A further client adds nothing, so the list stays the same.
        assertEquals(Arrays.asList("logout", "canceled"), events);
    }

    @Test
    public void networkErrorsAndWebResultsReachTheGame() throws Exception {
        service.available = false;
        newClient(game, false, false);
        client.findGame();
        // No location arrives either, and its fetch times out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The prilanex service is temporarily unavailable. Please try again later.",
                shadowOf(dialog).getMessage().toString());
        // Dismissing with the negative button reports error 2.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("error 2", last());

        // With no active network, findGame shows a different message, and plain idle is enough.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        client.findGame();
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("You failed to connect to the prilanex network."));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("error 2", last());

        setUpGame();
        newClient(game, false, false);
        String[] markers = {"prilanex://play", "prilanex://location-denied", "prilanex://close"};
        String[] outcomes = {"error 2", "error 4", "canceled"};
        for (int i = 0; i < 3; i++) {
            client.findGame();
            idle();
            openWebUi();
            browser.load();
            browser.tap(markers[i]);
            returnResult();
            assertEquals(outcomes[i], last());
        }
        // After these rounds, a dialog beginning "Prilanex is unavailable" is the latest shown.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Prilanex is unavailable"));
        playFromLobby("/mobile/games/" + GAME + "/play");
        playFromLobby("/mobile/games/" + GAME + "/play");
        // A second play from the lobby right after the first ends with error 7 instead of a start.
        assertEquals("error 7", last());
    }
}
