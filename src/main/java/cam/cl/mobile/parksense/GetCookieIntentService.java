package cam.cl.mobile.parksense;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Exchanges the stored auth token for the SACSID cookie and reports the outcome as a broadcast
 * with action COOKIE_RESPONSE.
 */
public class GetCookieIntentService extends IntentService {
	// The system property parksense.auth_host points the sign-in at another host, such as a local stand-in
	private static final String AUTH_URL = System.getProperty("parksense.auth_host", "https://app-backend.example") + "/_ah/login?continue=http://localhost/&auth=";
	protected static final String COOKIE_RESPONSE = "GetCookieIntentService_Response";
	SavedPreferences prefs;

	
	/**
	 * Create an instance of this class
	 */
	public GetCookieIntentService() {
		super("GetCookieIntentService");
	}
	
	
	/**
	 * Initialize instance variables
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		prefs = new SavedPreferences(this);
	}
	

	/**
	 * Main method to obtain the cookie.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String token = prefs.getAuthToken();
		CookieStore cookiestore = new BasicCookieStore();
		boolean success;
		try {
			// There are three outcomes. "cookie"=true means the cookie was found.
			// "invalidate"=true means a 302 came back without SACSID, or an IOException occurred.
			// "cookie"=false means a protocol error or a status other than 302.
			success = getCookie(cookiestore, token);
			if (success){
				saveCookie(cookiestore);
				Intent retintent = new Intent();
				retintent.putExtra("cookie", true);
				sendResponseAndStop(retintent);
			}else{
				Intent retintent = new Intent();
				retintent.putExtra("invalidate", true);
				sendResponseAndStop(retintent);
			}
		} catch (ClientProtocolException e) {
			Intent retintent = new Intent();
			retintent.putExtra("cookie", false);
			sendResponseAndStop(retintent);
		} catch (NoRedirectException e) {
			Intent retintent = new Intent();
			retintent.putExtra("cookie", false);
			sendResponseAndStop(retintent);
		}
	}
	
	
	/**
	 * Supplemental method to save cookie permanently
	 * @param cookiestore
	 */
	protected Boolean saveCookie(CookieStore cookiestore){
		HashMap<String, String> cookiemap = new HashMap<String, String>();
		
		for(Cookie cookie:cookiestore.getCookies()){
			// Only the first SACSID cookie is stored. Every field is kept as a string, with the
			// expiry as epoch milliseconds, which HttpSetup.getCookie parses back. A session cookie
			// has no expiry, and none is stored.
			if(cookie.getName().equals(HttpSetup.COOKIE_NAME)){
				cookiemap.put("cookie_name", cookie.getName());
				cookiemap.put("cookie_domain", cookie.getDomain());
				cookiemap.put("cookie_path", cookie.getPath());
				cookiemap.put("cookie_value", cookie.getValue());
				if (cookie.getExpiryDate() != null)
					cookiemap.put("cookie_expiry", String.valueOf(cookie.getExpiryDate().getTime()));
				cookiemap.put("cookie_version", String.valueOf(cookie.getVersion()));
				return prefs.saveCookie(cookiemap);
			}
		}
		// Returns false when the store holds no SACSID cookie. Nothing is saved in that case.
		return false;
	}

	
	/**
	 * Supplemental method to obtain cookie.
	 * @param cookiestore
	 * @param auth_token
	 * @throws NoRedirectException
	 * @throws ClientProtocolException
	 */
	protected Boolean getCookie(CookieStore cookiestore, String auth_token) throws NoRedirectException, ClientProtocolException {
		DefaultHttpClient http_client = new DefaultHttpClient();
		HttpContext http_context = new BasicHttpContext();
		http_context.setAttribute(ClientContext.COOKIE_STORE, cookiestore);
		try {
			// To get the cookie back, we need to disable automatic redirects
			http_client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
			HttpPost http_req = new HttpPost(AUTH_URL + auth_token);
			HttpResponse response = http_client.execute(http_req, http_context);
			// The body is read only to consume the entity and release the connection.
			EntityUtils.toString(response.getEntity());
			// To set a cookie, the status code of response should be 302 (redirection)
			if (response.getStatusLine().getStatusCode() != 302) {
				throw new NoRedirectException();
			}
			for (Cookie cookie : cookiestore.getCookies()) {
				if (cookie.getName().equals(HttpSetup.COOKIE_NAME)) {
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			http_client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);
			http_client.getConnectionManager().shutdown();
		}
		return false;
	}
	
	
	/**
	 * Housekeeping method
	 * @param intent
	 */
	protected void sendResponseAndStop(Intent intent) {
	    // Only the action is set. The IntentService stops on its own once its queue is empty.
	    intent.setAction(COOKIE_RESPONSE);
	    sendBroadcast(intent);
	}
}
