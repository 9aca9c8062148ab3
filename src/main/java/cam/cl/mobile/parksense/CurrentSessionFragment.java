package cam.cl.mobile.parksense;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.WazaBe.HoloEverywhere.sherlock.SFragment;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.SimpleLocationOverlay;

/**
 * Shows the current parking session. Its arguments must carry the session_* extras put by
 * FingerprintTask, since a missing key reads as 0.
 */
public class CurrentSessionFragment extends SFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View sessionview = inflater.inflate(R.layout.page_session, container, false);
		// create map if appropriate information passed on
		Bundle data = getArguments();
		// get locational data from passed intent
		Double latitude = data.getDouble("session_latitude");
		Double longitude = data.getDouble("session_longitude");
		// get time data from intent
		Integer hours = data.getInt("session_hours");
		Integer minutes = data.getInt("session_minutes");
		// get cost data
		Float cost = data.getFloat("session_cost");
		
		// Location to display on the map
        GeoPoint location = new GeoPoint(latitude, longitude);
        // Open map
        MapView map = (MapView) sessionview.findViewById(R.id.sessionmap);
        map.setTileSource(TileSourceFactory.MAPQUESTOSM);
        map.setBuiltInZoomControls(false);
        map.setMultiTouchControls(false);
        // Fixed street-level zoom. Zoom and touch controls are off, so the map stays centred on
        // the parked location.
        map.getController().setZoom(16);
        map.getController().setCenter(location);
        // Display location 
        SimpleLocationOverlay locationOverlay = new SimpleLocationOverlay(getActivity());
        locationOverlay.setLocation(location);
        map.getOverlays().add(locationOverlay);
        // Create button for user to unpark
    	Button unparkbutton = (Button) sessionview.findViewById(R.id.unparkButton);
    	unparkbutton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Log.d("POM","unpark click");
    			// The cast requires this fragment to be hosted by UIActivity.
    			UIActivity mainactivity = (UIActivity) getActivity();
    			mainactivity.doUnpark();
    		}
    	});
    	// create button for the user to discard the parking session
    	Button discardbutton = (Button) sessionview.findViewById(R.id.sessionDiscardButton);
        discardbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// stop the current session and discard its logs
            	// this will cancel the service and destroy related notifications
            	Intent sessionIntent = new Intent();
        		// The action string must match the one the receiver registers for.
        		sessionIntent.setAction("SESSION_STOP_ACTION");
        		getActivity().sendBroadcast(sessionIntent);
        		
            }
        });		
    	
        // Display user selected time in the interface.
        TextView timetv = (TextView) sessionview.findViewById(R.id.time_textView);
        TextView costtv = (TextView) sessionview.findViewById(R.id.cost_textView);
        // Values are joined as they are, e.g. 2 and 30 give "2:30", and a cost of 1.5 shows as "£
        // 1.5".
        String time = hours + ":" + minutes;
        String charge = "\u00A3 " + cost;
        timetv.setText(time);
        costtv.setText(charge);
        
        return sessionview;
	}


}
