/*
 * Client for the ParkSense server at APP_URL, built on one HttpClient from HttpSetup and a cookie
 * store seeded with the cookie HttpSetup gives. Every request passes httpcontext, so that cookie
 * goes out on each call. Uploads wrap model objects as JSON strings inside URL-encoded form
 * fields. Log uploads take two steps: a GET whose body is the URL to post to, then a multipart
 * POST of the file. Reads parse JSON bodies into counts or ParkingLocation lists, or return the
 * raw response.
 */
package cam.cl.mobile.parksense;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Api 
{
	/**
	 * Shared by all calls on one Api instance; the client, store and context are built once in the
	 * constructor.
	 */
	DefaultHttpClient http_client;
	CookieStore cookiestore;
	HttpContext httpcontext;
	// The system property parksense.app_url points the app at another server, such as a local stand-in
	private static final String APP_URL = System.getProperty("parksense.app_url", "https://api-host.example/");
	/**
	 * Each endpoint is APP_URL with a path appended directly, so the base must end in "/" for
	 * these to form valid URLs.
	 */
	private static final String WIFILOG_URL = APP_URL+"wifilog";
	private static final String SESSION_URL = APP_URL+"sessions/";
	private static final String LOCATION_URL = APP_URL+"locations/";
	private static final String SESSIONDATA_URL = APP_URL+"sessiondata";
	private static final String GCM_URL = APP_URL+"gcm";
	private static final String LOG_URL = APP_URL+"log";
	private static final String SESSION_COUNT_URL = APP_URL+"sessioncount/";

	/**
	 * The context holds the cookie store, and every execute below passes it, so the HttpSetup
	 * cookie is sent with each request of this instance.
	 */
	public Api(Context mycontext)
	{
		http_client = HttpSetup.getClient(mycontext);
		BasicClientCookie cookie = HttpSetup.getCookie(mycontext);
		cookiestore = new BasicCookieStore();
		cookiestore.addCookie(cookie);
		httpcontext = new BasicHttpContext();
		httpcontext.setAttribute(ClientContext.COOKIE_STORE, cookiestore);
	}
	/**
	 * Sends the id as form field "gcm" holding {"id": id}, and returns the response without
	 * reading it, so the caller must consume or release the entity.
	 */
	public HttpResponse postGcmId(String id) throws ParseException, IOException
	{
		JSONObject idJson = new JSONObject();
		try {
			idJson.put("id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpPost post = new HttpPost(GCM_URL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("gcm",idJson.toString()));

        UrlEncodedFormEntity ent = null;
		try {
			ent = new UrlEncodedFormEntity(params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		post.setEntity(ent);
		return http_client.execute(post, httpcontext);
	}
	/**
	 * The target URL comes from the caller; the body is one form field "session" whose value is
	 * {"session": <ParkingSession.toJson(s)>}.
	 */
	public HttpResponse postSession(ParkingSession s, String url ) throws ClientProtocolException, IOException
	{
		JSONObject sessionJson = new JSONObject();
		try {
			sessionJson.put("session", ParkingSession.toJson(s));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpPost post = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session",sessionJson.toString()));

        UrlEncodedFormEntity ent = null;
		try {
			ent = new UrlEncodedFormEntity(params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		post.setEntity(ent);
		return http_client.execute(post, httpcontext);
	}
	/**
	 * Posts three form fields in one request: "session", "location" and "signature", each a JSON
	 * object wrapping the converted model under the same key.
	 */
	public HttpResponse postSessionData(ParkingSession s, ParkingLocation l, ArrayList<ParkingSignature> sig ) throws ClientProtocolException, IOException
	{		
		JSONObject sessionJson = new JSONObject();
		try {
			sessionJson.put("session", ParkingSession.toJson(s));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session",sessionJson.toString()));
		JSONObject locationJson = new JSONObject();
		try {
			locationJson.put("location", ParkingLocation.toJSON(l));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.add(new BasicNameValuePair("location",locationJson.toString()));

		// Signatures keep the order of the list; an empty list still sends {"signature": []}.
		JSONArray sigArray = new JSONArray();
		for( ParkingSignature p : sig )
		{
			sigArray.put(ParkingSignature.toJSON(p));
		}
		JSONObject sigJson = new JSONObject();
		try {
			sigJson.put("signature", sigArray);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		params.add(new BasicNameValuePair("signature",sigJson.toString()));
        UrlEncodedFormEntity ent = null;
		try {
			ent = new UrlEncodedFormEntity(params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpPost post = new HttpPost(SESSIONDATA_URL);

		post.setEntity(ent);
		return http_client.execute(post, httpcontext);
	}
	/**
	 * The whole body of the GET to WIFILOG_URL is used as the URL for the upload, and the file
	 * then goes there as multipart part "wifilog" of type text/plain. The response of that second
	 * request is returned.
	 */
	public HttpResponse postWifiLog( File file ) throws ClientProtocolException, IOException 
	{
		HttpGet get_request = new HttpGet(WIFILOG_URL);
		HttpResponse get_response = http_client.execute(get_request, 
														httpcontext
													);
		
		String rcv_url = EntityUtils.toString(get_response.getEntity());
		
		HttpPost request = new HttpPost(rcv_url);
	    
		FileBody fileBody = new FileBody(file, "text/plain");
		MultipartEntity multipartEntity = new MultipartEntity();
		multipartEntity.addPart("wifilog", fileBody);
		request.setEntity(multipartEntity);

	    // send request and handle response
	    return http_client.execute(request,httpcontext);
	}
	/**
	 * Same two-step upload as postWifiLog, against LOG_URL, with the file sent as part "log".
	 */
	public HttpResponse postLog( File file ) throws ClientProtocolException, IOException 
	{
		HttpGet get_request = new HttpGet(LOG_URL);
		HttpResponse get_response = http_client.execute(get_request, 
														httpcontext
													);
		
		String rcv_url = EntityUtils.toString(get_response.getEntity());
		
		HttpPost request = new HttpPost(rcv_url);
	    
		FileBody fileBody = new FileBody(file, "text/plain");
		MultipartEntity multipartEntity = new MultipartEntity();
		multipartEntity.addPart("log", fileBody);
		request.setEntity(multipartEntity);

	    // send request and handle response
	    return http_client.execute(request,httpcontext);
	} 
	/**
	 * Returns -1 for any status other than 200; on 200 the body must be a JSON object with an
	 * integer "session_count", or a JSONException is thrown.
	 */
	public int getSessionCount() throws ClientProtocolException, IOException, JSONException
	{
		HttpGet get_request = new HttpGet(SESSION_COUNT_URL);
		HttpResponse get_response = http_client.execute(get_request,httpcontext);
		int i = -1;
		if( 
				get_response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
		)
		{
			String rcv_string = EntityUtils.toString(get_response.getEntity());
			JSONTokener tokener = new JSONTokener(rcv_string);
			JSONObject o = new JSONObject(tokener);
			i = o.getInt("session_count");
		}	
		return i;
	}
	/**
	 * Returns the response itself; on 200 the body must parse as a JSON array, or a JSONException
	 * is thrown before the response is returned.
	 */
	public HttpResponse getSessions() throws ClientProtocolException, IOException, JSONException
	{
		HttpGet get_request = new HttpGet(SESSION_URL);
		HttpResponse get_response = http_client.execute(get_request,httpcontext);
		if( 
				get_response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
		)
		{
			// Buffered, so the caller can still read the body
			get_response.setEntity(new BufferedHttpEntity(get_response.getEntity()));
			// This read works on the buffered copy, which leaves the body readable again for the
			// caller.
			String rcv_string = EntityUtils.toString(get_response.getEntity());
			JSONTokener tokener = new JSONTokener(rcv_string);
			JSONArray array = new JSONArray(tokener);
		}		
		return get_response;
	}
	/**
	 * Gives an empty list for a non-200 status or an empty array; otherwise one ParkingLocation
	 * per array element, in server order.
	 */
	public ArrayList<ParkingLocation> getLocations() throws ClientProtocolException, IOException, JSONException
	{
		ArrayList<ParkingLocation> locations = new ArrayList<ParkingLocation>();
		HttpGet get_request = new HttpGet(LOCATION_URL);
		HttpResponse get_response = http_client.execute(get_request,httpcontext);
		if( 
				get_response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
		)
		{
			String rcv_string = EntityUtils.toString(get_response.getEntity());
			JSONTokener tokener = new JSONTokener(rcv_string);
			JSONArray array = new JSONArray(tokener);
			for( int i = 0; i < array.length(); i++ )
			{
				JSONObject jobj = array.getJSONObject(i);
				// Every element needs keys actual, latitude, longitude, accuracy and time, or a
				// JSONException stops the whole parse; accuracy is narrowed from double to float.
				locations.add(new ParkingLocation(jobj.getBoolean("actual"), jobj.getDouble("latitude"),
						jobj.getDouble("longitude"), (float) jobj.getDouble("accuracy"), jobj.getLong("time")));
			}
		}			
		return locations;
	}
}
