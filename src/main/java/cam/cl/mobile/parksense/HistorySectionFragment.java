/*
 * Shows past parking spots on an osmdroid map alongside the user's current position. onCreateView
 * turns four parallel argument arrays into OverlayItems and sets up the map. It centres the map on
 * the freshest last-known location from any provider, then adds a location overlay and a clustered
 * overlay of the spots. The location overlay starts disabled, is switched on in onResume and off
 * in onPause. On its first fix it runs AnimateMap, which moves the view to that position.
 */
package cam.cl.mobile.parksense;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.WazaBe.HoloEverywhere.sherlock.SFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class HistorySectionFragment extends SFragment {
	private MapController mapController;
	private MyLocationOverlay locOverlay;
	private ArrayList<OverlayItem> items;
	protected static final String ARG_LONGITUDE = "longitude";
	protected static final String ARG_LATITUDE = "latitude";
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View historyview = inflater.inflate(R.layout.page_history, container, false);
		
		// Retrieve the list of locations
		Bundle args = getArguments();
		// The arguments must hold all four arrays; latitudes sets the count, so the other three
		// need at least as many entries.
		double[] latitudes = args.getDoubleArray("latitudes");
		double[] longitudes = args.getDoubleArray("longitudes");
		long[] dates = args.getLongArray("dates");
		float[] charges = args.getFloatArray("charges");
		
		// Pack this info as OverlayItems
		items = new ArrayList<OverlayItem>();
		int len = latitudes.length;
		for(int i=0; i<len; i++){
			// Each title is the parking time as a medium date with a short time, and each snippet
			// is the charge after a pound sign, so a charge of 1.5 shows as £1.5.
			String formattedDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(dates[i]);
			items.add(new OverlayItem(formattedDate, "\u00A3" + String.valueOf(charges[i]), new GeoPoint(latitudes[i], longitudes[i])));
		}
		
		// Set the map
		MapView map = (MapView) historyview.findViewById(R.id.openmapview);
		mapController = map.getController();
		map.setTileSource(TileSourceFactory.MAPQUESTOSM);
		map.setBuiltInZoomControls(true);
		map.setMultiTouchControls(true);
		// Zoom 14 is set before any centring, so the view opens at that level even when no last
		// location exists.
		mapController.setZoom(14);
        
        // Center the map on users last location
        Location lastlocation = getLastLocation();
        // With no known location, the map keeps its default centre until the overlay gets a fix.
        if (lastlocation != null){
        	mapController.setCenter( new GeoPoint(lastlocation.getLatitude(), lastlocation.getLongitude()) );
        }
        
        // Show the current location
        locOverlay = setCurrentLocationOverlay(map);
        
        // Show the parking spots
        setParkingsOverlay(map);
		
		return historyview;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		locOverlay.enableMyLocation();
		// The overlay's last fix, if any, recentres the map each time the fragment resumes.
		Location mylocation = locOverlay.getLastFix();
		if (mylocation != null) {
			mapController.setCenter( new GeoPoint(mylocation.getLatitude(), mylocation.getLongitude()) );
		}
	}
	
	
	@Override
	public void onPause(){
		super.onPause();
		locOverlay.disableMyLocation();
	}
	
    
	/**
	 * Set current location on the map
	 * @param mymap
	 */
	public MyLocationOverlay setCurrentLocationOverlay(MapView mymap){
		MyLocationOverlay locationOverlay = new MyLocationOverlay(getActivity(), mymap);
		locationOverlay.disableFollowLocation();
		locationOverlay.disableCompass();
		// Tracking starts off here; onResume enables it and onPause disables it, so updates run
		// only while the fragment is visible.
		locationOverlay.disableMyLocation();
		locationOverlay.setDrawAccuracyEnabled(true);
		locationOverlay.setLocationUpdateMinDistance(200); //in metres
		locationOverlay.runOnFirstFix(new Runnable() {
			@Override
			  public void run() {
				// Calling AsyncTask that handles the view port animation
				new AnimateMap().execute();
			  }
		 });
        mymap.getOverlays().add(locationOverlay);
        return locationOverlay;
	}
	
	
	/**
	 * doInBackground does no work; what matters is that onPostExecute runs on the main thread, so
	 * the map is moved there after the first fix.
	 */
	class AnimateMap extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPostExecute(Boolean result){
			// Zoom is set both before and after the animation, so level 14 holds around the move.
			mapController.setZoom(14);
			mapController.animateTo(locOverlay.getMyLocation());
			mapController.setZoom(14);
		}
		
		@Override
		protected Boolean doInBackground(Void... params){
			return true;
		}
		
	}
	
	public void setParkingsOverlay(MapView mymap) {
		// This reads the items built in onCreateView, so it must run after that loop.
		ClustererOverlay parkingsOverlay = new ClustererOverlay(getActivity(), items);
        mymap.getOverlays().add(parkingsOverlay);
	}
	
	
	public Location getLastLocation() {
		LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		List<String> matchingProviders = locationManager.getAllProviders();
		Location lastlocation = null;
		long minTime = Long.MAX_VALUE;
		long age;
		long currentTime = System.currentTimeMillis();
		// Keep the most recent known location among all providers
		for (String provider : matchingProviders) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				age = currentTime - location.getTime();
				// Starting from Long.MAX_VALUE, the first non-null fix always qualifies, and each
				// later one replaces it when it is no older. Fixes 30 s and 5 s old yield the 5 s
				// one, and a tie goes to the provider listed later.
				if (age <= minTime) {
					minTime = age;
					lastlocation = location;
				}
			}
		}
		return lastlocation;
	}
	
}
