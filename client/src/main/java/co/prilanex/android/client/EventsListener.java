/*
 * Callbacks a host implements to follow a game's creation, joining, start, finish and results,
 * plus cancellation, error codes, login and logout.
 */
package co.prilanex.android.client;

import java.util.ArrayList;

public interface EventsListener {
	void onGameCreated(String gameId, String gameName, int width);
	void onGameJoined(String gameId, String playerId);
	void onGameStarted(String gameId);
	void onGameFinished(String gameId);
	void onGameResult(String gameId, Prilanex.GameInfo gameInfo, ArrayList<Prilanex.PlayerScore> playerScores);
	
	void onCanceled();
	void onError(int error);
	void onLogIn(String playerId);
	void onLogOut();
}
