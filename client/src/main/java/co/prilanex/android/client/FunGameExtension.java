package co.prilanex.android.client;

import android.content.Context;

/**
 * Default fun games extension; always hands out a disabled client.
 */
public class FunGameExtension extends Extension {
	/**
	 * The debug flag and listener are unused here.
	 */
	public FunGameClient makeClient(Context context, FunGameEventsListener listener, boolean debug) {
		return new DisabledFunGameClient();
	}
}
