/*
 * Receives push messages from the messaging service and turns them into local actions. onMessage
 * checks four extras independently, so one message can post a user notification, start
 * SendDataService, post an update notice and overwrite the tuning parameters, all at once. Both
 * notification helpers follow the same pattern. They build a bare Notification with icon, ticker
 * and time, then rebuild it through Notification.Builder.recoverBuilder to add the title, text and
 * tap target. Each then posts it under a fixed ID. Parameters that arrive in a message are kept
 * through SavedPreferences.
 */
package cam.cl.mobile.parksense;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	
    private static final String GCM_ID = "YOUR_GCM_SENDER_ID";
    
    private static final String USER_MESSAGE_KEY = "user_message_key";
    private static final String SYNC_MESSAGE_KEY = "sync_message_key";
    private static final String UPDATE_MESSAGE_KEY = "update_message_key";
    
    
    /**
     * Create an instance of the class for GCM
     */
    public GCMIntentService() {
        // The base class receives the sender ID through this constructor.
        super(GCM_ID);
    }
    
    
    @Override
    protected void onError(Context context, String errorId) {}
    
    
    /**
     * Handle messages received from server
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
    	
    	// Message that gives feedback to be shown to user as notification
    	if (intent.hasExtra(USER_MESSAGE_KEY)){
    		String usermsg = intent.getStringExtra(USER_MESSAGE_KEY);
    		setNotification("ParkSense", usermsg);
    	}
    	
    	// Message to instruct us to send uncollected data to server
    	if (intent.hasExtra(SYNC_MESSAGE_KEY)){
    		// A sync request that arrives without a connected Wi-Fi network is dropped, not
    		// queued, so only a later sync message can start SendDataService from here.
    		if(wifiAvailable()){
    			Intent send = new Intent(this, SendDataService.class);
    			startService(send);
    		}
    	}
    	
    	// Message to notify update of the app
    	if (intent.hasExtra(UPDATE_MESSAGE_KEY)){
    		setUpdateNotification();
    	}
    	
    	// Parameter change
    	if (intent.hasExtra("data_version")){
    		SavedPreferences prefs = new SavedPreferences(this);
    		// The push service delivers every value as a string
    		Bundle extras = intent.getExtras();
    		// Every key falls back to its DefaultValues entry, so a message carrying only
    		// data_version resets the nine other parameters to their defaults. All ten values are
    		// parsed before any is saved, so one non-numeric value throws NumberFormatException
    		// and leaves every stored setting unchanged.
    		int data_version = Integer.parseInt(extras.getString("data_version", String.valueOf(DefaultValues.DATA_VERSION)));
    		int window_size = Integer.parseInt(extras.getString("window_size", String.valueOf(DefaultValues.WINDOW_SIZE)));
    		long scandelay_threshold = Long.parseLong(extras.getString("scandelay_threshold", String.valueOf(DefaultValues.SCANDELAY_THRESHOLD)));
    		int windows_departure = Integer.parseInt(extras.getString("windows_departure", String.valueOf(DefaultValues.WINDOWS_MATCH_DEPARTURE)));
    		int windows_arrival = Integer.parseInt(extras.getString("windows_arrival", String.valueOf(DefaultValues.WINDOWS_MATCH_ARRIVAL)));
    		int minutes_usertime = Integer.parseInt(extras.getString("minutes_beyond_usertime", String.valueOf(DefaultValues.MINUTES_BEYOND_USERTIME)));
    		int minutes_return = Integer.parseInt(extras.getString("minutes_beyond_return", String.valueOf(DefaultValues.MINUTES_BEYOND_RETURN)));
    		int sig_window = Integer.parseInt(extras.getString("full_sig_window", String.valueOf(DefaultValues.FULL_SIGNATURE_WINDOW)));
    		int sig_window_short = Integer.parseInt(extras.getString("short_sig_window", String.valueOf(DefaultValues.SHORT_SIGNATURE_WINDOW)));
    		float similarity_threshold = Float.parseFloat(extras.getString("similarity_threshold", String.valueOf(DefaultValues.SIMILARITY_THRESHOLD)));
    		
    		prefs.saveDataVersion(data_version);
    		prefs.saveWindowSize(window_size);
    		prefs.saveScandelayThreshold(scandelay_threshold);
    		prefs.saveDepartureWindows(windows_departure);
    		prefs.saveArrivalWindows(windows_arrival);
    		prefs.saveMinutesBeyondUsertime(minutes_usertime);
    		prefs.saveMinutesBeyondReturn(minutes_return);
    		prefs.saveSignatureWindow(sig_window);
    		prefs.saveShortSignatureWindow(sig_window_short);
    		prefs.saveSimilarityThreshold(similarity_threshold);
    		
    	}
    	
    }
    
   
    /**
     * The registration ID is not stored or sent anywhere, and onError and onUnregistered are empty
     * too.
     */
    @Override
    protected void onRegistered(Context context, String registrationId) {}


	@Override
	protected void onUnregistered(Context context, String registrationId) {
		
	}
	
	
	// Helper method to check wifi connectivity
	private boolean wifiAvailable() {
	    ConnectivityManager connec =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    // True only when the Wi-Fi network is connected; a mobile data connection does not count.
	    return  connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}
	
	
	// Helper method to set the notification
	@SuppressWarnings("deprecation")
	protected void setNotification(String title, String msg) {
	    String ns = Context.NOTIFICATION_SERVICE;
	     NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

	     int icon = R.drawable.ic_parkingmeter;
	     // The title argument appears only as the ticker; the content title set below is fixed.
	     CharSequence tickerText = title;
	     long when = System.currentTimeMillis();

	     Notification notification = new Notification(icon, tickerText, when);
	     // Auto-cancel removes the notification once the user taps it.
	     notification.flags = Notification.FLAG_AUTO_CANCEL;

	     CharSequence contentTitle = "ParkSense";
	     Intent notificationIntent = new Intent(this, UIActivity.class);
	     // Tapping the notification opens UIActivity.
	     PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

	     notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(contentTitle).setContentText(msg).setContentIntent(contentIntent).build();

	     // Because the ID is fixed, a newer user message replaces one still on screen rather than
	     // adding a second notification.
	     mNotificationManager.notify(DefaultValues.GCM_NOTIFICATION, notification);
	}
	
	
	// Helper method to set the update notification
	@SuppressWarnings("deprecation")
	protected void setUpdateNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

	    int icon = R.drawable.ic_download;
	    CharSequence tickerText = "ParkSense";
	    String msg = "ParkSense update available";
	    long when = System.currentTimeMillis();

	    Notification notification = new Notification(icon, tickerText, when);
	    notification.flags = Notification.FLAG_AUTO_CANCEL;

	    CharSequence contentTitle = "ParkSense";
	    Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
	    // Tapping opens the app's store listing through a view intent on a market: URI.
	    notificationIntent.setData(Uri.parse("market://details?id=cam.cl.mobile.parksense"));
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

	    notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(contentTitle).setContentText(msg).setContentIntent(contentIntent).build();

	    // Its ID differs from the user message's, so an update notice and a user message can be
	    // shown at the same time.
	    mNotificationManager.notify(DefaultValues.UPDATE_NOTIFICATION, notification);
	}
	
}
