/*
 * ParkingSession holds one parking session's times, chosen duration, cost, scan settings and a set
 * of per-sensor string keys, and defines the SQL "session" table that its numeric fields map to.
 * The argument constructor starts a session as running with row id -1, and the remaining fields
 * are filled in through setters. toJson packs these fields, plus the OS release and device name
 * read from Build at call time, into a JSONObject.
 */
package cam.cl.mobile.parksense;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a class for storing data about a parking session.
 */
public class ParkingSession {
	
	/**
	 * These six sensor keys have no column in CREATE_TABLE, so they only reach toJson; each stays
	 * null until its setter is called.
	 */
	private String wirelesskey;
	private String gpskey;
	private String accelkey;
	private String magnkey;
	private String gyrokey;
	private String sigkey;
	
	/*
	 Status definitions
	*/
	public static final int STATUS_RUNNING = 0;
	/**
	 * Status moves from running to finished to uploaded as the session progresses.
	 */
	public static final int STATUS_FINISHED = 1;
	public static final int STATUS_UPLOADED = 3;
	
	/*
	 Fields in the database
	*/
	public static final String TABLE_NAME = "session";
	
	/*
	 Column name definitions
	*/
	public static final String COL_STATUS = "status";
	/**
	 * Only return, end and dataversion may be null in the table; suffix is declared unique, so
	 * inserting a second session with the same suffix fails.
	 */
	public static final String COL_START = "start";
	public static final String COL_RETURN = "return";
	public static final String COL_END = "end";
	public static final String COL_HOURS = "hours";
	public static final String COL_MINS = "minutes";
	public static final String COL_COST = "cost";
	public static final String COL_SCANCOUNT = "scancount";
	public static final String COL_SCANTIME = "scantime";
	public static final String COL_DATAVERSION = "dataversion";
	public static final String COL_SUFFIX = "suffix";
	
	/*
	 SQL statement to create a database table that stores sessions
	*/
	public static final String CREATE_TABLE = "create table " + TABLE_NAME 
		+ " (_id integer primary key autoincrement, "
		+ COL_STATUS + " int not null, "
		+ COL_START + " int not null, "
		+ COL_RETURN + " int, "
		+ COL_END + " int, "
		+ COL_HOURS + " int not null, "
		+ COL_MINS + " int not null, "
		+ COL_COST + " real not null, "
		+ COL_SCANCOUNT + " int not null, "
		+ COL_SCANTIME + " int not null,"
		+ COL_DATAVERSION + " int, "
		+ COL_SUFFIX + " bigint unique not null);";
	
	/*
	 The parking session fields
	 */
	private long rowid;
	/**
	 * Holds one of the STATUS_* values.
	 */
	private int status;
	private long startTime;
	private long returnTime;
	private long endTime;
	private int hours;
	private int minutes;
	private float cost;
	private int scancount;
	private double scantime;
	private int dataversion;
	/**
	 * Kept in the unique suffix column, so it must differ per stored session; it stays 0 until
	 * setSuffix is called.
	 */
	private long suffix;

	public ParkingSession() {
	}
	
	/**
	 * Only timing, tariff and scan settings are set here; returnTime, endTime and suffix keep
	 * their default 0 until their setters run.
	 */
	public ParkingSession(long starttime, int scancount,
					      double scantime, float cost,
					      int hours, int minutes, int dataversion) {
		this.status = STATUS_RUNNING;
		// A row id of -1 means this session has not yet been given a database row.
		this.rowid = -1;
		this.startTime = starttime;
		this.scancount = scancount;
		this.scantime = scantime;
		this.hours = hours;
		this.minutes = minutes;
		this.cost = cost;
		this.dataversion = dataversion;
	}

	public long getRowid() {
		return rowid;
	}

	public void setRowid(long rowid) {
		this.rowid = rowid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getStarttime() {
		return startTime;
	}

	public void setStarttime(long starttime) {
		this.startTime = starttime;
	}

	public long getReturntime() {
		return returnTime;
	}

	public void setReturntime(long returntime) {
		this.returnTime = returntime;
	}

	public long getEndtime() {
		return endTime;
	}

	public void setEndtime(long endtime) {
		this.endTime = endtime;
	}

	public int getHours() {
		return hours;
	}

	public void setHours(int hours) {
		this.hours = hours;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public float getCost() {
		return cost;
	}

	public void setCost(float cost) {
		this.cost = cost;
	}

	public int getScancount() {
		return scancount;
	}

	public void setScancount(int scancount) {
		this.scancount = scancount;
	}

	public double getScantime() {
		return scantime;
	}

	public void setScantime(double scantime) {
		this.scantime = scantime;
	}

	public int getDataversion() {
		return dataversion;
	}

	public void setDataversion(int dataversion) {
		this.dataversion = dataversion;
	}
	
	public long getSuffix() {
		return suffix;
	}

	public void setSuffix(long suffix) {
		this.suffix = suffix;
	}
	
	public String getWirelesskey() {
		return wirelesskey;
	}

	public void setWirelesskey(String wirelesskey) {
		this.wirelesskey = wirelesskey;
	}

	public String getGpskey() {
		return gpskey;
	}

	public void setGpskey(String gpskey) {
		this.gpskey = gpskey;
	}

	public String getAccelkey() {
		return accelkey;
	}

	public void setAccelkey(String accelkey) {
		this.accelkey = accelkey;
	}

	public String getMagnkey() {
		return magnkey;
	}

	public void setMagnkey(String magnkey) {
		this.magnkey = magnkey;
	}

	public String getGyrokey() {
		return gyrokey;
	}

	public void setGyrokey(String gyrokey) {
		this.gyrokey = gyrokey;
	}

	public String getSigkey() {
		return sigkey;
	}

	public void setSigkey(String sigkey) {
		this.sigkey = sigkey;
	}

	/**
	 * This method is used to return the current system version as a string.
	 * @return the system version as a string
	 */
	public String getSysversion() {
		// Not stored in the session; read from the platform on each call, so it reflects the
		// device running the code.
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * This method is used to return the device name as a string.
	 * @return the device name as a string
	 */	
	public String getDeviceName() {
		//distinguish devices
		String manufacturer = Build.MANUFACTURER;
		// Example: manufacturer "abc" and model "abc 5" returns "abc 5", while model "X5" returns
		// "ABC X5"; the prefix check is case-sensitive, so model "Abc 5" returns "ABC Abc 5".
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return model;
 		}
		else {
			return (manufacturer.toUpperCase() + " " + model);
 		}
	}

	/**
	 * This method is used to convert the object to JSON for serialization.
	 * @param session the object to convert
	 *
	 * @return the object packed into a JSON data structure
	 */
	public static JSONObject toJson(ParkingSession session) {
		// Values come through the getters, so callers may pass any populated instance, including
		// one from the no-argument constructor.
		JSONObject json = new JSONObject();
		
		try {
			// JSON keys differ from the column names (e.g. "starttime" versus "start"), so code
			// reading a row cannot reuse these keys.
			json.put("starttime", session.getStarttime());
			json.put("returntime", session.getReturntime());
			json.put("endtime", session.getEndtime());
			json.put("hours", session.getHours());
			json.put("minutes", session.getMinutes());
			json.put("cost", session.getCost());
		    json.put("scancount", session.getScancount());
		    json.put("scantime", session.getScantime());
		    json.put("dataversion", session.getDataversion());
		    // These two values come from the current device, not from stored session data.
		    json.put("sysversion", session.getSysversion());
		    json.put("device", session.getDeviceName());
		    json.put("suffix", session.getSuffix());
		    // Android's JSONObject.put removes the mapping when the value is null, so any sensor
		    // key that was never set is absent from the output.
		    json.put("wirelesskey", session.getWirelesskey());
		    json.put("gpskey", session.getGpskey());
		    json.put("accelkey", session.getAccelkey());
		    json.put("magnkey", session.getMagnkey());
		    json.put("gyrokey", session.getGyrokey());
		    json.put("sigkey", session.getSigkey());
		}
		catch (JSONException e) {
			// A JSONException is printed rather than rethrown, so the object returned may hold
			// only the keys put before the failure.
			e.printStackTrace();
		}
		
		return json;
		
	}
}
