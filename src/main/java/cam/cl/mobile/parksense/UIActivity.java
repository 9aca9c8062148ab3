package cam.cl.mobile.parksense;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.WazaBe.HoloEverywhere.app.ProgressDialog;
import com.WazaBe.HoloEverywhere.sherlock.SActivity;
import com.WazaBe.HoloEverywhere.sherlock.SFragment;
import com.actionbarsherlock.view.Menu;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

/**
 * Main tabbed activity: park / current session, statistics and parking history.
 */
public class UIActivity extends SActivity{
    private ArrayList<ParkingSession> sessions;
    private ArrayList<ParkingLocation> locations;
    FragmentManager mFragmentManager;
	SectionsPagerAdapter mSectionsPagerAdapter;
	SFragment fragment;
	ViewPager mViewPager;
	Boolean session_running = false;
	Bundle sessiondataBundle;
    private Bundle args;
	SessionReceiver session_receiver;
    private AsyncTask fingerprint_task;
    SavedPreferences prefs;
    Boolean logger_connected;
    ServiceConnection loggerservice_connection;
    Messenger loggerservice_messenger;
    Boolean prompting_user = false;
    
    public static final int GET_AUTHTOKEN_ACTION = 1;
    private static final String GCM_ID = "YOUR_GCM_SENDER_ID";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ui);
		
		locations = new ArrayList<ParkingLocation>();
		
		// Create and register the session_receiver
    	// Set the filter
    	IntentFilter intentfilter = new IntentFilter();
    	intentfilter.addAction("SESSION_START_ACTION");
    	intentfilter.addAction("SESSION_STOP_ACTION");
    	intentfilter.addAction("SESSION_FINISH_ACTION");
    	session_receiver = new SessionReceiver();
    	registerReceiver(session_receiver, intentfilter);
    	
    	prefs = new SavedPreferences(this);
    	
    	args = new Bundle();
    
        loggerservice_connection = new LoggerServiceConnection();
	}

	@Override
	protected void onUserLeaveHint(){
		super.onUserLeaveHint();
		if (!prompting_user){
			// We've been moved into the background by the user
	    	if (fingerprint_task != null)
	    		// Kill the task that is waiting for the fingerprint dialog
	    		fingerprint_task.cancel(true);
	    	
	    	if (logger_connected){
	    		unbindService(loggerservice_connection);
	    		logger_connected = false;
	    	}
	    	finish();
		}
	}	
	@Override
	public void onResume(){
		super.onResume();
        prompting_user = false;

        // See whether a session is running
        session_running = prefs.getSessionRunning();
        if (session_running){
        	// We're already running. Retrieve the session data from the preferences and bind to the LoggerService
        	sessiondataBundle = prefs.getSessionData();

        	Intent intent = new Intent(this, LoggerService.class);
            bindService(intent, loggerservice_connection, Context.BIND_AUTO_CREATE);
        }
		
        // Attempt to register with GCM
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        if (GCMRegistrar.getRegistrationId(this).equals("")){
        	// Not registered, do so
        	GCMRegistrar.register(this, GCM_ID);
        }
       
        if (prefs.getIsfirstrun()){
        	// First run: ask for the user's account
        	prefs.setFirstrun(false);
        	prompting_user = true;
        	// Get the Google App Engine authentication token for this user

        	Intent myintent = new Intent(this, UserAccountActivity.class);
        	startActivityForResult(myintent, GET_AUTHTOKEN_ACTION);
        }
        else{
        	// Spin off a thread to replenish the fragment - might take a while
        	new PopulateUITask(this).execute();
        }
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver(session_receiver);
		if (logger_connected){
			unbindService(loggerservice_connection);
			logger_connected = false;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		prompting_user = false;
		// Return from the activity that retrieved the Google Account name and authentication token
		if (resultCode == RESULT_OK){
			if (requestCode == GET_AUTHTOKEN_ACTION){
				if (data.hasExtra("auth_token")){
					// Fetch the cookie for the server
					Intent cookieservice = new Intent(this, GetCookieIntentService.class);
					this.startService(cookieservice);
				}
				// Otherwise it's an error
			}
		}
	}
	/**
	 * Marks that a user prompt is showing, so leaving the activity does not finish it.
	 */
	protected void setUserPrompt(){
		prompting_user = true;
	}

	protected void setFingerprintTask(AsyncTask task) {
		fingerprint_task = task;
	}
	
	protected void doUnpark(){
		if (logger_connected){
			// Ask the LoggerService to stop
			Message message = Message.obtain(null, LoggerService.USER_UNPARK_MESSAGE);
			try {
				loggerservice_messenger.send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}			
		}
	}

	private boolean isLoggerServiceRunning(){
		ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
        	if (DefaultValues.LoggerServiceName.equals(service.service.getClassName())){
                return true;
            }
        }
        return false;	
	}
	
	/**
	 * This class is used to communicate with the LoggerService - to fetch its Messenger
	 */
	class LoggerServiceConnection implements ServiceConnection{
		public LoggerServiceConnection(){
			logger_connected = false;
		}

		@Override
		public void onServiceConnected(ComponentName classname, IBinder binder) {
			// Get the LoggerService's initialized Messenger
			loggerservice_messenger = new Messenger(binder);
			logger_connected = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			logger_connected = false;
		}
	}
	
	/**
	 * This class is used to populate the tabbed fragment from SQLite data
	 */
	class PopulateUITask extends AsyncTask<Void,Void,Boolean > {
		private ProgressDialog progressBar;
		private Context mycontext;

		public PopulateUITask(Context context){
			mycontext = context;		
		}
		
		@Override
		protected void onPreExecute(){
			// Create the progress dialog
            super.onPreExecute();
            progressBar = new ProgressDialog(mycontext);
            progressBar.setCancelable(false);
            progressBar.setMessage("Reading stored data...");
            progressBar.show();
		}
		
		@Override
		protected void onPostExecute(Boolean done){
     	   // Create the adapter that will return a fragment for each of the three primary sections
	        // of the app.
	        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
	        
	    	mFragmentManager = getSupportFragmentManager();
	    	
	        // Set up the ViewPager with the sections adapter.
	        mViewPager = (ViewPager) findViewById(R.id.pager);
	        mViewPager.setAdapter(mSectionsPagerAdapter);
            mSectionsPagerAdapter.notifyDataSetChanged();
            mFragmentManager.beginTransaction().commit();
            progressBar.dismiss();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
            // Get the parking history from SQLite
            LocalStorage storage = LocalStorage.getInstance(getApplicationContext());
            
            storage.open();
            sessions = storage.getNonRunningSessions();
            
    	    // Progress bar
            publishProgress();
            
            // For drawing the parking history map
            double[] latitudes = new double[sessions.size()];
            double[] longitudes = new double[sessions.size()];
            float[] charges = new float[sessions.size()];
            long[] dates = new long[sessions.size()];
            int i = 0;
            
            // For computing parking history statistics
            int total_hours = 0;
            int total_minutes = 0;
            long actual_time = 0;
            float total_cost = 0;
            long earliest = Long.MAX_VALUE;
            for (ParkingSession s : sessions){
            	ParkingLocation l = storage.getLocation(s.getRowid());
            	locations.add(l);
            	latitudes[i] = l.getLatitude();
            	longitudes[i] = l.getLongitude();
            	dates[i] = s.getStarttime();
            	charges[i] = s.getCost();
            	total_hours += s.getHours();
            	total_minutes += s.getMinutes();
            	total_cost += s.getCost();
            	// If a return time was recorded, take the difference between getReturntime and getStarttime
            	if (s.getReturntime() != 0)
            		actual_time += s.getReturntime() - s.getStarttime();
            	else
            		// No return time - assume the user parked for the whole booked time
            		actual_time += (long) (3600000 * s.getHours()) + 60000 * s.getMinutes();
            	if (s.getStarttime() < earliest)
            		earliest = s.getStarttime();
            	// Progress bar
            	i++;
                publishProgress();
            }
            storage.close();
            
            args.putDoubleArray("latitudes", latitudes);
            args.putDoubleArray("longitudes", longitudes);
            args.putLongArray("dates", dates);
            args.putFloatArray("charges", charges);
            args.putInt("total_hours", total_hours);
            args.putInt("total_minutes", total_minutes);
            args.putLong("actual_time", actual_time);
            args.putFloat("total_cost", total_cost);
            args.putLong("start_date", earliest);
            

			return true;
		}
		
	}

	/**
	 * This class creates and returns the fragments for the tabbed UI
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public SFragment getItem(int position) {
			SFragment f;
			switch (position) {
			case 0:
				if (session_running){
						fragment = new CurrentSessionFragment();
						fragment.setArguments(sessiondataBundle);				
				}
				else
					fragment = new ParkSectionFragment();
				
				f = fragment;
				break;
			case 1:
				f = new StatsSectionFragment();
				f.setArguments(args);
				break;
				
			case 2:
				f = new HistorySectionFragment();
				f.setArguments(args);
				break;
				
			default:
				f = null;
				break;
			}
			return f;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public int getItemPosition(Object object){
			// Makes the ViewPager aware of the fragment swapping out behind its back
			if (object instanceof ParkSectionFragment && session_running)
				return POSITION_NONE;

			if (object instanceof CurrentSessionFragment && !session_running)
				return POSITION_NONE;
			
			return POSITION_UNCHANGED;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			String page_title = null;
			switch (position) {
			case 0:
				page_title = getString(R.string.title_section1).toUpperCase();
				break;
			case 1:
				page_title = getString(R.string.title_section2).toUpperCase();
				break;
			case 2:
				page_title = getString(R.string.title_section3).toUpperCase();
				break;
			}
			return page_title;
		}
	}
	
	/**
	 * This inner class listens for the session start and stop broadcasts.
	 *
	 */
	class SessionReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();

			String action = intent.getAction();
			// Delete the non-Current Session Fragment, replace with a Current Session and vice-versa
			if (action.equals("SESSION_START_ACTION")){
				sessiondataBundle= (Bundle)data.clone();
				session_running = true;
				// Save the session start data in preferences as well - in case this activity is terminated
				prefs.saveSessionRunning(session_running);
				prefs.saveSessionData(sessiondataBundle);
		        try{
		        	mFragmentManager.beginTransaction()
		        		.remove(fragment)
		        		.commit();
		            mSectionsPagerAdapter.notifyDataSetChanged();
		            
		            // Set up the ServiceConnection to LoggerService
		            Intent connectintent = new Intent(getApplicationContext(), LoggerService.class);
                    bindService(connectintent, loggerservice_connection, Context.BIND_AUTO_CREATE);
		        }
		        catch(IllegalStateException e){}
			}
			// A finished session returns to the Park tab as a stopped one does, but keeps its data
			if (action.equals("SESSION_STOP_ACTION") || action.equals("SESSION_FINISH_ACTION")){
				if (session_running){
					session_running = false;
					// Save the session state in preferences as well - in case this activity is terminated
					prefs.saveSessionRunning(session_running);
			        try{
			        	mFragmentManager.beginTransaction()
			        		.remove(fragment)
			        		.commit();
			            mSectionsPagerAdapter.notifyDataSetChanged();
			        }
			        catch(IllegalStateException e){}
			        
			        if (logger_connected){
			        	unbindService(loggerservice_connection);
			        	logger_connected = false;
			        }
			        
			        if (isLoggerServiceRunning()){
			        	// Kill the LoggerService
			        	Intent service = new Intent(getApplicationContext(), LoggerService.class);
						stopService(service);
			        }
			        
        	        // Fetch the session and suffix ids for the discard handling task
	                long session_id = sessiondataBundle.getLong("session_row");
	                long session_suffix = sessiondataBundle.getLong("session_suffix");
	                // Spawn off a task to handle the possibility that the user doesn't want to save the data
	                if (action.equals("SESSION_STOP_ACTION"))
	                	new DiscardSessionTask(getApplicationContext()).execute(session_id, session_suffix);

		        
				}
			}
		}
		
	}
}
