package co.prilanex.android.client;

/**
 * Default leaderboard extension; submitting a score does nothing.
 */
public class LeaderboardExtension extends Extension {
	/**
	 * Default score hook; the score is ignored.
	 */
	public void submitScore(int score) {
	}
}
