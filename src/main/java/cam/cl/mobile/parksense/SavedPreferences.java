package cam.cl.mobile.parksense;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;

/**
 * This class saves a user's preferences
 */
public class SavedPreferences {

	/* Constant tags for our preferences */
	private static final String PREFS_NAME = "ParkOMeter_Preferences";
	/**
	 * These strings are the stored preference names. Renaming one leaves earlier saved values
	 * unread, and the getter falls back to its default.
	 */
	private static final String IS_FIRST_RUN = "is_first_run";
	private static final String ALL_SENSORS = "all_sensors";
	private static final String SESSION_RUNNING = "session_running";
	private static final String SESSION_HOURS = "session_hours";
	private static final String SESSION_MINUTES = "session_minutes";
	private static final String SESSION_COST = "session_cost";
	private static final String SESSION_ROW = "session_row";
	private static final String SESSION_SUFFIX = "session_suffix";
	private static final String SESSION_LATITUDE = "session_latitude";
	private static final String SESSION_LONGITUDE = "session_longitude";
	private static final String USER_ACCOUNT = "account_name";
	private static final String AUTH_TOKEN = "auth_token";
	/**
	 * The cookie keys double as the keys of the map passed to saveCookie and returned by
	 * getCookie.
	 */
	protected static final String COOKIE_NAME = "cookie_name";
	protected static final String COOKIE_DOMAIN = "cookie_domain";
	protected static final String COOKIE_PATH = "cookie_path";
	protected static final String COOKIE_VALUE = "cookie_value";
	protected static final String COOKIE_EXPIRY = "cookie_expiry";
	protected static final String COOKIE_VERSION = "cookie_version";
	protected static final String DATA_VERSION = "data_version";
	protected static final String WINDOW_SIZE = "window_size";
	protected static final String BRR_THRESHOLD = "brr_threshold";
	protected static final String SCANDELAY_THRESHOLD = "scandelay_threshold";
	protected static final String WINDOWS_MATCH_DEPARTURE = "windows_departure";
	protected static final String WINDOWS_MATCH_ARRIVAL = "windows_arrival";
	protected static final String NORM_THRESHOLD = "norm_threshold";
	protected static final String MINUTES_BEYOND_USERTIME = "minutes_beyond_usertime";
	protected static final String MINUTES_BEYOND_RETURN = "minutes_beyond_return";
	protected static final String FULL_SIGNATURE_WINDOW = "full_sig_window";
	protected static final String SHORT_SIGNATURE_WINDOW = "short_sig_window";
	protected static final String JACCARD_MATCH_THRESHOLD = "jaccard_match_threshold";
	protected static final String SIMILARITY_THRESHOLD = "similarity_threshold";
		
	/**
	 * One editor is shared by every save method. Each save commits at once, so no uncommitted
	 * change carries over between calls.
	 */
	SharedPreferences prefs;
    SharedPreferences.Editor editor;
	
    /**
     * Constructor to retrieve preferences.
     * @param mycontext the application context
     */  	    
    public SavedPreferences(Context mycontext) {
	  // Mode 0 is MODE_PRIVATE, so only this app can read the file.
	  prefs = mycontext.getSharedPreferences(PREFS_NAME, 0);
	  editor = prefs.edit();
    }

	/**
	 * This method is used to find if a session is currently running.
	 *
	 * @return true if running, false if not, or an error occurred
	 */
    public boolean getSessionRunning() {
		return prefs.getBoolean(SESSION_RUNNING, false);
    }

	/**
	 * This method is used to save the running session status.
	 * @param val the running status to save true or false
	 *
	 * @return true if save OK, false if not, or an error occurred
	 */
	public boolean saveSessionRunning(boolean val) {
		editor.putBoolean(SESSION_RUNNING, val);
		// commit writes synchronously and returns false if the write fails. Every save method
		// passes that result back.
		return editor.commit();
    }

	/**
	 * This method is used to find if all sensors should be run.
	 *
	 * @return true if running, false if not, or an error occurred
	 */
	public boolean getAllSensors() {
		return prefs.getBoolean(ALL_SENSORS, false);
    }
	
	/**
	 * This method is used to save the all sensors preference.
	 * @param val the preference to save true or false
	 *
	 * @return true if save OK, false if not, or an error occurred
	 */
	public boolean setAllSensors(boolean val) {
		editor.putBoolean(ALL_SENSORS, val);
		return editor.commit();
    }

	/**
	 * This method is used to determine if this is the first application run.
	 *
	 * @return true if this is the first run, false if not, or an error occurred
	 */
	public boolean getIsfirstrun() {
		// Defaults to true, so a fresh install or a flushed store reads as a first run until
		// setFirstrun(false) is saved.
		return prefs.getBoolean(IS_FIRST_RUN, true);
    }

	/**
	 * This method is used to set the first run flag.
	 *
	 * @return true if save OK, false if not, or an error occurred
	 */
	public boolean setFirstrun(boolean val) {
		editor.putBoolean(IS_FIRST_RUN, val);
		return editor.commit();
    }
	
	/**
	 * This method is used to save parking session details.
	 * @param data a bundle with parking session details
	 *
	 * @return true if saved, false if not
	 */
	public boolean saveSessionData(Bundle data) {
		// A missing key reads as -1 here, so a bundle lacking any of these five values fails the
		// check below. Zero is accepted, e.g. 0 hours, 0 minutes and cost 0.
		int hours = data.getInt(SESSION_HOURS, -1);
		int minutes = data.getInt(SESSION_MINUTES, -1);
		long sessionrow = data.getLong(SESSION_ROW, -1);
		long sessionSuffix = data.getLong(SESSION_SUFFIX, -1);
		float cost = data.getFloat(SESSION_COST, -1);
		// Latitude and longitude are not checked, and a missing one reads as 0.0. They are kept as
		// float because SharedPreferences has no double type, which leaves about seven significant
		// digits.
		float latitude = (float) data.getDouble(SESSION_LATITUDE);
		float longitude = (float) data.getDouble(SESSION_LONGITUDE);
		boolean status = hours >= 0 && minutes >= 0 && cost >= 0 && sessionrow >= 0 && sessionSuffix >= 0;
		
		// Preferences are only set if complete and valid data is supplied
		if (status) {
			editor.putLong(SESSION_ROW, sessionrow);
			editor.putLong(SESSION_SUFFIX, sessionSuffix);
			editor.putInt(SESSION_HOURS, hours);
			editor.putInt(SESSION_MINUTES, minutes);
			editor.putFloat(SESSION_COST, cost);
			editor.putFloat(SESSION_LATITUDE, latitude);
			editor.putFloat(SESSION_LONGITUDE, longitude);
			return editor.commit();
		}
		
		// On rejection nothing is put, so the session saved earlier stays as it was.
		return false;
	}
	
    /**
     * This method is used to obtain parking session details.
     *
     * @return a bundle of parking session data
     */  	    	
	public Bundle getSessionData() {
		// Values never saved come back as -1, latitude and longitude included. The bundle uses the
		// same keys saveSessionData reads, so it can be passed straight back.
		Bundle data = new Bundle();
		int hours = prefs.getInt(SESSION_HOURS, -1);
		int minutes = prefs.getInt(SESSION_MINUTES, -1);
		long sessionrow = prefs.getLong(SESSION_ROW, -1);
		long sessionsuffix = prefs.getLong(SESSION_SUFFIX, -1);
		float cost = prefs.getFloat(SESSION_COST, -1);
		// The stored float is widened to double, so this is not the exact double given to
		// saveSessionData.
		double latitude = prefs.getFloat(SESSION_LATITUDE, -1);
		double longitude = prefs.getFloat(SESSION_LONGITUDE, -1);
		data.putInt(SESSION_HOURS, hours);
		data.putInt(SESSION_MINUTES, minutes);
		data.putLong(SESSION_ROW, sessionrow);
		data.putLong(SESSION_SUFFIX, sessionsuffix);
		data.putFloat(SESSION_COST, cost);
		data.putDouble (SESSION_LATITUDE, latitude);
		data.putDouble (SESSION_LONGITUDE, longitude);
		return data;
	}
	
    /**
     * This method is used to obtain a user's registered account name.
     *
     * @return return the account name or null if not registered
     */  	    
	public String getUserAccount() {
		return prefs.getString(USER_ACCOUNT, null);
	}
	
	/**
	 * This method is used to save the user's account name.
	 * @param accountname the account name to save
	 *
	 * @return true if save OK, false if not or an error occurred
	 */
	public boolean saveUserAccount(String accountname) {
		editor.putString(USER_ACCOUNT, accountname);
		return editor.commit();
	}
	
    /**
     * This method is used to obtain a user's authentication token.
     *
     * @return return the authentication token or null if none
     */  	    	
	public String getAuthToken() {
		return prefs.getString(AUTH_TOKEN, null);
	}
	
	/**
	 * This method is used to save the user's authentication token.
	 * @param authtoken the authentication token
	 *
	 * @return true if save OK, false if not or an error occurred
	 */
	public boolean saveAuthToken(String authtoken) {
		editor.putString(AUTH_TOKEN, authtoken);
		return editor.commit();
	}
	
    /**
     * This method is used to get a cookie map.
     *
     * @return return the cookie map or null if none
     */  	    	
	public HashMap<String, String> getCookie() {
		HashMap<String, String> cookiemap = new HashMap<String, String>();
		
		// Only the name decides whether a cookie exists. The other five values may still be null.
		String cookiename = prefs.getString(COOKIE_NAME, null);
		
		if (cookiename == null) {
			cookiemap = null;
		}
		else {
			cookiemap.put(COOKIE_NAME, prefs.getString(COOKIE_NAME, null));
		    cookiemap.put(COOKIE_DOMAIN, prefs.getString(COOKIE_DOMAIN, null));
		    cookiemap.put(COOKIE_PATH, prefs.getString(COOKIE_PATH, null));
		    cookiemap.put(COOKIE_VALUE, prefs.getString(COOKIE_VALUE, null));
		    cookiemap.put(COOKIE_EXPIRY, prefs.getString(COOKIE_EXPIRY, null));
		    cookiemap.put(COOKIE_VERSION, prefs.getString(COOKIE_VERSION, null));
		}
		return cookiemap;
	}
	
	/**
	 * This method is used to save a cookie map.
	 * @param cookiemap the cookie map to save
	 *
	 * @return true if save OK, false if not or an error occurred
	 */
	public boolean saveCookie(HashMap<String, String> cookiemap) {
		// A key missing from cookiemap gives null, and putString with null removes that
		// preference. A null cookiemap throws NullPointerException.
		editor.putString(COOKIE_NAME, cookiemap.get(COOKIE_NAME));
		editor.putString(COOKIE_DOMAIN, cookiemap.get(COOKIE_DOMAIN));
		editor.putString(COOKIE_PATH, cookiemap.get(COOKIE_PATH));
		editor.putString(COOKIE_VALUE, cookiemap.get(COOKIE_VALUE));
		editor.putString(COOKIE_EXPIRY, cookiemap.get(COOKIE_EXPIRY));
		editor.putString(COOKIE_VERSION, cookiemap.get(COOKIE_VERSION));
		return editor.commit();
	}
	
	/**
	 * This method is used to flush a cookie map.
	 *
	 * @return true if save OK, false if not or an error occurred
	 */
	public boolean flushCookie() {
		// Putting null removes each key, so getCookie returns null afterwards.
		editor.putString(COOKIE_NAME, null);
		editor.putString(COOKIE_DOMAIN, null);
		editor.putString(COOKIE_PATH, null);
		editor.putString(COOKIE_VALUE, null);
		editor.putString(COOKIE_EXPIRY, null);
		editor.putString(COOKIE_VERSION, null);
		return editor.commit();
	}
	
    /**
     * This method is used to get the data version for parking session data files.
     *
     * @return the data version for parking session data files
     */  	    	
	public int getDataVersion() {
		// Returns 2 until a version is saved.
		return prefs.getInt(DATA_VERSION, DefaultValues.DATA_VERSION);
	}
	
	/**
	 * This method is used to save the data version for parking session data.
	 * @param data_version the data version to save
	 *
	 * @return true if save OK, false if not or an error occurred
	 */
	public boolean saveDataVersion(int data_version) {
		editor.putInt(DATA_VERSION, data_version);
		return editor.commit();
	}
	
    /**
     * This method is used to get the window size for Wi-Fi signature scanning.
     *
     * @return the window size for Wi-Fi signature scanning
     */  	    	
	public int getWindowSize() {
		// Returns 5 until saved. ScanHandler reads this only when it is constructed.
		return prefs.getInt(WINDOW_SIZE, DefaultValues.WINDOW_SIZE);
	}
	
	/**
	 * This method is used to save the window size for Wi-Fi signature scanning.
	 * @param window_size the window size to save
	 *
	 * @return true if save OK, false if not or an error occurred
	 */
	public boolean saveWindowSize(int window_size) {
		editor.putInt(WINDOW_SIZE, window_size);
		return editor.commit();
	}
	
    /**
     * This method is used to get a delay measured between scans.
     *
     * @return the scan delay threshold for Wi-Fi signature scanning
     */  	    	
	public long getScandelayThreshold() {
		// Returns 2000 until saved. ScanHandler uses it as the smallest delay, in milliseconds,
		// between scan requests.
		return prefs.getLong(SCANDELAY_THRESHOLD, DefaultValues.SCANDELAY_THRESHOLD);
	}
	
	/**
	 * This method is used to save the delay between scans when using adaptive scanning
	 * @param delay the delay to use
	 *
	 * @return true if save OK, false if not or an error occurred
	 */
	public boolean saveScandelayThreshold(long delay) {
		editor.putLong(SCANDELAY_THRESHOLD, delay);
		return editor.commit();
	}
	
    /**
     * This method is used to get the number of departure windows to compare.
     *
     * @return The number of departure windows to compare
     */  	    		
	public int getDepartureWindows() {
		// Returns 5 until saved.
		return prefs.getInt(WINDOWS_MATCH_DEPARTURE, DefaultValues.WINDOWS_MATCH_DEPARTURE);
	}
	
	/**
	 * This method is used to save the number of departure windows to compare.
	 * @param number The number of departure windows to compare
	 *
	 * @return true if save OK, false if not or an error occurred
	 */
	public boolean saveDepartureWindows(int number) {
		editor.putInt(WINDOWS_MATCH_DEPARTURE, number);
		return editor.commit();
	}
	
    /**
     * This method is used to get the number of arrival windows to compare.
     *
     * @return The number of arrival windows to compare
     */  	    			
	public int getArrivalWindows() {
		// Returns 2 until saved.
		return prefs.getInt(WINDOWS_MATCH_ARRIVAL, DefaultValues.WINDOWS_MATCH_ARRIVAL);
	}
	
	/**
	 * This method is used to save the number of arrival windows to compare.
	 * @param number The number of arrival windows to compare
	 *
	 * @return true if save OK, false if not or an error occurred
	 */
	public boolean saveArrivalWindows(int number) {
		editor.putInt(WINDOWS_MATCH_ARRIVAL, number);
		return editor.commit();
	}
	
    /**
     * This method is used to get the threshold that the 2-norm distance between signature
     * vectors must be greater than for a parking state change to be detected.
     *
     * @return The threshold that the 2-norm distance between signature vectors must
     * be greater than for a parking state change to be detected.
     */  	    				
	public float getNormThreshold() {
		// Returns 3 until saved.
		return prefs.getFloat(NORM_THRESHOLD, DefaultValues.NORM_THRESHOLD);
	}
	
	/**
	 * This method is used to save the threshold that the 2-norm distance between signature
     * vectors must be greater than for a parking state change to be detected.
	 * @param threshold The threshold that the 2-norm distance between signature vectors must
     * be greater than for a parking state change to be detected.
	 *
	 * @return true if save OK, false if not or an error occurred
	 */
	public boolean saveNormThreshold(float threshold) {
		editor.putFloat(NORM_THRESHOLD, threshold);
		return editor.commit();
	}
	
    /**
     * This method is used to get the BRR threshold that determines whether an AP
     * is collapsed into a single vector element.
     *
     * @return The BRR threshold that determines whether an AP
     * is collapsed into a single vector element.
     */  	    				
	public float getBrrThreshold() {
		// Returns 0.4 until saved.
		return prefs.getFloat(BRR_THRESHOLD, DefaultValues.BRR_THRESHOLD);
	}
	
	/**
	 * This method is used to save the BRR threshold that determines whether an AP
     * is collapsed into a single vector element.
	 * @param threshold The BRR threshold that determines whether an AP
     * is collapsed into a single vector element.
	 *
	 * @return true if save OK, false if not or an error occurred
	 */
	public boolean saveBrrThreshold(float threshold) {
		editor.putFloat(BRR_THRESHOLD, threshold);
		return editor.commit();
	}
	
    /**
     * This method is used to get the minutes after usertime after which a possibly
     * expired alert reminder is sent.
     *
     * @return Minutes after usertime after which a possibly
     * expired alert reminder is sent.
     */  	    				
	public int getMinutesBeyondUsertime() {
		// Returns 15 until saved.
		return prefs.getInt(MINUTES_BEYOND_USERTIME, DefaultValues.MINUTES_BEYOND_USERTIME);
	}
	
	/**
	 * This method is used to save the minutes after usertime after which a possibly
     * expired alert reminder is sent.
	 * @param minutes Minutes after usertime after which a possibly
     * expired alert reminder is sent.
	 *
	 * @return true if save OK, false if not or an error occurred
	 */
	public boolean saveMinutesBeyondUsertime(int minutes) {
		editor.putInt(MINUTES_BEYOND_USERTIME, minutes);
		return editor.commit();
	}
	
    /**
     * This method is used to get the number of minutes after the stored expiry
     * time after which a return is sent.
     *
     * @return Number of minutes after the stored expiry
     * time after which a return is sent
     */  	    				
	public int getMinutesBeyondReturn() {
		// Returns 12 until saved.
		return prefs.getInt(MINUTES_BEYOND_RETURN, DefaultValues.MINUTES_BEYOND_RETURN);
	}
	
	/**
	 * This method is used to save the number of minutes after the stored expiry
     * time after which a return is sent.
	 * @param minutes Number of minutes after the stored expiry
     * time after which a return is sent
	 *
	 * @return true if save OK, false if not or an error occurred
	 */
	public boolean saveMinutesBeyondReturn(int minutes) {
		editor.putInt(MINUTES_BEYOND_RETURN, minutes);
		return editor.commit();
	}


	/**
	 * This method is used to get the signature scan window.
	 *
	 * @return Number of scans per window to use to generate a signature
	 */
	public int getSignatureWindow() {
		// Returns 10 until saved.
		return prefs.getInt(FULL_SIGNATURE_WINDOW, DefaultValues.FULL_SIGNATURE_WINDOW);
	}

	/**
	 * This method is used to save the signature scan window.
	 * @param window_size Number of scans per window to use to generate a signature
	 *
	 * @return true if save OK, false if not or an error occurred
	 */
	public boolean saveSignatureWindow(int window_size) {
		editor.putInt(FULL_SIGNATURE_WINDOW, window_size);
		return editor.commit();
	}

	/**
	 * This method is used to get the signature scan window.
	 *
	 * @return Number of scans per window to use to generate a signature
	 */
	public int getShortSignatureWindow() {
		// Returns 5 until saved.
		return prefs.getInt(SHORT_SIGNATURE_WINDOW, DefaultValues.SHORT_SIGNATURE_WINDOW);
	}

	/**
	 * This method is used to save the signature scan window.
	 * @param window_size Number of scans per window to use to generate a signature
	 *
	 * @return true if save OK, false if not or an error occurred
	 */
	public boolean saveShortSignatureWindow(int window_size) {
		editor.putInt(SHORT_SIGNATURE_WINDOW, window_size);
		return editor.commit();
	}

    /**
     * This method is used to get the threshold that the similarity between signature
     * vectors must be greater than for a parking state change to be detected.
     *
     * @return The threshold that the similarity between signature vectors must
     * be greater than for a parking state change to be detected.
     */
	public float getSimilarityThreshold() {
		// Returns 0.6 until saved.
		return prefs.getFloat(SIMILARITY_THRESHOLD, DefaultValues.SIMILARITY_THRESHOLD);
	}

	/**
	 * This method is used to save the threshold that the similarity between signature
     * vectors must be greater than for a parking state change to be detected.
	 * @param threshold The threshold that the similarity between signature vectors must
     * be greater than for a parking state change to be detected.
	 *
	 * @return true if save OK, false if not or an error occurred
	 */
	public boolean saveSimilarityThreshold(float threshold) {
		editor.putFloat(SIMILARITY_THRESHOLD, threshold);
		return editor.commit();
	}

	/**
	 * This method is used to flush any saved preferences.
	 *
	 * @return true if save OK, false if not or an error occurred
	 */		
	public boolean flush() {
		  // clear removes every key in this commit. All getters return to their defaults
		  // afterwards, and the first-run flag reads true again.
		  editor.clear();
		  return editor.commit();
	}
	
}
