/*
 * Tests what happens after and around a match. A finish reported in background mode returns
 * results through the listener. playAgain and startGame begin fresh matches. The fun-play and
 * leaderboard extensions take over their parts, and an installed cash extension app is handed cash
 * play. Each test builds state with the GameTestBase helpers, drives the client, and then reads
 * the recorded events, the service's match records and the activity starts Robolectric captured.
 */
package co.prilanex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import co.prilanex.standin.GameService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class BackgroundJobsTest extends GameTestBase {
    /** A live match against a player who scored 50, played in background mode. */
    GameService.Match liveMatch() throws Exception {
        // Another player's sync creates a live match first, so this client's sync later joins it
        // instead of creating one.
        otherPlayer("/mobile/games/" + GAME + "/sync");
        GameService.Match m = service.matches.values().iterator().next();
        // Every score in that match becomes 50, so the opponent ends on 50 and a later report of
        // 60 wins.
        m.scores.replaceAll((player, score) -> "50");
        newClient(game, false, false);
        // jdoe is the name this player then has in the result's score list.
        client.setUserInfo("", "", "jdoe", "", "", "");
        playFromLobby("/mobile/games/" + GAME + "/sync");
        // Turned on only after the match has started; the reports that follow run in this mode.
        client.setBackgroundMode(true);
        // Setup events are dropped, so tests can compare the whole list.
        events.clear();
        return m;
    }

    @Test
    public void backgroundReportGivesTheResults() throws Exception {
        GameService.Match m = liveMatch();
        // In background mode one report gives both a finished and a result event. The userdata
        // string is posted alongside the score.
        client.reportGameFinish(60, "level3");
        idle();
        assertEquals(Arrays.asList("finished " + m.id, "result " + m.id), events);
        assertEquals("level3", m.lastPost.get("match_score[userdata]"));
        // The figures come from the service's match: $1.00 to enter, and $1.80 to the winner of
        // this two-player match.
        assertEquals(Prilanex.GAME_RESULT_WIN, gameInfo.result);
        assertEquals("$1.00", gameInfo.entryFee);
        assertEquals("$1.80", gameInfo.winningAmount);
        assertEquals(2, gameInfo.playersCount);
        // This player comes first with me true, then the opponent, who sent no user info and
        // appears as Guest.
        assertEquals("jdoe 60 true Guest 50 false", scores.get(0).name + " " + scores.get(0).score + " " + scores.get(0).me
                + " " + scores.get(1).name + " " + scores.get(1).score + " " + scores.get(1).me);

        // A match started with results=custom gives no result event. A later openWebUi shows
        // action 14 on that match's leaderboard page.
        playFromLobby("/mobile/games/" + GAME + "/play?results=custom");
        String custom = last().substring("started ".length());
        client.reportGameFinish(5);
        idle();
        assertEquals("finished " + custom, last());
        openWebUi();
        assertEquals(14, webUi.getIntent().getIntExtra("Action", 0));
        assertEquals(service.host() + "/mobile/matches/" + custom + "/leaderboard", lastUrl());

        playFromLobby("/mobile/games/" + GAME + "/play");
        String unreported = last().substring("started ".length());
        // With the service down, the finished event still reaches the game.
        service.available = false;
        client.reportGameFinish(7);
        idle();
        assertEquals("finished " + unreported, last());
    }

    @Test
    public void playAgainStartsTheNextMatch() throws Exception {
        newClient(game, false, false);
        // With no earlier match, playAgain(true) ends at once with a canceled event.
        client.playAgain(true);
        assertEquals("canceled", last());

        GameService.Match m = liveMatch();
        client.reportGameFinish(60);
        idle();
        // playAgain(true) starts the next match directly, with a new id, so the service now holds
        // two matches.
        client.playAgain(true);
        idle();
        assertEquals(2, service.matches.size());
        assertTrue(last(), last().startsWith("started ") && !last().equals("started " + m.id));
        client.reportGameFinish(1);
        idle();

        // playAgain(false) asks first, in a dialog that states the entry fee. Only the positive
        // button starts the third match.
        client.playAgain(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Play again for $1.00?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, service.matches.size());
        assertTrue(last(), last().startsWith("started "));
        client.reportGameFinish(1);
        idle();

        // Raising the service's entry fee to 100000 makes playAgain end with error 10 instead of a
        // start.
        service.entryFee = 100000;
        client.playAgain(true);
        idle();
        assertEquals("error 10", last());
    }

    @Test
    public void startGameJoinsTheLatestMatch() throws Exception {
        newClient(game, false, false);
        playFromLobby("/mobile/games/" + GAME + "/play");
        client.reportGameFinish(1);
        // The other player's sync adds a live match next to the finished one, and the loop keeps
        // the id of the match whose maxPlayers is 2.
        otherPlayer("/mobile/games/" + GAME + "/sync");
        String waiting = null;
        for (GameService.Match m : service.matches.values()) {
            waiting = m.maxPlayers == 2 ? m.id : waiting;
        }
        // The game is relaunched with MatchId in its intent, which startGame then joins.
        game = Robolectric.buildActivity(Activity.class, new Intent().putExtra("MatchId", waiting)).setup().get();
        newClient(game, false, false);
        client.startGame();
        idle();
        assertEquals("started " + waiting, last());
        client.reportGameFinish(3);
        // The finished event is checked without idle, so it arrives during reportGameFinish
        // itself.
        assertEquals("finished " + waiting, last());
        // A second startGame does not rejoin the match just finished; it starts another that the
        // service knows.
        client.startGame();
        idle();
        String next = last().substring("started ".length());
        assertTrue(next, service.matches.containsKey(next) && !next.equals(waiting));
        client.reportGameFinish(4);
        assertEquals("finished " + next, last());

        // With the fee raised, startGame ends with error 6.
        service.entryFee = 100000;
        client.startGame();
        idle();
        assertEquals("error 6", last());
    }

    /**
     * Records each call made through FunGameClient. start also tells the listener a fun game
     * began, with the id "fun" plus the call count so far, so the first start gives fun1.
     */
    static class FunClient implements FunGameClient {
        final List<String> calls = new ArrayList<String>();
        FunGameEventsListener listener;
        public boolean enabled() { return true; }
        public void start() { calls.add("start"); listener.onFunGameStarted("fun" + calls.size()); }
        public void finish(int score) { calls.add("finish " + score); }
        public void forfeit() { calls.add("forfeit"); }
        public void abandon() { calls.add("abandon"); }
        public void forceAbandon() { calls.add("forceAbandon"); }
    }

    @Test
    public void extensionsPlayForFunAndGetTheScores() throws Exception {
        newClient(game, false, false);
        // Without a FunGameExtension, the play-for-fun link ends with error 9.
        playFromLobby("prilanex://play-for-fun");
        assertEquals("error 9", last());

        final FunClient fun = new FunClient();
        final List<Integer> submitted = new ArrayList<Integer>();
        // setUpGame gives a new service, broadcast manager and game activity, so the second client
        // starts clean.
        setUpGame();
        // makeClient hands the client's listener to FunClient so that its start can report back.
        newClient(game, false, false, new FunGameExtension() {
            public FunGameClient makeClient(android.content.Context context, FunGameEventsListener listener, boolean debug) {
                fun.listener = listener;
                return fun;
            }
        }, new LeaderboardExtension() {
            public void submitScore(int score) {
                submitted.add(score);
            }
        });
        playFromLobby("prilanex://play-for-fun");
        assertEquals("started fun1", last());
        client.reportGameFinish(9);
        assertEquals("finished fun1", last());
        playFromLobby("prilanex://play-for-fun");
        client.forfeitGame();
        playFromLobby("prilanex://play-for-fun");
        client.abandonGame();
        playFromLobby("prilanex://play-for-fun");
        client.forceAbandonGame();
        // Each play-for-fun link calls start once, and each way of ending reaches FunClient once,
        // in order.
        assertEquals(Arrays.asList("start", "finish 9", "start", "forfeit", "start", "abandon", "start", "forceAbandon"), fun.calls);
        // A real match's score is also submitted, after the fun game's 9, giving 9 then 11.
        playFromLobby("/mobile/games/" + GAME + "/play");
        client.reportGameFinish(11);
        assertEquals(Arrays.asList(9, 11), submitted);
    }

    /** The cash extension app: the game's package with ".cashextension" after it. */
    public static class CashExtensionActivity extends Activity {
        /**
         * Makes the activity report the cash extension's package name, so the client built on it
         * runs as it would inside that app.
         */
        @Override
        public String getPackageName() {
            return "co.prilanex.android.client.cashextension";
        }
    }

    @Test
    public void cashExtensionTakesOverCashPlay() throws Exception {
        // With the extension installed and noCash set, findGame opens no web UI. It starts the
        // extension's MAIN action with launch mode 2, and the game finishes.
        installCashExtension();
        newClient(game, true, false);
        client.findGame();
        Intent handOver = shadowOf(game).getNextStartedActivity();
        assertEquals("co.prilanex.android.client.cashextension.MAIN", handOver.getAction());
        assertEquals(2, handOver.getIntExtra("PrilaNexLaunchMode", 0));
        assertTrue(game.isFinishing());

        setUpGame();
        newClient(game, false, false);
        // With noCash off, the open-cash-game link hands over the same way.
        playFromLobby("prilanex://open-cash-game");
        assertEquals(2, shadowOf(game).getNextStartedActivity().getIntExtra("PrilaNexLaunchMode", 0));

        installLauncher();
        // For each web UI result code 0, 2, 3 and 4, the client in the extension starts the game's
        // launcher package and finishes.
        for (int result : new int[] {0, 2, 3, 4}) {
            game = Robolectric.buildActivity(CashExtensionActivity.class).setup().get();
            newClient(game, true, false);
            client.onActivityResult(8229, result, new Intent().putExtra("Action", 1).putExtra("Result", result));
            assertEquals("co.prilanex.android.client", shadowOf(game).getNextStartedActivity().getComponent().getPackageName());
            assertTrue(game.isFinishing());
        }
    }
}
