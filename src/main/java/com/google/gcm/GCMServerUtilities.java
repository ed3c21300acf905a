/*
 * Sends this device's push registration id to the app's server, and removes it again, as
 * form-encoded POSTs through post(). register() fills the parameter map with the static
 * credentials and server URL from GCMUtil plus a device id from getAndroidUDID(). It then retries
 * post() with growing waits, and only after a 200 reply does it mark the device as registered on
 * the server through GCMRegistrar. unregister() sends one POST and clears that mark on success.
 * getAndroidUDID() caches its id in private preferences, so later calls return the same value.
 */
package com.google.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.selmerex.candyplay.jp.AndroidConfig;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Helper class used to communicate with the push registration server.
 */
public final class GCMServerUtilities {

    /**
     * Counts all tries including the first, so at most four sleeps happen between them.
     */
    private static final int MAX_ATTEMPTS = 5;
    /**
     * Base wait before the first retry; register() adds up to 999 ms of random jitter to it.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;

    
    public static String getAndroidUDID(Context context) {
    	Log.d("GCM", "getAndroidUDID");
    	
    	String m_szAndroidID = "";
    	String m_szWLANMAC = "";
    	
    	SharedPreferences settings = context.getSharedPreferences("GID", Context.MODE_PRIVATE);
    	// A stored non-empty value wins over reading the platform id again.
    	String storedUdid = settings.getString("AndroidUDID", null);
    	
    	if(null!=storedUdid && !storedUdid.equals("")){
    		Log.d("GCM", "storedUdid: "+storedUdid);
    	}else{
    		try{
    			// This is assigned before the Wi-Fi lookup, so an exception from that lookup still
    			// keeps the Android id; if this line itself throws, the id stays the empty string.
    			m_szAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        		
        		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        		// The MAC is only logged; it is not part of the returned id.
        		m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
        		m_szWLANMAC = m_szWLANMAC.replaceAll(":","");
        		Log.d("GCM", "m_szAndroidID: "+m_szAndroidID);
        		Log.d("GCM", "m_szWLANMAC: "+m_szWLANMAC);
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		
	    	if (m_szAndroidID == null) {
	    		m_szAndroidID="";
	    	}
	    	
	    	// Example: " a1b2c3 " becomes "A1B2C3".
	    	String udid = m_szAndroidID.trim().toUpperCase();
	    	// An empty id is returned but not saved, so the next call tries the platform again.
	    	if(null!=udid && !udid.equals("")){
	    		settings.edit().putString("AndroidUDID",udid).commit();
	    		Log.d("GCM", "save udid: "+udid);	    	   		
	    	}
	    	storedUdid = udid;
    	}
    	return storedUdid;
    }
    
    
    
    /**
     * Register this account/device pair within the server.
     *
     * @return whether the registration succeeded or not.
     */
    public static boolean register(final Context context, final String regId) {
        Log.i(GCMUtil.TAG, "registering device (regId = " + regId + ")");

        System.out.println("Ready to register server push");
        
        String serverUrl = GCMUtil.SERVER_URL;
        
        Map<String, String> params = new HashMap<String, String>();
        
        params.put("api_user", GCMUtil.API_USER);
        params.put("api_pass", GCMUtil.API_PASSWORD);
        
        params.put("lang", AndroidConfig.LANG);
        params.put("token", regId);
        // The id comes from AndroidConfig.mainContext rather than the context argument, so that
        // field must be set before this runs.
        params.put("udid", getAndroidUDID(AndroidConfig.mainContext));
        params.put("device", "android");

        // Example: a jitter of 500 gives waits of 2500, 5000, 10000 and 20000 ms after the first
        // four failures; the fifth failure breaks out without sleeping.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        // Once GCM returns a registration id, we need to register on our server
        // As the server might be down, we will retry it a couple
        // times.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d(GCMUtil.TAG, "Attempt #" + i + " to register");
            try {
                // Only IOException is retried; the IllegalArgumentException that post() throws for
                // a malformed URL passes out of this method uncaught.
                post(serverUrl, params);
                GCMRegistrar.setRegisteredOnServer(context, true);
                
                Log.d(GCMUtil.TAG, "From GCM: device successfully registered!");
                return true;
            } catch (IOException e) {
                // Retries on any error.
                Log.e(GCMUtil.TAG, "Failed to register on attempt " + i, e);
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d(GCMUtil.TAG, "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted - exit.
                    Log.d(GCMUtil.TAG, "Thread interrupted: abort remaining retries!");
                    // Restores the interrupt flag so callers up the stack can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        Log.d(GCMUtil.TAG, "Could not register device on Demo Server.");
        return false;
    }

    /**
     * Unregister this account/device pair within the server.
     */
    static void unregister(final Context context, final String regId) {
        Log.i(GCMUtil.TAG, "unregistering device (regId = " + regId + ")");
              
        String serverUrl = GCMUtil.SERVER_URL;
        
        Map<String, String> params = new HashMap<String, String>();
        
        params.put("api_user", GCMUtil.API_USER);
        params.put("api_pass", GCMUtil.API_PASSWORD);
        
        params.put("token", regId);
        // Here the device id is sent under the "code" key and is read from the passed context.
        params.put("code", getAndroidUDID(context));
        params.put("device", "Android");
        params.put("status", "0");
        
        try {
            post(serverUrl, params);
            // The registered mark is cleared only after a 200 reply; on failure it stays as it
            // was.
            GCMRegistrar.setRegisteredOnServer(context, false);
            
            Log.d(GCMUtil.TAG, "From Demo Server: successfully removed device!");
        } catch (IOException e) {
            // At this point the device may still be registered in the server.
            Log.d(GCMUtil.TAG, "Could not unregister device on Demo Server");
        }
    }

    private final static Random random = new Random();
    
    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params request parameters.
     *
     * @throws IOException propagated from POST.
     */
    private static void post(String endpoint, Map<String, String> params)
            throws IOException {
    	URL url;
        try { 
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // Turns a bad endpoint into an unchecked exception, which the retry loop in register()
            // does not catch.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        // HashMap order is arbitrary, so the order of fields in the body is not fixed. Values are
        // URL-encoded as UTF-8, so reserved characters such as '&' and '=' reach the server intact.
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        Log.v(GCMUtil.TAG, "Posting to " + url);
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The declared length must match the bytes written exactly, so the body is encoded to
            // bytes before the connection opens.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.flush();
            out.close();
            // handle the response
            int status = conn.getResponseCode();
                                
            Log.d("GCMServerUtilities", "status: "+status);
            
            // Any code other than 200, including other 2xx codes, counts as failure and makes
            // register() retry.
            if (status != 200) {
              throw new IOException("Post failed with error code " + status);
            }
          } finally {
            if (conn != null) {
              // Runs on both success and failure, so the connection is released even when the
              // status check throws.
              conn.disconnect();
            }
          }        
    }

		
}
