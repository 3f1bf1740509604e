/*
 * Fun-game session operations: enabled check, start, finish with a score, forfeit and abandon.
 */
package co.prilanex.android.client;

public interface FunGameClient {
	public boolean enabled();
	public void start();
	public void finish(int score);
	public void forfeit();
	public void abandon();
	public void forceAbandon();
}
