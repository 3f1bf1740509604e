/*
 * Gathers a remote routes document and a device location before letting the host game go on, and
 * asks the user through dialogs when either one fails. Construction starts both fetches; results
 * arrive through a background HTTP task, a location listener and a main-thread timeout timer, and
 * each one updates the shared state enums and calls continueAccess. access registers the game's
 * continue and return callbacks, and continueAccess then checks the shared state to pick a single
 * dialog or to hand off. A routes reply may also carry a location verdict that ends the location
 * fetch early. Static helpers build HMAC-SHA1 signing headers from an MD5 of the body, the content
 * type, the path and a timestamp.
 */
package co.prilanex.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Environment
{
	final static String TAG = "PrilaNexEnvironment";
	private Context _context = null;
	private int _server = 0;
	/**
	 * Controls LogD output only; the direct Log.d calls in the certificate dump and CalculateHMAC
	 * run whatever this is set to.
	 */
	private boolean _verbose = true;
    
	/**
	 * The context is cast to Activity here and in later methods, so it must be one or a
	 * ClassCastException follows. The location manager is assigned before init is scheduled
	 * because startLocationUpdates reads it.
	 */
	public Environment(Context context, int server, boolean verbose)
	{
		_context = context;
		_server = server;
		_verbose = verbose;
		_locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        ((Activity)_context).runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				init();
			}
		});
	}
	
    public Location getLocation()
	{
		return _location;
	}

	public JSONObject getRoutes()
    {
    	return _routes;
    }
    
    /*
     * Location and routes retrieval
     */
	private enum LocationState { Requested, Retrieved, TimedOut, Denied, NotRequired, Disabled };
	/**
	 * Starts as TimedOut, so if routes are already retrieved before startLocationUpdates sets
	 * another state, continueAccess shows the location-failed dialog.
	 */
	private LocationState _locationState = LocationState.TimedOut;
	private Location _location = null;
	private LocationManager _locationManager = null;
	private LocationFetcher _locationFetcher = null;
	
	private enum RoutesState { Requested, Retrieved, Failed };
	/**
	 * Starts as Failed, so an access call made before any routes reply triggers a fresh routes
	 * fetch when the device is online.
	 */
	private RoutesState _routesState = RoutesState.Failed;
	private JSONObject _routes = null;
	private String _sessionId;

	/**
	 * The TAG parameter shadows the class field, which lets the inner classes log under their own
	 * tags.
	 */
	private void LogD(String TAG, String message)
	{
		if (_verbose)
			CpLog.d(_context, TAG, message);
	}
	
    /**
     * Each dialog field is null while that dialog is hidden; the show methods return early when it
     * is set, so repeated continueAccess passes never stack copies.
     */
    private ProgressDialog _locationFetchProgress = null;
    private AlertDialog _locationServiceFailed = null;
    private AlertDialog _locationServiceDisabled = null;
    private AlertDialog _notConnectedToInternet = null;
    private AlertDialog _prilanexServiceFailed = null;
    private boolean _activatingLocation = false;
   
    /**
     * Shared by every dialog, so the back button or an outside tap always acts like Return.
     */
    private DialogInterface.OnCancelListener _onCancelListener = new DialogInterface.OnCancelListener()
    {
		@Override
		public void onCancel(DialogInterface dialog) 
		{
			onReturn();
		}
    };
    
    private void showLocationFetchProgress()
    {
    	if (_locationFetchProgress != null)
    		return;
    	// Indeterminate and cancelable; cancelling it abandons the access through onReturn.
    	_locationFetchProgress = ProgressDialog.show(_context, "", "Retrieving your location...", true, true, _onCancelListener);
    }

    private void hideLocationFetchProgress()
    {
    	if (_locationFetchProgress == null)
    		return;
    	_locationFetchProgress.dismiss();
    	_locationFetchProgress = null;
    }
    
    /**
     * Retry starts a new routes fetch and re-evaluates state; Return ends the access.
     */
    private void showNotConnectedToInternet()
    {
    	if (_notConnectedToInternet != null)
    		return;
        AlertDialog.Builder alert = new AlertDialog.Builder(_context);
        alert.setMessage("You failed to connect to the prilanex network. Please check your internet connection and try again.");
        alert.setNegativeButton("Return", new DialogInterface.OnClickListener() {
  		  public void onClick(DialogInterface dialog, int which) 
  		  {
  			  onReturn();
  		  }
        });
        alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
  		  public void onClick(DialogInterface dialog, int which) 
  		  {
  			  onRetryRoutes();
  		  }
        });
        alert.setCancelable(true);
        alert.setOnCancelListener(_onCancelListener);
        _notConnectedToInternet = alert.create();
        _notConnectedToInternet.show();
    }

    private void hideNotConnectedToInternet()
    {
    	if (_notConnectedToInternet == null)
    		return;
    	_notConnectedToInternet.dismiss();
    	_notConnectedToInternet = null;
    }
    
    private void showPrilanexServiceFailed()
    {
    	if (_prilanexServiceFailed != null)
    		return;
        AlertDialog.Builder alert = new AlertDialog.Builder(_context);
        alert.setMessage("The prilanex service is temporarily unavailable. Please try again later.");
        alert.setNegativeButton("Return", new DialogInterface.OnClickListener() {
  		  public void onClick(DialogInterface dialog, int which) 
  		  {
  			  onReturn();
  		  }
        });
        alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
  		  public void onClick(DialogInterface dialog, int which) 
  		  {
  			  onRetryRoutes();
  		  }
        });
        alert.setCancelable(true);
        alert.setOnCancelListener(_onCancelListener);
        _prilanexServiceFailed = alert.create();
        _prilanexServiceFailed.show();
    }
    
    private void hidePrilanexServiceFailed()
    {
    	if (_prilanexServiceFailed == null)
    		return;
    	_prilanexServiceFailed.dismiss();
    	_prilanexServiceFailed = null;
    }
    
    /**
     * Skip continues without a location; Activate opens system location settings and polls until a
     * provider is enabled.
     */
    private void showLocationServiceDisabled()
    {
    	if (_locationServiceDisabled != null)
    		return;
        AlertDialog.Builder alert = new AlertDialog.Builder(_context);
        alert.setMessage("Location services are not active. Please be sure that location services are active on your phone to play for cash.");
        alert.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
  		  public void onClick(DialogInterface dialog, int which) 
  		  {
  			  onContinue();
  		  }
        });
        alert.setPositiveButton("Activate", new DialogInterface.OnClickListener() {
  		  public void onClick(DialogInterface dialog, int which) 
  		  {
  			  onActivateLocation();
  		  }
        });
        alert.setCancelable(true);
        alert.setOnCancelListener(_onCancelListener);
        _locationServiceDisabled = alert.create();
        _locationServiceDisabled.show();
    }
    
    private void hideLocationServiceDisabled()
    {
    	if (_locationServiceDisabled == null)
    		return;
    	_locationServiceDisabled.dismiss();
    	_locationServiceDisabled = null;
    	// Clearing this flag here also ends the settings poll started by onActivateLocation,
    	// because continueAccess calls hideAll.
    	_activatingLocation = false;
    }
    
    private void showLocationServiceFailed()
    {
    	if (_locationServiceFailed != null)
    		return;
        AlertDialog.Builder alert = new AlertDialog.Builder(_context);
        alert.setMessage("Your location cannot be determined. Please be sure that location services are active on your phone to play for cash.");
        alert.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
  		  public void onClick(DialogInterface dialog, int which) 
  		  {
  			  onContinue();
  		  }
        });
        alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
    		  public void onClick(DialogInterface dialog, int which) 
    		  {
    			  onRetryLocation();
    		  }
        });
        alert.setCancelable(true);
        alert.setOnCancelListener(_onCancelListener);
        _locationServiceFailed = alert.create();
        _locationServiceFailed.show();
    }
    
    private void hideLocationServiceFailed()
    {
    	if (_locationServiceFailed == null)
    		return;
    	_locationServiceFailed.dismiss();
    	_locationServiceFailed = null;
    }
    
    private void hideAll()
    {
    	hideLocationFetchProgress();
    	hideNotConnectedToInternet();
    	hidePrilanexServiceFailed();
    	hideLocationServiceFailed();
    	hideLocationServiceDisabled();
    }
    
    /**
     * True only between access() and onReturn/onContinue; while false, late fetch results still
     * update state but show no dialogs and fire no callbacks.
     */
    private boolean _access = false;
    private IContinue _continueHandler;
    private IReturn _returnHandler;
    
    /**
     * Clearing both handlers ensures a single access call produces at most one callback.
     */
    private void cancelAccess()
    {
    	hideAll();
    	_activatingLocation = false;
        _access = false;
    	_continueHandler = null;
    	_returnHandler = null;
    }
    
    private boolean isConnectedToInternet()
    {
    	ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    	if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
    	    return true;
    	else
    	    return false;
    }
    
    /**
     * If routes previously failed and a network is up, a new fetch starts; it sets Requested, so
     * the progress dialog shows. Otherwise the current state is judged at once, for example failed
     * routes while offline gives the no-internet dialog.
     */
    public void access(IContinue continueHandler, IReturn returnHandler)
    {
    	LogD(TAG, "Accessing from game");
    	_access = true;
    	_continueHandler = continueHandler;
    	_returnHandler = returnHandler;
    	
    	if (_routesState == RoutesState.Failed && isConnectedToInternet())
    		onRetryRoutes();
    	else
    		continueAccess();
    }
    
    /**
     * Checks run in a fixed order: any pending fetch shows progress; routes not retrieved shows
     * the service or no-internet dialog; location Disabled or TimedOut shows its dialog;
     * Retrieved, NotRequired and Denied all continue. Example: location Retrieved and routes
     * Requested shows progress, then setRoutes calls this again and it reaches onContinue.
     */
    private void continueAccess()
    {
        ((Activity)_context).runOnUiThread(new Runnable() 
        {
			@Override
			public void run() 
			{
				// Fetch callbacks call this even when the game is not waiting; with no pending
				// access nothing is shown.
				if (!_access)
					return;

		    	LogD(TAG, "Location: " + _locationState.toString() + ", Routes: " + _routesState.toString());
		    	
				hideAll();
        		if (_locationState == LocationState.Requested || _routesState == RoutesState.Requested)
        		{
        	    	LogD(TAG, "Notifying: In progress");
        			showLocationFetchProgress();
        		}
        		else if (_routesState != RoutesState.Retrieved)
        		{
        			if (isConnectedToInternet())
        			{
        		    	LogD(TAG, "Notifying: Cash play routes failed");
        				showPrilanexServiceFailed();
        			}
        			else
        			{
        		    	LogD(TAG, "Notifying: No internet");
        				showNotConnectedToInternet();
        			}
        		}
        		else
        		{
        			hideNotConnectedToInternet();
        			hidePrilanexServiceFailed();
        			if (_locationState == LocationState.Disabled)
        			{
        		    	LogD(TAG, "Notifying: Location disabled");
        				showLocationServiceDisabled();
        			}
        			else
        			{
        				hideLocationServiceDisabled();
        				if (_locationState == LocationState.TimedOut)
        				{
        			    	LogD(TAG, "Notifying: Location timed out");
        					showLocationServiceFailed();
        				}
        				else
        				{
        					hideLocationServiceFailed();
        					onContinue();
        				}
        			}
        		}
			}
		});
    }
    
    /**
     * The handler learns which case applies: OnRoutesFailure if routes are still Failed, else
     * OnCancel, even when the user backed out of a location dialog.
     */
    private void onReturn()
    {
    	if (!_access)
    		return;
    	
		LogD(TAG, "Returning to game");
		
    	if (_returnHandler != null)
    	{
        	if (_routesState == RoutesState.Failed)
        		_returnHandler.OnRoutesFailure();
        	else
        		_returnHandler.OnCancel();
    	}
    	
    	cancelAccess();
    }
    
    /**
     * The location passed may be null when the user skipped or the routes reply marked location as
     * not required or denied.
     */
    private void onContinue()
    {
    	if (!_access)
    		return;
    	
		LogD(TAG, "Continuing to Prilanex");
		
    	if (_continueHandler != null)
    		_continueHandler.OnContinue(_location, _routes);
    	
    	cancelAccess();
    }
    
    /**
     * startRoutesUpdate sets Requested synchronously, so the continueAccess that follows shows the
     * progress dialog instead of the old failure.
     */
    private void onRetryRoutes()
    {
		LogD(TAG, "Retrying routes");
    	startRoutesUpdate();
    	continueAccess();
    }
    
    private void onRetryLocation()
    {
    	LogD(TAG, "Retrying location");
    	startLocationUpdates();
    	continueAccess();
    }
    
    /**
     * Polls every TIMER_RESOLUTION ms (100) on the UI thread's Handler while the user is in
     * settings; it stops once a non-passive provider is enabled or once the flag is cleared.
     */
    private void onActivateLocation()
    {
    	LogD(TAG, "Navigating to location settings");
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        _context.startActivity(intent);
        _activatingLocation = true;
        ((Activity)_context).runOnUiThread(new Runnable() {

            @Override 
            public void run() 
            {
                if (_activatingLocation && isLocationServicesEnabled()) 
                {
                    onRetryLocation();
                    _activatingLocation = false;
                }
                
                if (_activatingLocation)
                {
                    Handler handler = new Handler();
                    handler.postDelayed(this, TIMER_RESOLUTION);
                }
            }
        });		
    }

    
    /*
     * Location update
     */
	public void init()
	{
		LogD(TAG, "Initializing from game");
    	// Both fetches run at the same time; a routes reply with a location verdict can end the
    	// location fetch before any fix arrives.
    	startRoutesUpdate();
    	startLocationUpdates();
	}
	
	/**
	 * Timer ticks every 100 ms and the fetch gives up after 30000 ms, which is 300 ticks;
	 * providers are asked for updates at most every 2000 ms or 500 m.
	 */
	private static final int TIMER_RESOLUTION = 100;
	private static final int LOCATION_FETCH_TIMEOUT = 30000;
	private static final int LOCATION_UPDATE_INTERVAL = 2000;
	private static final int LOCATION_UPDATE_DISTANCE = 500;
    private enum TimerState { None, Running };
    /**
     * Running from startTimer until stopTimer; the tick runnable re-posts itself only while it is
     * Running.
     */
    private TimerState _timerState = TimerState.None;
    private int _elapsedTime = 0;

	/**
	 * Only onLocationChanged acts; each fix goes to setLocation, which unregisters this listener
	 * and stops the timeout.
	 */
	private class LocationFetcher implements LocationListener
	{
		static final String TAG = "PrilaNexLocationFetcher";
		Environment _container;

		public LocationFetcher(Environment container)
		{
			_container = container;
		}
		
		@Override
		public void onLocationChanged(Location location) 
		{
	    	// Calls the outer LogD with this class's TAG, so output still depends on the
	    	// environment's verbose flag.
	    	LogD(TAG, "onLocationChanged: " + location);
			_container.setLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) 
		{
	    	LogD(TAG, "onProviderDisabled: " + provider);			
		}

		@Override
		public void onProviderEnabled(String provider) 
		{
	    	LogD(TAG, "onProviderEnabled: " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
	    	LogD(TAG, "onStatusChanged: " + provider + " / " + status);			
		}
	}
	
	/**
	 * doInBackground runs off the UI thread; onPostExecute runs on the UI thread and passes the
	 * body, or null on any exception, to setRoutes.
	 */
	private class WebPageLoadTask extends AsyncTask<String, Void, String> 
	{
		static final String TAG = "PrilaNexWebPageLoader";
		Environment _container;

		public WebPageLoadTask(Environment container)
		{
			_container = container;
		}
		
		/**
		 * Logs each server certificate's type, hash code and public key algorithm and format;
		 * exceptions are logged, not thrown.
		 */
		private void print_https_cert(HttpsURLConnection con)
		{
			if(con!=null)
			{
				try 
				{
					Certificate[] certs = con.getServerCertificates();

					for (Certificate cert : certs)
					{
				    	Log.d(TAG, "Cert Type : " + cert.getType());
				    	Log.d(TAG, "Cert Hash Code : " + cert.hashCode());
				    	Log.d(TAG, "Cert Public Key Algorithm : " + cert.getPublicKey().getAlgorithm());
				    	Log.d(TAG, "Cert Public Key Format : " + cert.getPublicKey().getFormat());
					}				
				}
				catch (SSLPeerUnverifiedException e)
				{
					Log.d(TAG, "SSLPeerUnverifiedException : " + e);
				} catch (IOException e) {
					Log.d(TAG, "IOException : " + e);
				} 
			}
		}

		@Override
	    protected String doInBackground(String... urls) 
	    {
	    	// Only the first URL is used.
	    	LogD(TAG, "Loading web page: " + urls[0]);
	    	String response = "";
	    	HttpResponse httpResponse;
	    	HttpClient client = new DefaultHttpClient();
	    	HttpGet httpGet = new HttpGet(urls[0]);
	    	try
	    	{
	    		httpResponse = client.execute(httpGet);
	    		InputStream content = httpResponse.getEntity().getContent();
	
	    		BufferedReader buffer = new BufferedReader(
	    				new InputStreamReader(content));
	    		String s = "";
	    		// readLine drops line terminators, so the lines are joined with no separator,
	    		// which JSON parsing tolerates.
	    		while ((s = buffer.readLine()) != null) 
	    			response += s;
	
	    	} catch (Exception e) 
	    	{
	    		LogD(TAG, "Failed to load web page: \n" + e.toString());
	            return null;
	    	}
	
	        return response;
	    }

	    @Override
	    protected void onPostExecute(String result)
	    {
	        super.onPostExecute(result);
			_container.setRoutes(result);
	    }
	}
	
	/**
	 * stopLocationUpdates already stops the timer, so the extra stopTimer call has no further
	 * effect.
	 */
	private void setLocation(Location location)
	{
    	LogD(TAG, "Location retrieved from location service: " + location);
		_location = location;
		_locationState = LocationState.Retrieved;
		stopLocationUpdates();
		stopTimer();
		continueAccess();
	}
	
	/**
	 * Example: {"routes":{...},"location":"allowed"} stores the inner object, marks routes
	 * Retrieved and sets location NotRequired; a reply without a "routes" key is stored whole. A
	 * JSONException anywhere, including while reading location, resets routes to Failed.
	 */
	private void setRoutes(String responsePage)
	{
    	LogD(TAG, "Routes retrieved from Prilanex service: " + responsePage);
		if (responsePage != null)
		{
			try
			{
				JSONObject response = new JSONObject(responsePage);
				if (response.has("routes"))
					_routes = response.getJSONObject("routes");
				else
					_routes = response;
				_routesState = RoutesState.Retrieved;
				if (response.has("location"))
	                setLocationLookup(response.getString("location"));
			}
			catch (JSONException ex)
			{
		    	LogD(TAG, "Failed to parse routes:\n" + ex);
				_routes = null;
				_routesState = RoutesState.Failed;
			}
		}
		else
		{
			_routes = null;
			_routesState = RoutesState.Failed;
		}
		continueAccess();
	}
	
	/**
	 * Only "allowed" and "restricted" change state; any other value leaves the location fetch
	 * running.
	 */
	private void setLocationLookup(String locationLookupPage)
	{
    	LogD(TAG, "Location lookup received from Prilanex service: " + locationLookupPage);
    	if (locationLookupPage.equals("allowed"))
    	{
    		stopLocationUpdates();
			_locationState = LocationState.NotRequired;
    	}
    	if (locationLookupPage.equals("restricted"))
    	{
    		stopLocationUpdates();
			_locationState = LocationState.Denied;
    	}
    	continueAccess();
	}
	
	/**
	 * Sets TimedOut whatever the current state; stopping the timer on a fix is what prevents this
	 * from overriding Retrieved.
	 */
	private void onLocationFetchTimedOut()
	{
    	LogD(TAG, "Location fetch timed out");
		_locationState = LocationState.TimedOut;
		continueAccess();
	}
	
	/**
	 * Calling this while the timer runs only zeroes the elapsed time, which restarts the full 30 s
	 * window without posting a second runnable.
	 */
	private void startTimer()
	{
		_elapsedTime = 0;
		if (_timerState == TimerState.Running)
		{
	    	LogD(TAG, "Resetting timer");
			return;
		}
		
    	LogD(TAG, "Starting timer");
		_timerState = TimerState.Running;
        // Bound to the main looper, so ticks run on the same thread that changes the state fields.
        Handler handler = new Handler(_context.getApplicationContext().getMainLooper());
    	LogD(TAG, "Handler created");
        handler.postDelayed(new Runnable() {

            @Override 
            public void run() 
            {
            	if (_timerState == TimerState.None)
            		return;
            	
            	int oldTime = _elapsedTime;
				_elapsedTime += TIMER_RESOLUTION;
				// Fires once per window: at tick 300 oldTime is 29900 and elapsed reaches 30000,
				// so it fires; at tick 301 oldTime is 30000 and it does not. The timer keeps
				// ticking until stopTimer.
				if (_elapsedTime >= LOCATION_FETCH_TIMEOUT && LOCATION_FETCH_TIMEOUT > oldTime)
					onLocationFetchTimedOut();
            	if (_timerState != TimerState.None)
            		handler.postDelayed(this, TIMER_RESOLUTION);
            }
        }, TIMER_RESOLUTION);
    	LogD(TAG, "Timer started");
	}

	private void stopTimer()
	{
		LogD(TAG, "Stopping timer");
		_timerState = TimerState.None;
	}
        
	private void startRoutesUpdate()
	{
		final String url = WebUi.getHost(_server) + "/mobile/routes";
    	LogD(TAG, "Starting routes update from: " + url);
		// Set before the task is queued, so a continueAccess running right after this sees the
		// fetch as pending.
		_routesState = RoutesState.Requested;
		final Environment environment = this;
        ((Activity)_context).runOnUiThread(new Runnable() {

            @Override 
            public void run() 
            {
		    	// AsyncTask is created and executed on the UI thread, as the framework requires.
		    	new WebPageLoadTask(environment).execute(url);
            }
        });

	}
	
    private boolean isLocationServicesEnabled()
    {
        List<String> providers = _locationManager.getProviders(true);
        // The passive provider is excluded because it only relays fixes requested by other apps,
        // so it alone does not count as enabled.
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        if (providers.size() > 0)
        	return true;
        return false;
    }
    
	/**
	 * With no active providers it marks Disabled and starts no timer. If a listener already exists
	 * it only resets state and timer, so providers are never registered twice.
	 */
	private void startLocationUpdates()
	{
		List<String> providers = _locationManager.getProviders(true);
        providers.remove(LocationManager.PASSIVE_PROVIDER);
		if (providers.size() == 0)
		{
			_locationState = LocationState.Disabled;
	    	LogD(TAG, "No active location providers");
	    	return;
		}
		    	
    	LogD(TAG, "Starting location updates from: " + providers);
		_locationState = LocationState.Requested;
		startTimer();
		if (_locationFetcher != null)
		{
			LogD(TAG, "Location listener is already running");
			return;
		}
		
		LogD(TAG, "Creating location fetcher");
		_locationFetcher = new LocationFetcher(this);
		for (String provider : providers)
		{
	    	LogD(TAG, "Requesting location updates from " + provider);
			_locationManager.requestLocationUpdates(provider, LOCATION_UPDATE_INTERVAL, LOCATION_UPDATE_DISTANCE, _locationFetcher);
		}
	}

	/**
	 * Can be called repeatedly; removal happens only while a listener is registered.
	 */
	private void stopLocationUpdates()
	{
		LogD(TAG, "Stopping location updates");
		if (_locationFetcher != null)
		{
			LogD(TAG, "Removing location updates");
			_locationManager.removeUpdates(_locationFetcher);
			_locationFetcher = null;
		}
		stopTimer();
	}
	
	public static String CalculateContentMD5(byte[] requestBody)
	{
        MessageDigest digester = null;
		try {
			digester = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        digester.update(requestBody, 0, requestBody.length);
        byte[] hash = digester.digest();
        // Base64.DEFAULT can insert line breaks, which is why callers strip newlines from this
        // result.
        return Base64.encodeToString(hash, Base64.DEFAULT);
	}

	/**
	 * The canonical string is content type, body MD5, URI path and timestamp joined by commas, for
	 * example "application/json,<md5>,/scores,<timestamp>"; the query string is left out because
	 * only the path is used. An empty string is returned if signing throws.
	 */
	public static String CalculateHMAC(byte[] requestBody, String secretKey, String contentType, String URI, String timestamp) throws SignatureException
    {
		Uri uri = Uri.parse(URI);
		String path = uri.getPath();
		String contentMD5 = CalculateContentMD5(requestBody).replace("\n", "").replace("\r", "");
		String canString = contentType + "," + contentMD5 + "," + path + "," + timestamp;
        Log.d(TAG, "Canonical string: " + canString);

        String result = "";
        try {
            String HMAC_SHA1_ALGORITHM = "HmacSHA1";

            // getBytes uses the platform default charset for both the key and the canonical
            // string.
            SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes(),
                    HMAC_SHA1_ALGORITHM);

            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(canString.getBytes());

            result = Base64.encodeToString(rawHmac, Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Map<String, String> GenerateHMACHeaders(byte[] requestBody, String secretKey, String gameId, String content_type, String URI) throws SignatureException
    {
        Map<String, String> headers = new HashMap<String, String>();

        // US locale keeps the digits ASCII; the Z pattern writes a numeric offset such as +0000.
        SimpleDateFormat ISO8601DATEFORMAT =
    		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

        Date now = Calendar.getInstance().getTime();
        // The same timestamp goes into the Date header and the signed string, so the receiver can
        // rebuild the signature from the headers.
        String timestamp = ISO8601DATEFORMAT.format(now);
        String md5 = CalculateContentMD5(requestBody);
        String base64_hmac = CalculateHMAC(requestBody, secretKey, content_type, URI, timestamp).replace("\n", "");
        headers.put("Date", timestamp);
        headers.put("Content-Type", content_type);
        headers.put("Content-MD5", md5.replace("\n", ""));
        // Format is "APIAuth <gameId>:<signature>", with newlines removed from the Base64
        // signature.
        headers.put("Authorization", "APIAuth " + gameId + ":" + base64_hmac);
        return headers;
    }

    /**
     * For requests with no body; the MD5 and signature are computed over a zero-length array.
     */
    public static Map<String, String> GenerateHMACHeaders(String secretKey, String gameId, String content_type, String URI) throws SignatureException, IOException
    {
    	return GenerateHMACHeaders(new byte[0], secretKey, gameId, content_type, URI);
	}

    public static void SetHMACHeaders(HttpEntityEnclosingRequestBase httpRequest, byte[] body, String secretKey, String gameId, String content_type) throws SignatureException, IOException
    {
        // Signs the request's full URI, but only its path enters the signature; body must be the
        // exact bytes sent as the entity.
        Map<String, String> headers = GenerateHMACHeaders(body, secretKey, gameId, content_type, httpRequest.getURI().toString());
        SetHeaders(httpRequest, headers);
    }

    /**
     * setHeader replaces any existing header with the same name rather than adding a duplicate.
     */
    public static void SetHeaders(HttpRequestBase httpRequest, Map<String, String> headers)
    {
        Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, String> pairs = it.next();
            httpRequest.setHeader(pairs.getKey(), pairs.getValue());
        }
    }

	// Interfaces
	public interface IContinue
	{
		/**
		 * Called once per access, after routes were retrieved and location was retrieved, skipped
		 * or ruled on by the routes reply; location may be null.
		 */
		public void OnContinue(Location location, JSONObject routes);
	}
	
	public interface IReturn
	{
		/**
		 * Called when the user leaves while routes are retrieved or pending, for example by
		 * skipping a dialog with the back button.
		 */
		public void OnCancel();
		/**
		 * Called when the user leaves while the routes state is Failed.
		 */
		public void OnRoutesFailure();
	}
}
