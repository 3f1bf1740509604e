/*
 * Logging wrapper: init does nothing, and d writes to the Android debug log without using its
 * context.
 */
package co.prilanex.android.client;

import android.content.Context;
import android.util.Log;

class CpLog {
	public static void init(Context context, boolean verbose) {
	}
	
	public static void d(Context context, String TAG, String message) {
		Log.d(TAG, message);
	}
}
