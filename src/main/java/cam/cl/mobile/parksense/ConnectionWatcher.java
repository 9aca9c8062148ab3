package cam.cl.mobile.parksense;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionWatcher extends BroadcastReceiver{
	// Helps determine when network coverage is available so that to attempt
    // resending data to the API

	/**
	 * Uploads start only on Wi-Fi, not mobile data, and only while no logging session is running.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// start sending data only if there are no current parking sessions
		// and there is network connectivity
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);	    
		if (mWifi.isConnected() && (!isLoggerServiceRunning(context))) {
			Intent comm = new Intent(context, SendDataService.class);
	        context.startService(comm);
		}
	}

    /**
     * Looks for LoggerService by fully qualified class name, which must match the service's actual
     * package and class. Integer.MAX_VALUE asks for every running service.
     */
    private boolean isLoggerServiceRunning(Context mycontext) {
        ActivityManager manager = (ActivityManager) mycontext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DefaultValues.LoggerServiceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
