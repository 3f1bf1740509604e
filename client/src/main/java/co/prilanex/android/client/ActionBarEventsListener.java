/*
 * Action bar callbacks that do nothing by default, so subclasses override only the ones they need.
 */
package co.prilanex.android.client;

public class ActionBarEventsListener {
	public void toggleMenu() {}
	public void close() {}
	public void followLink(String link) {}
}
