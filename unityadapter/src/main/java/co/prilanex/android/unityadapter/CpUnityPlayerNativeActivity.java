/*
 * Native-activity variant of the Unity player wrapper: it logs a separator on creation and passes
 * each activity result to the superclass, then to UnityAdapter's static sink, which either
 * delivers it to the live client or holds it.
 */
package co.prilanex.android.unityadapter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

public class CpUnityPlayerNativeActivity extends UnityPlayerNativeActivity {

	static final String TAG = "CpUnityPlayerNativeActivity";
	
    /**
     * Fixed at true here, so LogD output is always written.
     */
    private boolean _verbose = true;

    private void LogD(String TAG, String message)
    {
        if (_verbose)
        {
            Log.d(TAG, message);
        }
    }
	
	@Override protected void onCreate (Bundle savedInstanceState) {
		Log.d(TAG, "================================================================");
		super.onCreate(savedInstanceState);
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	LogD(TAG, "onActivityResult " + requestCode + " -> " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		UnityAdapter.onActivityResult(requestCode, resultCode, data);
	}
}
