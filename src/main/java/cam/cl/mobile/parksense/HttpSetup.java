/*
 * Builds the HTTP client used for server calls and restores the saved sign-in cookie. getClient
 * wraps createClient, which registers https on port 443 and http on port 80 with a
 * single-connection manager. getCookie rebuilds a BasicClientCookie named COOKIE_NAME from the
 * string map that GetCookieIntentService.saveCookie stores in SavedPreferences, so the keys on
 * both sides must match.
 */
package cam.cl.mobile.parksense;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;

@SuppressWarnings("deprecation")
public class HttpSetup {
	/**
	 * The name of the cookie that GetCookieIntentService saves.
	 */
	protected static final String COOKIE_NAME = "SACSID";

	/**
	 * Wrapper method to get a HttpClient.
	 * @param context
	 * @return DefaultHttpClient
	 */
	public static DefaultHttpClient getClient(Context context) {
        DefaultHttpClient http_client = null;
        try {
            http_client = createClient(context);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        // Null when createClient throws GeneralSecurityException, so callers then get no client.
        return http_client;
    }

	
	/**
	 * Secure HttpClient setting
	 * @param context
	 * @throws GeneralSecurityException
	 */
	private static DefaultHttpClient createClient(final Context context) throws GeneralSecurityException {
		final X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		final DefaultHttpClient client = new DefaultHttpClient();
		final SchemeRegistry registry = new SchemeRegistry();
		final SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier(hostnameVerifier);
		registry.register(new Scheme("https", socketFactory, 443));
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// SingleClientConnManager keeps one connection, so requests through this client must not
		// overlap.
		final SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
		// The first client only supplies default parameters to this one. The next step makes the
		// browser-compatible verifier the default for every HttpsURLConnection in the process, not
		// just for this client.
		DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());
		// Set verifier    
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		return httpClient;
	}
	
	
	/**
	 * Method to retrieve a stored cookie, if available in shared preferences.
	 * @param context
	 */
	public static BasicClientCookie getCookie(Context context){
		SavedPreferences prefs = new SavedPreferences(context);
		BasicClientCookie cookie;
		HashMap<String, String> cookiemap = prefs.getCookie();
		// Null when SavedPreferences holds no cookie map.
		if (cookiemap == null){
			cookie = null;
		} else{
			cookie = new BasicClientCookie(COOKIE_NAME, cookiemap.get("cookie_value"));
			String domainString = cookiemap.get("cookie_domain");
			if (domainString != null) cookie.setDomain(domainString);
			String pathString = cookiemap.get("cookie_path");
			if (pathString != null) cookie.setPath(pathString);
			String expiryString = cookiemap.get("cookie_expiry");
			// The expiry is stored as epoch milliseconds; without it the cookie gets no expiry
			// date. A non-numeric expiry or version throws NumberFormatException.
			if (expiryString != null) cookie.setExpiryDate(new Date(Long.valueOf(expiryString)));
			String versionString = cookiemap.get("cookie_version");
			if (versionString != null) cookie.setVersion(Integer.valueOf(versionString));
		}
		return cookie;
	}
}
