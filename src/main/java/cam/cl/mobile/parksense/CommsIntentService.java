package cam.cl.mobile.parksense;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;

public class CommsIntentService extends IntentService {
	

	/**
	 * Sender id passed to GCMRegistrar.register when the device has no registration id yet.
	 */
	private static final String GCM_ID = "YOUR_GCM_SENDER_ID";
	private LogManager logmanager;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	
	public CommsIntentService(){
		super("Comms Service");
	}
	
    
    /**
     * Runs on the IntentService worker thread, one intent at a time. The locks are held for the
     * whole upload pass.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	acquireLocks();
        Api api = new Api(this);
        logmanager = LogManager.getInstance(getString(R.string.app_name));
        LocalStorage mystorage = LocalStorage.getInstance(this);

        // Storage is closed before any network call, and each later access reopens it for just
        // that read or write.
        mystorage.open();
        ArrayList<Long> sessionRows = mystorage.getFinishedSessionIds();
        mystorage.close();
        try
        {
        	// If necessary send GCM information to the API
        	sendGcmId(api);
        	// Upload the session and update its status
        	for(Long id : sessionRows){
        		// A session is marked uploaded only when every log file and its session data
        		// were answered with 200. Otherwise it keeps its status and is picked up again on
        		// a later run.
        		boolean done = uploadSession(id, mystorage, api);
        		if(done){
        			mystorage.open();
        			mystorage.putSessionStatus(id, ParkingSession.STATUS_UPLOADED);
        	        mystorage.close();
        		}
        	}
        } catch(ClientProtocolException e) {
            e.printStackTrace();
            // Do nothing here for the time being.
        } catch(IOException e) {
            e.printStackTrace();
        }
        
        releaseLocks();
    }
    
	private void acquireLocks(){
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "WifiLogger");
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock= pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CommsIntentService lock");
        
        wifiLock.acquire();
        wakeLock.acquire();
	}
	
	private void releaseLocks(){
        wifiLock.release();
        wakeLock.release();
	}
    
    /**
     * GCMRegistrar.register is asynchronous, so on a first run the registration id can still be
     * empty here. In that case posting is left to a later run.
     */
    private void sendGcmId(Api myapi) throws ParseException, IOException{
    	// Do appropriate GCM checks
        GCMRegistrar.checkDevice(this);
        // Make sure that a valid device registration key is available.
        if (GCMRegistrar.getRegistrationId(this).equals("")){
        	GCMRegistrar.register(this, GCM_ID);
        }
    	// Send device registration key (if necessary).
        if (!GCMRegistrar.isRegisteredOnServer(this)){
        	String gcm_id = GCMRegistrar.getRegistrationId(this);
        	if (!gcm_id.equals("")){
            	HttpResponse response = myapi.postGcmId(gcm_id);
                // Error handling to be implemented here - posting to the API 
                // may have failed so on next launch status should be checked
                // and posting tried again.
                if (response.getStatusLine().getStatusCode() ==  200){
                    GCMRegistrar.setRegisteredOnServer(this, true);
                }
                // Releases the connection for the uploads that follow
                EntityUtils.consume(response.getEntity());
        	}
        }
    }
    
    /**
     * Returns true only when every log file and the session data were stored remotely. Logs go
     * first because the keys they return are set on the session before it is posted.
     */
    private boolean uploadSession(Long id, LocalStorage mystorage, Api myapi) throws ClientProtocolException, IOException{
    	// Get current finished session details
        mystorage.open();
        ParkingSession s = mystorage.getSession(id);
        ParkingLocation l = mystorage.getLocation(id);
        ArrayList<ParkingSignature> sig = mystorage.getSignature(id);
        mystorage.close();
        
        
        // Upload local log files corresponding to the session and store the keys 
        // for these locally.
        ArrayList<File> logfiles = logmanager.getLogFiles(s.getSuffix());
        for(File f : logfiles){
        	HttpResponse fileResponse = myapi.postLog(f);
            if (fileResponse.getStatusLine().getStatusCode() == 200){
            	// log stored remotely - store the appropriate key locally
            	String key = EntityUtils.toString(fileResponse.getEntity());
            	String filename = f.getName();
            	// The key goes to a field chosen by filename prefix. A file matching none of these
            	// prefixes is uploaded but its key is kept nowhere.
            	if(filename.startsWith("wireless")){
            		s.setWirelesskey(key);
            	}
            	if(filename.startsWith("gps")){
            		s.setGpskey(key);
            	}
            	if(filename.startsWith("accel")){
            		s.setAccelkey(key);
            	}
            	if(filename.startsWith("magn")){
            		s.setMagnkey(key);
            	}
            	if(filename.startsWith("gyro")){
            		s.setGyrokey(key);
            	}
                if(filename.startsWith("sigdetail")){
                	s.setSigkey(key);
            	}
            }
            else{
            	// Error occurred - stop the process for now and retry later
            	return false;
            }
        }
        
    	// Send session information and update the status of the session on the local storage     
    	HttpResponse sessionResponse = myapi.postSessionData(s, l, sig);
        EntityUtils.consume(sessionResponse.getEntity());
        // Log files are deleted only after the server accepted the session data, so a failed post
        // leaves them for the retry.
        if (sessionResponse.getStatusLine().getStatusCode() == 200){
        	// Remote storing successful - free local storage
            logmanager.deleteLogFiles(s.getSuffix());
        }
        return sessionResponse.getStatusLine().getStatusCode() == 200;
    }
    
}
