/*
 * Writes per-session sensor and scan logs as plain text files in a directory named after the app
 * under external storage. Each stream has one file named prefix-suffix, for example gps-42 for
 * suffix 42. Each stream keeps its own File and BufferedWriter fields: a create method opens the
 * file fresh, a resume method reopens it for appending, a log method writes lines, and a close
 * method flushes and closes it. A log method must follow a create or resume for its stream,
 * because its writer field is null until then. getLogFiles and deleteLogFiles rebuild the same
 * names from the suffix alone.
 */
package cam.cl.mobile.parksense;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogManager {
	
	protected static final String WIFI_LOG_PREFIX = "wireless";
	protected static final String GPS_LOG_PREFIX = "gps";
	protected static final String ACCEL_LOG_PREFIX = "accel";
	protected static final String MAGN_LOG_PREFIX = "magn";
	protected static final String GYRO_LOG_PREFIX = "gyro";
	/**
	 * Each prefix is joined to a session suffix with a hyphen to form a file name.
	 */
	protected static final String SIG_LOG_PREFIX = "sigdetail";
	
	File appdir;
	File siglog;
	/**
	 * Writers hold text in a buffer; lines reach the file only when the buffer fills or the
	 * matching close method runs.
	 */
	BufferedWriter sigwriter;
	File wifilog;
	BufferedWriter wifiwriter;
	File gpslog;
	BufferedWriter gpswriter;
	File accellog;
	BufferedWriter accelwriter;
	File magnlog;
	BufferedWriter magnwriter;
	File gyrolog;
	BufferedWriter gyrowriter;
	
	/**
	 * Cached instance; the app name passed on later getInstance calls is ignored.
	 */
	static LogManager logmanager;
	
	public static LogManager getInstance(String appname) {
		if(logmanager==null) {
			logmanager = new LogManager(appname);
		}
		return logmanager;
	}
    
    public LogManager(String app_name) {
    	// The directory path is fixed when the instance is built.
    	File root = Environment.getExternalStorageDirectory().getAbsoluteFile();
        appdir = new File(root, app_name);
    }
    
    /**
     * Returns the files for this suffix that exist and hold at least one byte, in the order
     * signature, wifi, gps, accel, magn, gyro. Empty and absent files are left out.
     */
    public ArrayList<File> getLogFiles(long suffix) {
    	ArrayList<File> logs = new ArrayList<File>();
    	File sig = new File(appdir, SIG_LOG_PREFIX+"-"+suffix);
    	File wireless = new File(appdir, WIFI_LOG_PREFIX+"-"+suffix);
    	File gps = new File(appdir, GPS_LOG_PREFIX+"-"+suffix);
    	File accel = new File(appdir, ACCEL_LOG_PREFIX+"-"+suffix);
    	File magn = new File(appdir, MAGN_LOG_PREFIX+"-"+suffix);
    	File gyro = new File(appdir, GYRO_LOG_PREFIX+"-"+suffix);
    	if(sig.exists()&&sig.length()>0) {
    		logs.add(sig);
    	}
    	if(wireless.exists()&&wireless.length()>0) {
    		logs.add(wireless);
    	}
    	if(gps.exists()&&gps.length()>0) {
    		logs.add(gps);
    	}
    	if(accel.exists()&&accel.length()>0) {
    		logs.add(accel);
    	}
    	if(magn.exists()&&magn.length()>0) {
    		logs.add(magn);
    	}
    	if(gyro.exists()&&gyro.length()>0) {
    		logs.add(gyro);
    	}
    	return logs;
    }
    
    /**
     * Deletes whichever of the six files exist; the result of each delete is not checked.
     */
    public void deleteLogFiles(long suffix) {
    	File wireless = new File(appdir, WIFI_LOG_PREFIX+"-"+suffix);
    	File gps = new File(appdir, GPS_LOG_PREFIX+"-"+suffix);
    	File accel = new File(appdir, ACCEL_LOG_PREFIX+"-"+suffix);
    	File magn = new File(appdir, MAGN_LOG_PREFIX+"-"+suffix);
    	File gyro = new File(appdir, GYRO_LOG_PREFIX+"-"+suffix);
    	File sig = new File(appdir, SIG_LOG_PREFIX+"-"+suffix);
    	if(wireless.exists()) {
    		wireless.delete();
    	}
    	if(gps.exists()) {
    		gps.delete();
    	}
    	if(accel.exists()) {
    		accel.delete();
    	}
    	if(magn.exists()) {
    		magn.delete();
    	}
    	if(gyro.exists()) {
    		gyro.delete();
    	}
    	if(sig.exists()) {
    		sig.delete();
    	}
    }
    
    public void createSignatureLog(long suffix) throws IOException {
    	String filename = SIG_LOG_PREFIX+"-"+suffix;
    	siglog = new File(appdir, filename);
    	// FileWriter without the append flag truncates an existing file of the same name.
    	sigwriter = new BufferedWriter( new FileWriter(siglog) );
    }
    
    public void logSignatureScan(List<MyScanResult> scans) throws IOException {
    	for(MyScanResult scan : scans) {
    		int scannumber = scan.getScannumber();
    		List<ScanResult> aplist = scan.getResultlist();
    		for(ScanResult ap : aplist) {
    			// One line per access point per scan: scan number, BSSID, level, frequency and
    			// SSID, separated by spaces. An SSID that contains spaces spreads over several
    			// tokens at the end of the line.
    			sigwriter.write( scannumber + " " + ap.BSSID + " " + ap.level + " " + ap.frequency + " " + ap.SSID );
    			sigwriter.newLine();
    		}
    	}    	
    }
    
    public void closeSignatureLog() throws IOException {
    	// Closing flushes the buffered lines; writing again needs createSignatureLog first.
    	sigwriter.close();
    }
    
    public void createWifiLog(long suffix) throws IOException {
    	String filename =  WIFI_LOG_PREFIX + "-" + suffix;
    	wifilog = new File(appdir, filename);
    	wifiwriter = new BufferedWriter( new FileWriter(wifilog) );
    }
    
    /**
     * Opens in append mode so earlier data is kept. It writes a line break and then a "<millis>
     * Resuming log" marker on a line of its own, so the gap in recording can be seen in the file.
     */
    public void resumeWifiLog(long suffix) throws IOException {
    	String filename =  WIFI_LOG_PREFIX + "-" + suffix;
    	wifilog = new File(appdir, filename);
    	wifiwriter = new BufferedWriter( new FileWriter(wifilog, true) );
    	wifiwriter.newLine();
    	wifiwriter.write(System.currentTimeMillis()+" Resuming log");
    	wifiwriter.newLine();
    }
    
    public void logwifiScan(List<ScanResult> scans) throws IOException {
    	// Each scan starts with a header line holding the current time in milliseconds, followed
    	// by one line per access point.
    	wifiwriter.write("Scan at " + System.currentTimeMillis() );
    	wifiwriter.newLine();
    	for(ScanResult ap : scans)
		{
			// The field order differs from the signature log: BSSID, SSID, frequency, level, then
			// the capabilities string.
			wifiwriter.write(ap.BSSID + " " + ap.SSID + " " + ap.frequency + " " + ap.level + " " + ap.capabilities);
			wifiwriter.newLine();
		}
    	
    }
    
    public void closewifiLog() throws IOException {
    	wifiwriter.close();
    }
    
    public void createGPSLog(long suffix) throws IOException {
    	String filename = GPS_LOG_PREFIX + "-" + suffix;
    	gpslog = new File( appdir, filename );
    	gpswriter = new BufferedWriter(new FileWriter(gpslog));
    }
    
    /**
     * Works like resumeWifiLog for the GPS file: it appends, then writes a timestamped resume
     * marker on its own line.
     */
    public void resumeGPSLog(long suffix) throws IOException {
    	String filename = GPS_LOG_PREFIX + "-" + suffix;
    	gpslog = new File( appdir, filename );
    	gpswriter = new BufferedWriter(new FileWriter(gpslog, true));
    	gpswriter.newLine();
    	gpswriter.write(System.currentTimeMillis() + " Resuming log");
    	gpswriter.newLine();
    }
    
    public void logGPSLocation(Location location) throws IOException {
    	// Two times are logged: the current millis when the line is written and the fix time from
    	// Location. They are followed by latitude, longitude, speed and accuracy.
    	gpswriter.write(System.currentTimeMillis() + " " + location.getTime() + " " + location.getLatitude() + " " + location.getLongitude() + " " + location.getSpeed() + " " + location.getAccuracy());
    	gpswriter.newLine();
    }
    
    public void closeGPSLog() throws IOException {
    	gpswriter.close();
    }
    
    public void createAccelLog(long suffix) throws IOException {
    	String filename = ACCEL_LOG_PREFIX + "-" + suffix;
    	accellog = new File( appdir, filename );
    	accelwriter = new BufferedWriter(new FileWriter( accellog ));
    }

    public void resumeAccelLog(long suffix) throws IOException {
    	String filename = ACCEL_LOG_PREFIX + "-" + suffix;
    	accellog = new File( appdir, filename );
    	accelwriter = new BufferedWriter(new FileWriter( accellog, true ));
    	accelwriter.newLine();
    	accelwriter.write(System.currentTimeMillis() + " Resuming log");
    	accelwriter.newLine();
    }
    
    public void logAcceleration(Long nanotimestamp, float[] values) throws IOException {
    	// values must hold at least three entries, or an ArrayIndexOutOfBoundsException is thrown.
    	// The given timestamp follows the current millis; a null Long is written as the text null.
    	accelwriter.write(System.currentTimeMillis() + " " + nanotimestamp + " " + values[0] + " " + values[1] + " " + values[2]);
    	accelwriter.newLine();
    }
    
    public void closeAccelLog() throws IOException {
    	accelwriter.close();
    }
    
    public void createMagLog(long suffix) throws IOException {
    	String filename = MAGN_LOG_PREFIX + "-" + suffix;
    	magnlog = new File( appdir, filename );
    	magnwriter = new BufferedWriter(new FileWriter( magnlog ));
    }
    
    public void resumeMagLog(long suffix) throws IOException {
    	String filename = MAGN_LOG_PREFIX + "-" + suffix;
    	magnlog = new File( appdir, filename );
    	magnwriter = new BufferedWriter(new FileWriter( magnlog, true ));
    	magnwriter.newLine();
    	magnwriter.write(System.currentTimeMillis() + " Resuming log");
    	magnwriter.newLine();
    }
    
    public void logMagnetic(Long nanotimestamp, float[] values) throws IOException {
    	// Same line layout as logAcceleration: current millis, the given timestamp and three
    	// values.
    	magnwriter.write(System.currentTimeMillis() + " " + nanotimestamp + " " + values[0] + " " + values[1] + " " + values[2]);
    	magnwriter.newLine();
    }
    
    public void closeMagLog() throws IOException {
    	magnwriter.close();
    }
    
    public void createGyroLog(long suffix) throws IOException {
    	String filename = GYRO_LOG_PREFIX + "-" + suffix;
    	gyrolog = new File( appdir, filename );
    	gyrowriter = new BufferedWriter(new FileWriter( gyrolog ));
    }
    
    public void resumeGyroLog(long suffix) throws IOException {
    	String filename = GYRO_LOG_PREFIX + "-" + suffix;
    	gyrolog = new File( appdir, filename );
    	gyrowriter = new BufferedWriter(new FileWriter( gyrolog, true ));
    	gyrowriter.newLine();
    	gyrowriter.write(System.currentTimeMillis() + " Resuming log");
    	gyrowriter.newLine();
    }
    
    public void logGyroscope(Long nanotimestamp, float[] values) throws IOException {
    	// Same line layout as logAcceleration and logMagnetic.
    	gyrowriter.write(System.currentTimeMillis() + " " + nanotimestamp + " " + values[0] + " " + values[1] + " " + values[2]);
    	gyrowriter.newLine();
    }
    
    public void closeGyroLog() throws IOException {
    	gyrowriter.close();
    }
    
    /**
     * Reopens five streams for appending, in the order wifi, gps, accel, magn, gyro; the signature
     * log is not resumed. If one resume throws, the later ones are not opened and the earlier ones
     * stay open.
     */
    public void resumeLogs(long suffix) throws IOException {
    	resumeWifiLog(suffix);
    	resumeGPSLog(suffix);
    	resumeAccelLog(suffix);
    	resumeMagLog(suffix);
    	resumeGyroLog(suffix);
    }
}
