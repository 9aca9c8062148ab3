package cam.cl.mobile.parksense;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the location of a parking session. Actual tells a fresh fix from a cached
 * one.
 */
public class ParkingLocation {

	/*
	 The location fields */
	private boolean actual;
	private double latitude;
	private double longitude;
	private float accuracy;
	private long time;

	public ParkingLocation() {
		super();
	}

	public ParkingLocation(boolean actual, double latitude, double longitude,
						   float accuracy, long time) {
		super();
		this.actual = actual;
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.time = time;
	}

	public boolean isActual() {
		return actual;
	}

	public void setActual(boolean actual) {
		this.actual = actual;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * This method is used to convert the object to JSON for serialization.
	 * @param location the object to convert
	 *
	 * @return the object packed into a JSON data structure
	 */
	public static JSONObject toJSON(ParkingLocation location) {
		JSONObject json = new JSONObject();
		try {
			json.put("actual", location.isActual());
			json.put("latitude", location.getLatitude());
			json.put("longitude", location.getLongitude());
			json.put("accuracy", location.getAccuracy());
			json.put("time", location.getTime());
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}
}
