package cam.cl.mobile.parksense;

import android.content.Context;
import android.os.AsyncTask;

/**
 * This class saves the return time of a parking session
 */
public class SaveReturnTask extends AsyncTask<Long, Void, Boolean>{
	
	Context context;
	
	public SaveReturnTask(Context mycontext) {
		context = mycontext;
	}
	
	/**
	 * This method performs the task in a thread.
	 * @return true once the return time has been stored
	 */	
	@Override
	protected Boolean doInBackground(Long... params) {
		// params[0] is the session row id and must be present. The stored time is taken when this
		// runs, in milliseconds since the epoch.
		LocalStorage store = LocalStorage.getInstance(context);
		store.open();
		store.putSessionReturnTime(params[0], System.currentTimeMillis());
		store.close();
		return true;
	}

}
