package cam.cl.mobile.parksense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * This class handles Wi-Fi scanning.
 */
public class ScanHandler extends Handler {
	
	private Long scantime;
	private Handler gpshandler;
	private Handler servicehandler;
	private WifiManager wifimanager;
	private Context context;
	private Long suffix;
	private Long session_row;
	private HashMap<String, Integer> apMap;
	private int scannumber;
	private Long delay;
	private StateMachine mystate;
	private ScanCommand command;
	private Long scandelay_threshold;
	private LogManager logger;
	
	/**
	 * Read once in the constructor, so a changed window size setting only applies to a handler
	 * built later.
	 */
	private int WINDOW_SIZE;
	
	public static final int SCAN_START = 1;
	public static final int SCAN_STOP = 2;
	
	public ScanHandler(Looper looper, Context mycontext, Handler ghandler, Handler shandler) {
		super(looper);
		context = mycontext;
		gpshandler = ghandler;
		servicehandler = shandler;
		scannumber = 0;
		wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		// The scan window and minimum inter-scan delay is settings-controlled
		SavedPreferences prefs = new SavedPreferences (context);
		WINDOW_SIZE = prefs.getWindowSize();
		scandelay_threshold = prefs.getScandelayThreshold();
		
	}
	
	/**
	 * This method starts scanning for Wi-Fi access points.
	 * @param msg a message from the service containing scan required details
	 */	
	public void start(Message msg) {
		
		String appname = context.getString(R.string.app_name);

		// Retrieve data
		Bundle data = msg.getData();
		suffix = data.getLong("suffix");
		scantime = data.getLong("scantime");
		session_row = data.getLong("sessionrow");
		boolean resume = data.containsKey("resume");
		
		// getLong returns 0 for a missing key, so a missing suffix or scantime fails this check
		// and scanning does not start.
		if (appname != null && suffix > 0 && scantime > 0 && session_row >= 0) {
			// Request an instance of the log manager to log to file
			logger = LogManager.getInstance(appname);
			
			// Initialize the data structures and machines
			apMap = new HashMap<String, Integer>();
			mystate = new StateMachine(context, session_row);
			
			// Log scans if possible
			try {
				if (resume)
					logger.resumeWifiLog(suffix);
				else
					logger.createWifiLog(suffix);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Starts WiFi scanning
			if (scantime < scandelay_threshold)
				delay = scandelay_threshold;
			else
				delay = scantime + 200;
			
			// One ScanCommand is reused across starts, so removeCallbacks in stop removes the
			// single posted instance.
			if (command == null)
				command = new ScanCommand();
			// The delay is never below the threshold. With the 2000 default, a scantime of 1500
			// gives 2000 and a scantime of 3000 gives 3200.
			command.setDelay(delay);
			
			this.postDelayed(command, delay);
			
		}
	}
	
	/**
	 * This method stops scanning for Wi-Fi access points.
	 */	
	public void stop() {
		// Logger is set only when start accepts its data, so before that this does nothing.
		if (logger != null) {
			try {
				logger.closewifiLog();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.removeCallbacks(command);
		}
	}
	
	/**
	 * This method is called to start or stop Wi-Fi scanning. Messages of the form
	 * SCAN_START or SCAN_STOP drive the Wi-Fi scanner.
	 * @param msg the message that controls the scanner
	 */	
	@Override
	public void handleMessage(Message msg) {
		// Message codes other than SCAN_START and SCAN_STOP are ignored.
		switch(msg.what) {
			case SCAN_START:
				start(msg);
				break;
			case SCAN_STOP:
				stop();
				break;
		}
	}
	
	/**
	 * This method updates the current Wi-Fi window with the number of times each
	 * access point has been seen.
	 * @param scanresults a list of scan results from Android
	 */	
	public void updateCurrentWindow(List<ScanResult> scanresults) {
		Integer beaconCount;
		
		// Iterate over scan results
		for (ScanResult ap : scanresults) {
			
			// A BSSID that appears twice in one scan is counted twice.
			if (apMap.containsKey(ap.BSSID)) {
				// Increment set count if in set
				beaconCount = apMap.get(ap.BSSID) ;
				apMap.put(ap.BSSID, beaconCount + 1);
			}
			else
				// Simply add to the map otherwise
				apMap.put(ap.BSSID, 1);				
		}
		
	}
	
	/**
	 * This manages Wi-Fi scanning.
	 */	
	class ScanCommand implements Runnable {
		
		long delay = 2000; // 2 second default
		
		public long getDelay() {
			return delay;
		}
		
		public void setDelay(long delay) {
			this.delay = delay;
		}
		
		/**
		 * Each run requests a scan and posts itself again. Scans therefore repeat every delay
		 * until stop removes the callback.
		 */
		public void run() {
			wifimanager.startScan();
			ScanHandler.this.postDelayed(this, delay);
	    } 
	 }
	
	/**
	 * This class receives messages containing a list of scan data previously
	 * collected by Android. The scans are collected in a sliding window.
	 *
	 * Method: onReceive
	 * Return: void
	 * @param member context - the context for which the receiver is registered
     * @param member intent - the intent being received
	 */	
	class ScanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {		
			List<ScanResult> scans = wifimanager.getScanResults();
			// Log scan only if logger is active
			if (logger != null) {
				// Logger is assigned in the same block as apMap and mystate, so a non-null logger
				// means both are ready.
				try {
					// Write scan to file
					logger.logwifiScan(scans);
					
					// Update the sliding window with new scan
					updateCurrentWindow(scans);
					// Windows do not overlap. After WINDOW_SIZE scans the counts go to the state
					// machine and are cleared. With a size of 5, an access point seen in 4 scans
					// reaches the machine with count 4. A size of 0 or less is never matched, so
					// the machine never runs.
					scannumber = scannumber + 1;
					
					/* If window is full, update the state machine */
					if (scannumber == WINDOW_SIZE) {
						// The state machine indicates behavior from this signature
						boolean startgps = mystate.runMachine(apMap);
						
						if (startgps) {
							// GPS lock should start now, signaling to the parking service
							mystate.stopMachine();
							servicehandler.sendEmptyMessage(LoggerService.RETURN_TO_CAR_MESSAGE);
						}
						
						// Move on to next window
						scannumber = 0;
						apMap.clear();
					}
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

}
