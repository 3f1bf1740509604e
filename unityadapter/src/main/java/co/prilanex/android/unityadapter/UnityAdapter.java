/*
 * Bridges a Unity scene to the Prilanex client. The constructor reads settings from the app
 * manifest's meta-data, builds the shared client and replays activity results that arrived
 * earlier. Public methods called from Unity forward straight to that client, and EventsListener
 * callbacks send string messages back to a named Unity object through
 * UnityPlayer.UnitySendMessage. The client and the stash of early results are static and shared
 * with the static onActivityResult sink, while the callback object name and the last game result
 * belong to the instance.
 */
package co.prilanex.android.unityadapter;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import co.prilanex.android.client.Prilanex;
import co.prilanex.android.client.EventsListener;
import co.prilanex.android.client.Extension;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class UnityAdapter implements EventsListener {
	
	static final String TAG = "PrilaNexAdapter";
	
	private static final String META_DATA_GAME_ID = "co.prilanex.GAME_ID";
	private static final String META_DATA_GAME_SECRET = "co.prilanex.SECRET";
	private static final String META_DATA_TEST_MODE = "co.prilanex.TEST_MODE";
	private static final String META_DATA_LOG_ENABLED = "co.prilanex.LOG_ENABLED";
	private static final String META_DATA_NO_CASH = "co.prilanex.NO_CASH";
	private static final String META_DATA_ALTERNATIVE_RESULTS_DELIVERY = "co.prilanex.ALTERNATIVE_RESULTS_DELIVERY";
	private static final String META_DATA_NEXTPEER_GAME_KEY = "co.prilanex.NEXTPEER_GAME_KEY";
	private static final String META_DATA_SCORELOOP_SECRET = "co.prilanex.SCORELOOP_SECRET";
	
	/**
	 * Set by onGameResult and read through getGameResultsGameInfo; null until the first result
	 * arrives.
	 */
	private Prilanex.GameInfo _gameInfo; 
	private ArrayList<Prilanex.PlayerScore> _playerScores;
	
	/**
	 * Created lazily on the first result received while no client exists, and reset to null after
	 * replay.
	 */
	private static List<StashedActivityResult> _stash;
	/**
	 * Static, so constructing a second adapter replaces the client for every later result and
	 * forwarding call.
	 */
	private static Prilanex _client;
	
	private String _callbackObjName;

	private static class StashedActivityResult {
		final int requestCode;
		final int resultCode;
		final Intent data;

		StashedActivityResult(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}
	}
	
	// Static activity result sink, for when we receive results before client is available (at startup)
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Results arriving before the constructor assigns _client go into the stash in arrival
    	// order.
    	if (_client == null) {
    		// Stash to later "play back"
    		if (_stash == null) {
    			_stash = new ArrayList<StashedActivityResult>();
    		}
        	Log.d(TAG, "Stashing activity result " + requestCode + " -> " + resultCode);
    		_stash.add(new StashedActivityResult(requestCode, resultCode, data));
    	} else {
    		Log.d(TAG, "Delivering activity result to client " + requestCode + " -> " + resultCode);
    		_client.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    /**
     * Starts false, so a failure while the constructor reads LOG_ENABLED is not logged; the
     * constructor sets it once.
     */
    private boolean _verbose = false;

    private void LogD(String TAG, String message)
    {
        if (_verbose)
        {
            Log.d(TAG, message);
        }
    }

	private boolean getBooleanMeta(String metaDataName, String paramName, boolean defaultValue) {
		try {
			// Any failure from here on, such as no current activity or a null metaData bundle when
			// the manifest has no meta-data, drops into the catch and yields defaultValue.
			ApplicationInfo appInfo = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			if (metaData.containsKey(metaDataName)) {
				// A key present with a non-boolean value reads as false, not as defaultValue.
				boolean result = metaData.getBoolean(metaDataName);
				Log.d(TAG, paramName + ": " + result);
				return result;
			} else {
				return defaultValue;
			}
		} catch (Exception ex) {
			LogD(TAG, "Failed to get " + paramName + ":\n" + ex);
			return defaultValue;
		}
	}
	
	// Secret values are not written to the log, only the fact that they are set
	private String getStringMeta(String metaDataName, String paramName, String defaultValue, boolean secret) {
		try {
			ApplicationInfo appInfo = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			if (metaData.containsKey(metaDataName)) {
				// A key present with a non-string value reads as null rather than defaultValue.
				String result = metaData.getString(metaDataName);
				Log.d(TAG, paramName + ": " + (secret ? (result == null ? "null" : "<set>") : result));
				return result;
			} else {
				return defaultValue;
			}
		} catch (Exception ex) {
			LogD(TAG, "Failed to get " + paramName + ":\n" + ex);
			return defaultValue;
		}
	}
	
    /**
     * Builds the Prilanex client from manifest meta-data and then replays stashed results; both
     * need UnityPlayer.currentActivity to be set.
     */
    public UnityAdapter(String callbackObjName, boolean verbose) {
    	
    	// Example: verbose true and LOG_ENABLED absent gives true; verbose true and LOG_ENABLED
    	// false gives false; verbose false gives false without reading meta-data at all.
    	_verbose = verbose && getBooleanMeta(META_DATA_LOG_ENABLED, "Log Enabled", true);
    	
    	String GameId = getStringMeta(META_DATA_GAME_ID, "GameId", "", false);
    	String GameSecret = getStringMeta(META_DATA_GAME_SECRET, "GameSecret", "", true);
    	// A missing TEST_MODE or NO_CASH defaults to true, and a missing
    	// ALTERNATIVE_RESULTS_DELIVERY to false.
    	boolean testMode = getBooleanMeta(META_DATA_TEST_MODE, "Test Mode", true);
    	boolean noCash = getBooleanMeta(META_DATA_NO_CASH, "No Cash", true);
    	boolean alternativeResultsDelivery = getBooleanMeta(META_DATA_ALTERNATIVE_RESULTS_DELIVERY, "Alterntive Results Delivery", false);
    	
    	getStringMeta(META_DATA_NEXTPEER_GAME_KEY, "Nextpeer Game Key", "", true);
    	getStringMeta(META_DATA_SCORELOOP_SECRET, "Scoreloop Secret", "", true);
    	
    	ArrayList<Extension> extensions = new ArrayList<Extension>();
        
        // Receives the caller's verbose flag, not the manifest-gated _verbose; _client is assigned
        // before the replay, so any result arriving from now on skips the stash.
        _client = new Prilanex(UnityPlayer.currentActivity, this, GameId, GameSecret, testMode, verbose,
			extensions.toArray(new Extension[extensions.size()]),
            noCash, alternativeResultsDelivery
        );

        _callbackObjName = callbackObjName;
        LogD(TAG, "Created and bound to " + callbackObjName);
        
        // Replay any stashed activity results
        if (_stash != null) {
        	LogD(TAG, "Playing back " + _stash.size() + " items from activity results stash");
        	// Replays in arrival order, so two stashed results reach the client first to last.
        	for (StashedActivityResult r : _stash) {
        		_client.onActivityResult(r.requestCode, r.resultCode, r.data);
        	}
        	// Cleared so a later adapter does not replay the same results.
        	_stash = null;
        } else {
        	LogD(TAG, "Activity results stash is empty");
        }
    }
	
	/**
	 * Each forwarding method below needs the constructor to have run first; with _client still
	 * null the call throws.
	 */
	public void setUserInfo(String firstName, String lastName, String userName, String emailAddress, String dob, String phoneNumber) {
		_client.setUserInfo(firstName, lastName, userName, emailAddress, dob, phoneNumber);
	}

	public void findGame() {
	    _client.findGame();
	}
	
	public void forfeitGame() {
	    _client.forfeitGame();
	}
	
	public void abandonGame() {
	    _client.abandonGame();
	}
	
	public void forceAbandonGame() {
	    _client.forceAbandonGame();
	}
	
	public void reportGameFinish(int finalScore) {
		_client.reportGameFinish(finalScore);
		
	}
	
	public void setBackgroundMode(boolean background) {
		_client.setBackgroundMode(background);
	}

	public void playAgain(boolean forSilent) {
		_client.playAgain(forSilent);
	}
	
	public void deposit() {
		_client.deposit();
	}
	
	public void viewLeaderboard() {
	    _client.viewLeaderboard();
	}
	
    public void sendLog() {
        _client.sendLog();
    }

    /////////////////
    // Callbacks
	
	@Override
	public void onGameCreated(String matchId, String playerName, int maxPlayersCount) {
		LogD(TAG, "onGameCreated");
		// The payload is space-separated as matchId, maxPlayersCount, playerName, for example "m7
		// 4 Ann"; the name comes last although it is the second parameter.
		UnityPlayer.UnitySendMessage(_callbackObjName, "onGameCreated", matchId + " " + maxPlayersCount + " " + playerName);
	}

	@Override
	public void onGameJoined(String matchId, String playerName) {
		LogD(TAG, "onGameJoined");
		UnityPlayer.UnitySendMessage(_callbackObjName, "onGameJoined", matchId + " " + playerName);
	}

	@Override
	public void onGameStarted(String matchId) {
		LogD(TAG, "onGameStarted");
		UnityPlayer.UnitySendMessage(_callbackObjName, "onGameStarted", matchId);
	}
	
	public void onGameFinished(String matchId) {
        LogD(TAG, "onGameFinished");
        if (matchId != null) {
            UnityPlayer.UnitySendMessage(_callbackObjName, "onGameFinished", matchId);
        } else {
            // Signal error
            LogD(TAG, "ERROR! matchId is null");
            // A null matchId is reported to Unity as onError with ERROR_UNKNOWN, "1".
            UnityPlayer.UnitySendMessage(_callbackObjName, "onError", Integer.toString(Prilanex.ERROR_UNKNOWN));
        }
	}
	
	@Override
	public void onGameResult(String matchId, Prilanex.GameInfo gameInfo, ArrayList<Prilanex.PlayerScore> playerScores) {
		LogD(TAG, "onGameResult");
		// The scores are kept here rather than sent, because UnitySendMessage passes a single
		// string; Unity reads them back through the getters below after this message.
		_gameInfo = gameInfo;
		_playerScores = playerScores;
		UnityPlayer.UnitySendMessage(_callbackObjName, "onGameResult", matchId);
	}

	public Prilanex.GameInfo getGameResultsGameInfo() {
	    return _gameInfo;
	}
	
	public Prilanex.PlayerScore getGameResultsPlayerScore(int player) {
	    // player is a zero-based list index; call only after onGameResult, since _playerScores is
	    // null before then, and an index past the end of the list throws.
	    return _playerScores.get(player);
	}
	
	@Override
	public void onCanceled() {
		LogD(TAG, "onCanceled");
		// UnitySendMessage always takes a string argument, so a fixed "0" is sent where there is
		// no data.
		UnityPlayer.UnitySendMessage(_callbackObjName, "onCanceled", "0");
	}
	
	@Override
	public void onError(int errorCode) {
		LogD(TAG, "onError: " + errorCode);
		UnityPlayer.UnitySendMessage(_callbackObjName, "onError", Integer.toString(errorCode));
	}

    @Override
    public void onLogIn(String username) {
		LogD(TAG, "onLogIn: " + username);
        UnityPlayer.UnitySendMessage(_callbackObjName, "onLogIn", username);
    }
    
    @Override
    public void onLogOut() {
    	LogD(TAG, "onLogOut");
        // An empty string is the payload because logout carries no data.
        UnityPlayer.UnitySendMessage(_callbackObjName, "onLogOut", "");
    }
}
