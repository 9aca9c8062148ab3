package cam.cl.mobile.parksense;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains a parking signature item.
 */
public class ParkingSignature {

	/*
	 Fields in the database
	*/
	public static final String TABLE_NAME = "signature";
	
	/*
	 Column name definitions
	*/
	public static final String COL_SESSIONROW = "sessionrow";
	/**
	 * Mac is the only text column declared not null, so every stored signature needs a MAC. Ssid
	 * may be null.
	 */
	public static final String COL_MAC = "mac";
	public static final String COL_SSID = "ssid";
	public static final String COL_FREQ = "frequency";
	public static final String COL_BRR = "brr";
	public static final String COL_RSSI = "rssi";
	
	/*
	 SQL statement to create a database table that stores signatures
	*/
	public static final String CREATE_TABLE = "create table " + TABLE_NAME 
		+ " (_id integer primary key autoincrement, "
		+ COL_SESSIONROW + " int not null, "
		+ COL_MAC + " text not null, "
		+ COL_SSID + " text, "
		+ COL_FREQ + " real, "
		+ COL_BRR + " real not null, "
		+ COL_RSSI + " real);";

	/*
	 The signature fields */
	private long sessionrow;
	private String mac;
	private String ssid;
	private float frequency;
	private float brr;
	private float rssi;
	
	public ParkingSignature() {
		super();
	}
	
	/**
	 * Sessionrow is not set here. It stays 0 until setSessionrow links the signature to its
	 * session row.
	 */
	public ParkingSignature(String mac, String ssid, 
							float frequency, float brr, float rssi) {
		super();
		this.mac = mac;
		this.ssid = ssid;
		this.frequency = frequency;
		this.brr = brr;
		this.rssi = rssi;
	}

	public long getSessionrow() {
		return sessionrow;
	}

	public void setSessionrow(long sessionrow) {
		this.sessionrow = sessionrow;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public float getFrequency() {
		return frequency;
	}

	public void setFrequency(float frequency) {
		this.frequency = frequency;
	}

	public float getBrr() {
		return brr;
	}

	public void setBrr(float brr) {
		this.brr = brr;
	}

	public float getRssi() {
		return rssi;
	}

	public void setRssi(float signalstrength) {
		this.rssi = signalstrength;
	}
	
	/**
	 * This method is used to convert the object to JSON for serialization.
	 * @param signature the object to convert
	 *
	 * @return the object packed into a JSON data structure
	 */
	public static JSONObject toJSON(ParkingSignature signature) {
	    // Sessionrow is not written, so the JSON alone does not say which session the signature
	    // belongs to. A null ssid is left out entirely.
	    JSONObject json = new JSONObject();
	    // A NaN or infinite frequency, brr or rssi makes put throw. The exception is only printed
	    // and the keys put so far are returned.
	    try {
	    	json.put("mac", signature.getMac());
	    	json.put("ssid", signature.getSsid());
	    	json.put("frequency", signature.getFrequency());
	    	json.put("brr", signature.getBrr());
	    	json.put("rssi", signature.getRssi());	    	
        }
        catch (JSONException e) {
        	e.printStackTrace();
        }
	    
	    return json;
	}

}
