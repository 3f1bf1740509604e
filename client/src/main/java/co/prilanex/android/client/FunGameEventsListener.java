/*
 * Abstract callbacks, each given a fun-game id, for the game's start and finish.
 */
package co.prilanex.android.client;

public abstract class FunGameEventsListener {
	public abstract void onFunGameStarted(String funGameId);
	public abstract void onFunGameFinished(String funGameId);
}
