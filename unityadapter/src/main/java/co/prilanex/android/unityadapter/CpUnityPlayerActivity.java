/*
 * Unity player activity that writes a separator line to the debug log on creation, and hands each
 * activity result first to the Unity superclass and then to the adapter's static result sink.
 */
package co.prilanex.android.unityadapter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Forwards every activity result to UnityAdapter, which stashes it until a Prilanex client exists.
 */
public class CpUnityPlayerActivity extends UnityPlayerActivity {
	
	static final String TAG = "CpUnityPlayerActivity";
	
    /**
     * Fixed at true in this class, so the onActivityResult trace is always written.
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
