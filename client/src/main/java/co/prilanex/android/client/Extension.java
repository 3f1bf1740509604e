/*
 * Empty base class that the fun-game and leaderboard extensions extend.
 */
package co.prilanex.android.client;

public class Extension {
}
