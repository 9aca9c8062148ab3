package cam.cl.mobile.parksense;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.WazaBe.HoloEverywhere.app.AlertDialog;
import com.WazaBe.HoloEverywhere.app.ProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes a Wi-Fi signature of the parking spot and a location, stores them as a new session, then
 * starts LoggerService. The result is one of the codes below.
 */
public class FingerprintTask extends AsyncTask<Void, Integer, Integer> {
	private static final String SINGLE_UPDATE = "cam.cl.mobile.parksense.SINGLE_LOCATION_UPDATE_ACTION";
	// Variables to track Scanning Progress
	ProgressDialog progressBar;
	private int progress;
	/**
	 * Starts at the saved signature window. The scan listener may lower it to the short window
	 * once a single scan is slow.
	 */
	private int NUMBER_OF_SCANS;
	private boolean uninterrupted = true;
	/**
	 * Sized from the initial window and holds one duration per completed scan.
	 */
	private long[] scantime;
	private long start_time;
	// Data Structures
	private Map<String,ParkingSignature> apMap;
	private List<MyScanResult> allScanResult;
	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock wakeLock;
	private ScanListener receiver;
	private SingleupdateReceiver oneshotreceiver; 
	private PendingIntent singleUpdatePI;
	// General Android Variables
	private WifiManager wifimanager;
	private Context context;
	private int hours;
	private int minutes;
	private float cost;
	// Helper variables
	private boolean waitingForLocation;
	private Location mylocation;
	private boolean actualLocation;
	private SavedPreferences prefs;
	private LogManager logmanager;
	// Helper variable for return type of task
	private static final int CANCELLED = 2;
	private static final int NO_ACCESS_POINTS = 4;
	private static final int NO_LOCATION = 3;
	private static final int SUCCESS = 1;
	// A scan that has not delivered by then (failed or throttled) ends the scanning
	private static final long SCAN_TIMEOUT = 10000;


	public FingerprintTask(Context con, int hrs, int mins, float charge){
		context = con;

		hours = hrs;
		minutes = mins;
		cost = charge;

		prefs = new SavedPreferences(context);
		NUMBER_OF_SCANS = prefs.getSignatureWindow();
		scantime = new long[NUMBER_OF_SCANS];
		logmanager = LogManager.getInstance(context.getString(R.string.app_name));
		allScanResult = new ArrayList<MyScanResult>();
		
	}

	@Override 
	protected void onPreExecute(){
		super.onPreExecute();
		progress = 0;

		progressBar = new ProgressDialog(context);
		// The dialog cannot be dismissed by the user, so it closes only from onPostExecute.
		progressBar.setCancelable(false);
		progressBar.setMessage("Please wait...");
		progressBar.show();
		wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		receiver = new ScanListener();
		waitingForLocation = false;
		apMap = new HashMap<String,ParkingSignature>();
		acquireLocks();
 	}

	@Override
	protected void onPostExecute(Integer result){
		progressBar.dismiss();
		releaseLocks();
		if(result == NO_ACCESS_POINTS){
			buildAlertMessageNoAccessPoints();
		}
		if(result == NO_LOCATION){
			buildAlertMessageNoNetworkLocation();
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		mylocation = getLastLocation();
		actualLocation = false;
		if(isConnected()){
			// request one-shot update of location
			requestOneshotLocation();
			publishProgress(progress);
			try {
				// Wait 4 seconds for an update - Return a cached one if no update
				// the downside is that in the worst case the apprioximate location will either be cached
				// or WIFI based
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The one-shot receiver is only registered when a connection was found, so it is
			// unregistered only on that path.
			context.unregisterReceiver(oneshotreceiver);
		}
		
		// Without a fresh fix within the 4 second wait, mylocation keeps the most recent cached
		// one, or null if there was none.
		if(this.isCancelled()){
			// user cancelled task - exit without problems, dropping a one-shot request still pending
			if(waitingForLocation)
				((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(singleUpdatePI);
			return CANCELLED;
		}
		else{
			// continue if there is a valid location
			if(mylocation!=null){
				// register listener
				context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				start_time = System.currentTimeMillis();
				// Only this first scan is started here. Every later scan is started by
				// ScanListener when the previous one delivers results.
				wifimanager.startScan();
				// This will go on in the background until enough scans are collected, a scan times out
				// or the task is cancelled.
				while(progress < NUMBER_OF_SCANS && System.currentTimeMillis() - start_time < SCAN_TIMEOUT){
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(this.isCancelled()){
						uninterrupted = false;
						break;
					}				
					publishProgress(progress);
				}
				// Runs after both a full and a cancelled loop, so the scan receiver never outlives
				// the loop.
				cleanUp();
				if(uninterrupted){
					// A scan that timed out leaves too few scans for a signature
					if(apMap.isEmpty() || progress < NUMBER_OF_SCANS){
						return NO_ACCESS_POINTS;
					}
					else{
						ArrayList<ParkingSignature> signature = new ArrayList<ParkingSignature> (apMap.values());
						// brr currently holds how many scans saw the AP, and rssi holds the sum of
						// its levels. For example, an AP seen in 4 of 10 scans with levels summing
						// to -280 gets brr 0.4 and rssi -70. NUMBER_OF_SCANS may already be the
						// short window here.
						for(ParkingSignature apdetails:signature){
							float presence_count = apdetails.getBrr();
							apdetails.setBrr(presence_count/NUMBER_OF_SCANS);
							apdetails.setRssi(apdetails.getRssi()/presence_count);
						}
						publishProgress(progress);
						// calculate scan time (median)
						double scanTime = calculateMedianTime();
						// Store Session's and Location Details in Local Storage
						LocalStorage storage = LocalStorage.getInstance(context);
						ParkingLocation l = new ParkingLocation(actualLocation, mylocation.getLatitude(),
								mylocation.getLongitude(), mylocation.getAccuracy(), mylocation.getTime());
						// Data Version Field denotes the type of screening functions since now on
						int dataversion = prefs.getDataVersion();
						storage.open();
						// start_time was reset on every scan, so at this point it holds the start
						// of the last scan.
						ParkingSession p = new ParkingSession(start_time, progress, scanTime, cost, hours, minutes,dataversion);
						boolean result = storage.startSession(p, l, signature);
						storage.close();
						if(result){
							// Log signature details
							try {
								logmanager.createSignatureLog(p.getSuffix());
								logmanager.logSignatureScan(allScanResult);
								logmanager.closeSignatureLog();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// start a background service in charge of logging and screening
							Intent loggerIntent = new Intent(context, LoggerService.class);
							// These extras, like those of sessionIntent below, must match the keys
							// read by LoggerService and CurrentSessionFragment.
							loggerIntent.putExtra("session_row", p.getRowid());
							loggerIntent.putExtra("session_suffix", p.getSuffix());
							loggerIntent.putExtra("session_scantime", (long) scanTime);
							loggerIntent.putExtra("session_hours",hours);
							loggerIntent.putExtra("session_minutes", minutes);
							loggerIntent.putExtra("session_starttime", p.getStarttime());
							context.startService(loggerIntent);
							// post intent to start parking session
							// Time selected will be passed on along with locational data
							Intent sessionIntent = new Intent();
							sessionIntent.putExtra("session_latitude", mylocation.getLatitude());
							sessionIntent.putExtra("session_longitude", mylocation.getLongitude());
							sessionIntent.putExtra("session_row", p.getRowid());
							sessionIntent.putExtra("session_suffix", p.getSuffix());
							sessionIntent.putExtra("session_hours",hours);
							sessionIntent.putExtra("session_minutes", minutes);
							sessionIntent.putExtra("session_cost", cost);
							sessionIntent.setAction("SESSION_START_ACTION");

							// This broadcast will be received by the main activity and requests the start of a parking session
							context.sendBroadcast(sessionIntent);				
							return SUCCESS;
						}
					}
				}
				// Reached after user cancellation, and also when storage refuses to start the
				// session.
				return CANCELLED;
			}
			else{
				return NO_LOCATION;
			}
		}
	}

	protected void onCancelled(Integer result) {     
		progressBar.dismiss();
		releaseLocks();
	} 

	private void buildAlertMessageNoNetworkLocation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("ParkSense cannot determine your location. Please make sure the location service is enabled and internet connectivity is available.")
		.setCancelable(false)
		.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void buildAlertMessageNoAccessPoints(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("This location is not suitable for ParkSense. Please try again at a different location.")
		.setCancelable(false)
		.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();		
	}

	protected void acquireLocks(){
		// Acquire a WiFi and power (CPU) lock
		wifiLock = wifimanager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "WifiLogger");
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock= pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Fingerprint Task lock");
        
        wifiLock.acquire();
        wakeLock.acquire();
	}
	
	protected void releaseLocks(){
        wifiLock.release();
        wakeLock.release();
	}

	@Override 
	protected void onProgressUpdate(Integer... values) {
		progressBar.setProgress(values[0]);
	}

	/**
	 * Runs once per delivered scan. It records the scan's duration, adds every AP to apMap, then
	 * starts the next scan and counts it.
	 */
	class ScanListener extends BroadcastReceiver {
		public void onReceive(Context c, Intent intent) {
			// A result that comes after the last scan was counted is not taken
			if(progress >= NUMBER_OF_SCANS)
				return;
			// Duration since the previous scan was started. For example, a result arriving 1700 ms
			// after startScan records 1700 and, being over 1500, switches to the short window.
			scantime[progress] = System.currentTimeMillis() - start_time;
			// Check if we need to switch number of scans
			// If at any point scanning takes longer than 1.5 seconds (normally ~1sec) minimize the number of scans
			if(scantime[progress] > 1500){
				// reduce the number of scans since App not suitable for fast transitions (e.g. walking/passing).
				NUMBER_OF_SCANS = prefs.getShortSignatureWindow(); 
			}
			List<ScanResult> scanresults = wifimanager.getScanResults();
			ParkingSignature apdetails;
			for(ScanResult ap : scanresults) {
				// APs are keyed by BSSID. Repeat sightings add one to brr and add the level to
				// rssi, which doInBackground later turns into averages.
				if(apMap.containsKey(ap.BSSID)){
					apdetails = apMap.get(ap.BSSID);
					apdetails.setBrr(apdetails.getBrr()+1);
					apdetails.setRssi(apdetails.getRssi()+ap.level);
				}
				else{
					apMap.put(ap.BSSID, new ParkingSignature(ap.BSSID, ap.SSID, ap.frequency, 1,ap.level));
				}
			}
			allScanResult.add(new MyScanResult(progress, scanresults));
			start_time = System.currentTimeMillis();
			wifimanager.startScan();
			progress++;
		}
	}

	private double calculateMeanTime(){
		// use arithmetic mean
		long sum = 0;
		for(int i=0; i<progress;i++){
			sum = sum + scantime[i];
		}
		return sum/progress;
	}

	/**
	 * Median of the recorded scan durations. For example, 900, 1100, 1000 and 1200 sort to 900,
	 * 1000, 1100, 1200, giving (1000 + 1100) / 2 = 1050.
	 */
	private long calculateMedianTime(){
		// calculate median
		int end = (progress<scantime.length)?progress:scantime.length;
		long[] myscantimes = Arrays.copyOfRange(scantime, 0, end);
		Arrays.sort(myscantimes);
		long median;
		int middle = myscantimes.length/2;
		if (myscantimes.length % 2 == 0)
		{
			long medianA = myscantimes[middle - 1];
			long medianB = myscantimes[middle];
			median = (medianA + medianB) / 2;
		} 
		else{
			median = myscantimes[middle];
		}
		return median;
	}

	private boolean isConnected(){
		ConnectivityManager connec =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Counts either Wi-Fi or mobile data as connected, because the fix requested here comes
		// from the network provider.
		// A Wi-Fi-only device has no mobile network info.
		NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return(connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() || 
				(mobile != null && mobile.isConnected()));
	}
	
	private void cleanUp(){
		context.unregisterReceiver(receiver);
		// Cancels the one-shot request if no fix arrived before scanning finished.
		if(waitingForLocation){
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(singleUpdatePI);
		}
	}

	private void requestOneshotLocation(){
		LocationManager locationmanager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// get network location
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		oneshotreceiver = new SingleupdateReceiver();
		IntentFilter intentfilter = new IntentFilter(SINGLE_UPDATE);
		context.registerReceiver(oneshotreceiver, intentfilter);
		Intent updateIntent = new Intent(SINGLE_UPDATE);
		singleUpdatePI = PendingIntent.getBroadcast(context, 0, updateIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		locationmanager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, singleUpdatePI); 
		// Cleared by SingleupdateReceiver once the update arrives.
		waitingForLocation = true;
	}

	class SingleupdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {
			LocationManager locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
			String key = LocationManager.KEY_LOCATION_CHANGED;
			Location location = (Location) intent.getExtras().get(key);
			locationManager.removeUpdates(singleUpdatePI);
			// A null fix leaves the cached location in place, and actualLocation stays false.
			if (location != null) {
				mylocation = location;
				actualLocation = true;
			} 
			waitingForLocation = false;
		}

	}
	
	/**
	 * Returns the youngest last-known fix across all providers, or null when none has one. On
	 * equal age the later provider wins because of the <=.
	 */
	public Location getLastLocation(){
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> matchingProviders = locationManager.getAllProviders();
		Location lastlocation = null;
		long currentTime = System.currentTimeMillis();
		long minTime = Long.MAX_VALUE;
		for (String provider:matchingProviders) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location!=null){
				// calculate the age of the cached location
				long time = location.getTime();
				if (currentTime-time <= minTime){
					minTime = currentTime-time;
					lastlocation = location;
				}
				//update if more recent
			}
		}
		return lastlocation;
	}

}
