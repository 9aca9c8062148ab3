package cam.cl.mobile.parksense;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Vibrator;

/**
 * Foreground service for one parking session. Wi-Fi scans and GPS run on their own HandlerThreads,
 * and the session is finished after the paid time plus extra minutes.
 */
public class LoggerService extends Service {

	private Messenger messenger;// to interact with clients
	private ScanHandler wifiHandler; // this object will handle all the wifi
											// functionalities
	private IncomingHandler myhandler;// receives messages with console and
										// wifihandler
	private GPSHandler gpsHandler;
	/**
	 * Inner receiver of wifiHandler; it is registered only while scans run (see stopWifiScans).
	 */
	private ScanHandler.ScanReceiver scanReceiver;

	private HandlerThread wifiThread, gpsThread;

	private SavedPreferences prefs;
	private boolean waiting_return;
	private long[] vibrator_pattern = { 200, 2000, 1000, 2000, 1000 };
	private Vibrator vibrator;
	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock wakeLock;
	private int service_startId;
	private Long stopDelay;
	private long session_row, session_suffix;
	private DelayedFinish delayedfinish;
	
	protected static final int RETURN_TO_CAR_MESSAGE = 15;
	protected static final int USER_UNPARK_MESSAGE = 16;

	@Override
	public void onCreate() {
		// Created on the main thread in onCreate, so this handler and the finish timer posted to
		// it run on the main looper.
		myhandler = new IncomingHandler();
		messenger = new Messenger(myhandler);

		gpsThread = new HandlerThread("GPS_Thread");
		gpsThread.start();
		gpsHandler = new GPSHandler(gpsThread.getLooper(), this);

		wifiThread = new HandlerThread("WiFi_Thread");
		wifiThread.start();
		wifiHandler = new ScanHandler(wifiThread.getLooper(), this, gpsHandler, myhandler);
		scanReceiver = wifiHandler.new ScanReceiver();

		wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "WifiLogger");

		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wakelock");

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		prefs = new SavedPreferences(this);

		setNotification();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.service_startId = startId;
		Long row = intent.getLongExtra("session_row", -1);
		Long suffix = intent.getLongExtra("session_suffix", -1);
		Long scantime = intent.getLongExtra("session_scantime", -1);
		Integer hours = intent.getIntExtra("session_hours", -1);
		Integer minutes = intent.getIntExtra("session_minutes", -1);
		Long starttime = intent.getLongExtra("session_starttime", -1);
		Integer beyond_minutes = prefs.getMinutesBeyondUsertime();

		// Example: hours 1, minutes 30, beyond_minutes 10 gives 3600000 + 40 * 60000 = 6000000 ms
		// (100 minutes).
		stopDelay = (long) (hours * 3600000) + ((minutes + beyond_minutes) * 60000);

		// Only a session with positive row, suffix and scantime is run; any other intent stops the
		// service at once.
		if (row > 0 && suffix > 0 && scantime > 0) {
			// Kept for DelayedFinish, startGPSUpdates and SaveReturnTask, so set before either of them
			// can run.
			session_row = row;
			session_suffix = suffix;
			// A redelivered intent means the process was killed, so timing is measured from the
			// original starttime.
			if (flags == START_FLAG_REDELIVERY) {// user app got killed
				long currentTime = System.currentTimeMillis();
				// If the session end passed while the process was dead, nothing is resumed and the
				// session is finished now.
				if (currentTime < starttime + stopDelay) {
					startWifiScans(row, suffix, scantime, true);
					delayedfinish = new DelayedFinish();
					// Only the remaining time is waited. Example: end at starttime + 6000000 with
					// 1000000 ms already gone waits 5000000 ms.
					myhandler.postDelayed(delayedfinish, starttime + stopDelay - currentTime);

					// allSensors is set once the user has returned, so GPS is resumed; otherwise
					// the session is still waiting for the return.
					if (prefs.getAllSensors()) {
						startGPSUpdates(true);
					} else {
						waiting_return = true;
					}
				} else {
					new DelayedFinish().run();
					stopSelf(service_startId);
				}
			} else {
				startWifiScans(row, suffix, scantime, false);
				delayedfinish = new DelayedFinish();
				myhandler.postDelayed(delayedfinish, stopDelay);
				waiting_return = true;
			}
		} else {
			stopSelf(service_startId);
		}

		// Makes the system restart the service with the same intent after a kill, which the
		// START_FLAG_REDELIVERY branch handles.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopWifiScans();
		stopGPSUpdates();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(DefaultValues.LOGGER_SERVICE_NOTIFICATION);
		// Scans and GPS are told to stop before their threads quit. quitSafely lets those stop
		// messages run first, so the logs are closed and flushed.
		wifiThread.quitSafely();
		gpsThread.quitSafely();
		prefs.saveSessionRunning(false);
		// Cleared so a later session does not start by resuming GPS.
		prefs.setAllSensors(false);
		// Stops a pending finish from running after the service is gone.
		myhandler.removeCallbacks(delayedfinish);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	public void stopWifiScans() {
		// A held wifiLock marks that scans were started. Unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		if (!wifiLock.isHeld())
			return; // scans were never started
		Message msg = Message.obtain();
		msg.what = ScanHandler.SCAN_STOP;
		unregisterReceiver(scanReceiver);
		wifiHandler.sendMessage(msg);
		wifiLock.release();
		wakeLock.release();
	}

	/**
	 * Locks are acquired and the receiver registered before SCAN_START is sent. The receiver runs
	 * on the wifiHandler thread. Each call must be matched by stopWifiScans to release both locks.
	 */
	public void startWifiScans(Long sessionrow, Long suffix, Long scantime, boolean resume) {
		wifiLock.acquire();
		wakeLock.acquire();
		Message msg = Message.obtain();
		Bundle data = new Bundle();
		data.putLong("sessionrow", sessionrow);
		data.putLong("suffix", suffix);
		data.putLong("scantime", scantime);
		if (resume)
			data.putBoolean("resume", true);
		msg.what = ScanHandler.SCAN_START;
		msg.setData(data);
		registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null, wifiHandler);
		wifiHandler.sendMessage(msg);
	}

	/**
	 * GPS_START starts GPS updates and GPS_STOP stops them. The suffix is read from
	 * session_suffix.
	 */
	public void startGPSUpdates(boolean resume) {
		Message gpsmsg = Message.obtain();
		gpsmsg.what = GPSHandler.GPS_START;
		Bundle data = new Bundle();
		data.putLong("suffix", session_suffix);
		if (resume)
			data.putBoolean("resume", true);
		gpsmsg.setData(data);
		gpsHandler.sendMessage(gpsmsg);

	}

	public void stopGPSUpdates() {
		gpsHandler.sendEmptyMessage(GPSHandler.GPS_STOP);
	}

	public void enableConnectionWatcher() {
		ComponentName receiver = new ComponentName(this, ConnectionWatcher.class);
		PackageManager pm = getPackageManager();
		// DONT_KILL_APP keeps the running process alive while the component state changes.
		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * LOGGER_SERVICE_NOTIFICATION puts the service in the foreground; onDestroy cancels the same id. It is
	 * ongoing and cannot be cleared by the user.
	 */
	@SuppressWarnings("deprecation")
	public void setNotification() {
		// Get a reference to the NotificationManager:
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		int icon = R.drawable.ic_parkingmeter;
		String appname = getString(R.string.app_name);
		CharSequence tickerText = appname + " started"; // ticker-text
		long when = System.currentTimeMillis(); // notification time

		// Set up the notification to display to the user
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		CharSequence contentTitle = "ParkSense"; // expanded message title
		CharSequence contentText = "Capturing context data ..."; // expanded message text

		Intent notificationIntent = new Intent(this, UIActivity.class);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// Pass the Notification to the NotificationManager:
		notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();

		startForeground(DefaultValues.LOGGER_SERVICE_NOTIFICATION, notification);
	}

	/**
	 * The id lets a repeated alert replace the earlier one.
	 */
	@SuppressWarnings("deprecation")
	public void setAlertNotification(String title, String msg, int id) {
		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.ic_question;

		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		CharSequence tickerText = title; // ticker-text
		long when = System.currentTimeMillis(); // notification time

		// Set up the notification to display to the user
		Notification notification = new Notification(icon, tickerText, when);

		// Plain assignment: auto-cancel is the only flag on this notification.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.sound = sound;
		notification.vibrate = vibrator_pattern;

		Context context = this; // application Context
		CharSequence contentTitle = "ParkSense"; // expanded message title
		CharSequence contentText = msg; // expanded message text

		Intent notificationIntent = new Intent(this, UIActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// Pass the Notification to the NotificationManager:
		notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
		mNotificationManager.notify(id, notification);
	}

	/**
	 * Marks the session finished with its end time, stops the service and broadcasts
	 * SESSION_FINISH_ACTION.
	 */
	class DelayedFinish implements Runnable {

		@Override
		public void run() {
			LocalStorage storage = LocalStorage.getInstance(getApplicationContext());
			storage.open();
			storage.putSessionStatus(session_row, ParkingSession.STATUS_FINISHED);
			storage.putSessionFinishTime(session_row, System.currentTimeMillis());// endtime
			storage.close();

			Intent service = new Intent(getApplicationContext(), LoggerService.class);
			getApplicationContext().stopService(service);

			Intent sessionIntent = new Intent();
			sessionIntent.setAction("SESSION_FINISH_ACTION");
			getApplicationContext().sendBroadcast(sessionIntent);

		}

	}

	class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RETURN_TO_CAR_MESSAGE:
				setAlertNotification("About to unpark?", "Please click UnPark button if you are unparking.", DefaultValues.ASK_LEAVING_NOTIFICATION);
				break;
			case USER_UNPARK_MESSAGE:
				// waiting_return lets only the first unpark act. It replaces the paid-time timer
				// with one counted from the return.
				if (waiting_return) {
					waiting_return = false;
					if (delayedfinish != null) {
						removeCallbacks(delayedfinish);
					}
					delayedfinish = new DelayedFinish();

					// user is in his car, start collecting gps
					// data and then stop when allowed
					// max_minutes
					// after return
					stopDelay = (long) (prefs.getMinutesBeyondReturn() * 60000);
					postDelayed(delayedfinish, stopDelay);
					startGPSUpdates(false);
					// Recorded so a redelivered start resumes GPS.
					prefs.setAllSensors(true);
					SaveReturnTask mytask = new SaveReturnTask(getApplicationContext());
					mytask.execute(session_row);
				}
				break;
			default:
				break;
			}
		}

	}

}
