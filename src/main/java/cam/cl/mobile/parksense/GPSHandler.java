/*
 * Records location and motion sensor streams on the looper passed to the constructor. A GPS_START
 * message opens or reopens LogManager log files for one activity suffix. It then registers
 * listeners for GPS fixes and the accelerometer, plus the magnetometer and gyroscope when the
 * device has them. GPS_STOP unregisters them and closes their logs. A non-null listener field is
 * what stop checks before unregistering and closing the matching log. All callbacks arrive on this
 * handler's looper and write each reading straight to the logger.
 */
package cam.cl.mobile.parksense;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;

public class GPSHandler extends Handler {
	private GPSListener gpslistener;
	private SensorEventListener accellistener;
	private SensorEventListener magnlistener;
	private SensorEventListener gyrolistener;
	private LogManager logger;
	private Context context;
	
	/**
	 * Message codes read by handleMessage; any other value of what is ignored.
	 */
	protected static final int GPS_START = 10;
	protected static final int GPS_STOP = 11;
	
	
	public GPSHandler(Looper looper, Context mycontext) {
		super(looper);
		this.context = mycontext;
	}

	
	/**
	 * Process messages sent for GPS actions
	 */
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
			case GPS_START:
				start(msg);
				break;
			case GPS_STOP:
				stop();
				break;
		}
	}
	
	
	/**
	 * Start listening GPS updates
	 */
	public void start(Message msg){
		// Instantiate the logger, required to access the internal storage
		String appname = this.context.getString(R.string.app_name);
		// The logger is fetched only here, so stop depends on a prior start; when every listener
		// field is null, stop never touches it.
		this.logger = LogManager.getInstance(appname);
		// Get the time of the activity
		// The suffix names this activity's log files. When it is missing the default -1 applies,
		// and because only a positive suffix passes the check, nothing is registered.
		Long suffix = msg.getData().getLong("suffix", -1);
		try {
			if(suffix > 0){
				// Only the presence of the resume key matters, not its value: with it the resume
				// calls reopen this suffix's logs, without it the create calls make new ones.
				boolean resume = msg.getData().containsKey("resume");
				if (resume) {
					logger.resumeGPSLog(suffix);
					logger.resumeAccelLog(suffix);
				}else {
					logger.createGPSLog(suffix);
					logger.createAccelLog(suffix);
				}
				
				// Start listening to GPS updates
				this.gpslistener = new GPSListener();
				LocationManager locationmanager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
				// A minimum time of 0 and distance of 0 request every fix, and passing this
				// handler's looper delivers them on the thread that handles the messages.
				locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this.gpslistener, this.getLooper());
				
				SensorManager sensormanager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
				Sensor accelerometer = sensormanager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				Sensor magnetometer = sensormanager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				Sensor gyroscope = sensormanager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
				
				// Start listening to ACCEL updates
				this.accellistener = new AccelerationListener();
				// Passing this handler as the last argument delivers sensor events on its looper,
				// the same thread that runs start and stop.
				sensormanager.registerListener(this.accellistener, accelerometer, SensorManager.SENSOR_DELAY_GAME, this);

				// The magnetometer and gyroscope are optional: their logs are created only when
				// the device has the sensor, and otherwise their listener fields stay null and
				// stop skips them.
				if (magnetometer != null){
					// Start listening to MAGNETIC updates
					if (resume) {
						logger.resumeMagLog(suffix);
					}else {
						logger.createMagLog(suffix);
					}					
					this.magnlistener = new MagneticListener();
					sensormanager.registerListener(this.magnlistener, magnetometer, SensorManager.SENSOR_DELAY_GAME, this);
					}
				
				if (gyroscope != null){
					// Start listening to GYRO updates
					if (resume) {
						logger.resumeGyroLog(suffix);
					}else {
						logger.createGyroLog(suffix);
					}					
					this.gyrolistener = new GyroscopeListener();
					sensormanager.registerListener(this.gyrolistener, gyroscope, SensorManager.SENSOR_DELAY_GAME, this);
					}
				}
		} catch (IOException e) {
			// An IOException from any log call ends start at that point. For example, if
			// createMagLog fails, GPS and the accelerometer stay registered but the gyroscope is
			// never set up.
			e.printStackTrace();
		}
	}
	
	/**
	 * Stop listening GPS updates
	 */
	public void stop(){
		if(this.gpslistener != null){
			LocationManager locationmanager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
			locationmanager.removeUpdates(this.gpslistener);
			// Each block clears its field after unregistering, so a second GPS_STOP does nothing.
			this.gpslistener = null;
			try {
				logger.closeGPSLog();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(this.accellistener != null){
			SensorManager sensormanager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
			sensormanager.unregisterListener(this.accellistener);
			this.accellistener = null;
			try {
				logger.closeAccelLog();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(this.magnlistener != null){
			SensorManager sensormanager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
			sensormanager.unregisterListener(this.magnlistener);
			this.magnlistener = null;
			try {
				logger.closeMagLog();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(this.gyrolistener != null){
			SensorManager sensormanager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
			sensormanager.unregisterListener(this.gyrolistener);
			this.gyrolistener = null;
			try {
				logger.closeGyroLog();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	class GPSListener implements LocationListener {
		@Override
	    public void onLocationChanged(Location location) {
			// Log the location when we receive an update
	    	try {
				// Each fix is written as it arrives; a failed write is printed and the next fix is
				// still logged.
				logger.logGPSLocation(location);
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
		
		@Override
	    public void onProviderDisabled(String provider) {}
		
		@Override
	    public void onProviderEnabled(String provider) {}
		
		@Override
	    public void onStatusChanged(String provider, int status, 
	    		Bundle extras) {}
	}
	
	
	class MagneticListener implements SensorEventListener {
		@Override
		   public void onSensorChanged(SensorEvent event) {
			 // Create a timestamp
	    	 Long timestamp = event.timestamp;
	    	 
	    	 // Get spatial information
			 float[] values = event.values.clone();
			 
			 // Log these values
			 try {
				// The values are cloned first so the logger gets its own array; the timestamp is
				// the event time in nanoseconds as the sensor framework reports it.
				logger.logMagnetic(timestamp, values);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		@Override
	    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	}
	
	
	class GyroscopeListener implements SensorEventListener {
		@Override
		   public void onSensorChanged(SensorEvent event) {
			 // Create a timestamp
	    	 Long timestamp = event.timestamp;
	    	 
	    	 // Get spatial information
			 float[] values = event.values.clone();
			 
			 // Log these values
			 try {
				logger.logGyroscope(timestamp, values);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		@Override
	    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	}
	
	
	class AccelerationListener implements SensorEventListener {
		@Override
		   public void onSensorChanged(SensorEvent event) {
			 
			// Create a timestamp
	    	 Long timestamp = event.timestamp;
	    	 
	    	 // Get spatial information
			 float[] values = event.values.clone();
			 
			 // Log these values
			 try {
				// One log write per event, at the SENSOR_DELAY_GAME rate chosen at registration.
				logger.logAcceleration(timestamp, values);
			} catch (IOException e) {
				e.printStackTrace();
			}
		   }
		
		@Override
		   public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	}
}
