package co.prilanex.android.unityadapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Launcher-only activity: picks the player activity by platform version and then removes itself.
 */
public class CpUnityPlayerProxyActivity extends Activity {

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Should we use the newer UnityPlayerNativeActivity available from version 2.3 (Gingerbread)
        boolean useNativeActivity = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);
        
        // Start proper activity
        Class<?> playerActivity = useNativeActivity ? CpUnityPlayerNativeActivity.class : CpUnityPlayerActivity.class;
        
        Intent intent = new Intent(this, playerActivity);
        // Hides the transition so the hand-off to the player activity is not seen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);

        // Finishing keeps this proxy out of the back stack, so Back does not return to an empty
        // screen.
        finish();
    }
}
