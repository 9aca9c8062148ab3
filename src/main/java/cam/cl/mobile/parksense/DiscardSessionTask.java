/*
 * Deletes one parking session's stored data and then its log files on a background thread, taking
 * the session row id first and the log file suffix second; it always returns true.
 */
package cam.cl.mobile.parksense;

import android.content.Context;
import android.os.AsyncTask;

public class DiscardSessionTask extends AsyncTask<Long, Void, Boolean>{
	Context context;

	public DiscardSessionTask(Context mycontext){
		context = mycontext;
	}
	@Override
	protected Boolean doInBackground(Long... params) {
		// delete session data from local storage
		LocalStorage mystorage = LocalStorage.getInstance(context);
        mystorage.open();
        mystorage.deleteSessionData(params[0]);
        mystorage.close();
        // delete remaining log files
        LogManager logs = LogManager.getInstance(context.getString(R.string.app_name));
        // The second argument is the log suffix, so callers must pass both values or this index
        // throws ArrayIndexOutOfBoundsException.
        logs.deleteLogFiles(params[1]);
		return true;
	}

}
