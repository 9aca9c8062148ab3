package cam.cl.mobile.parksense;

/**
 * Shared constants for the sensing logic, notification ids and the logger service name.
 */
public class DefaultValues {
	protected static final int DATA_VERSION = 2;

//	CONSTANTS
	//  time window size to sense presence
	protected static final int WINDOW_SIZE = 5;
	/**
	 * Number of scans used instead of the full window once a scan takes too long.
	 */
	protected static final int SHORT_SIGNATURE_WINDOW = 5;  // TO be used when signature scanning takes long
	protected static final int FULL_SIGNATURE_WINDOW = 10;	
	//  number of scans in first/last windows to match for presence
	protected static final int WINDOWS_MATCH_ARRIVAL = 2;
	/**
	 * Departure needs more matching windows than arrival (5 against 2).
	 */
	protected static final int WINDOWS_MATCH_DEPARTURE = 5;
	//	Threshold to consider a running average to be reach and so consider an AP present
	protected static final float BRR_THRESHOLD = 0.4f; 
	//	Threshold to consider similar/dissimilar signatures
	protected static final float SIMILARITY_THRESHOLD = 0.6f; 	
	// In case the norm of the accelerometer measurements exceeds this value give an update of the user's location
	protected static final float NORM_THRESHOLD = 3.0f;	
	// Threshold in milliseconds to switch to 2" scan window
	protected static final long SCANDELAY_THRESHOLD = 2000L;
	// number of minutes after last match event that user is reminded of the return in car
	protected static final int MINUTES_BEYOND_RETURN = 12;
	// number of minutes after which the user is asked about possible unparking given a lingering
	protected static final int MINUTES_BEYOND_USERTIME = 15;
	
//	NOTIFICATION IDs
	protected static final int LOGGER_SERVICE_NOTIFICATION = 1;
	/**
	 * Each notification needs its own id, since posting with an existing id replaces that
	 * notification.
	 */
	protected static final int LEFT_CAR_NOTIFICATION = 2;
	protected static final int RETURN_CAR_NOTIFICATION = 3;
	protected static final int CONFIGURE_ACCOUNT_NOTIFICATION = 4;
	protected static final int DEBUG_NOTIFICATION = 5;
	protected static final int GCM_NOTIFICATION = 6;
	protected static final int UPDATE_NOTIFICATION = 7;
	protected static final int ASK_LEAVING_NOTIFICATION = 8;
	
	/**
	 * Must equal LoggerService's fully qualified class name.
	 */
	protected static final String LoggerServiceName = "cam.cl.mobile.parksense.LoggerService";
}
