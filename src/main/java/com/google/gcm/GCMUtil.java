/*
 * Holds the push settings and the calls that start and stop push registration. setGCMStatus and
 * getGCMStatus keep an on/off string in preferences named after the package. registerGCM asks
 * GCMRegistrar for a registration and records "on", while unregisterGCM sends the unregister
 * intent directly. The static URL and credentials start from AndroidConfig and can be replaced by
 * the setters. GCMServerUtilities reads them on each request, so they must be set before
 * registering.
 */
package com.google.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.selmerex.candyplay.jp.AndroidConfig;
import com.google.android.gcm.GCMRegistrar;

/**
 * Util functions for GCM push notification
 */
public final class GCMUtil {
	
	public static final String KEY_GCM = "gcm";
	public static final String TAG = "GCMUtil";
	
	public static String SERVER_URL = AndroidConfig.API_GCM;
	
	public static String API_USER = AndroidConfig.API_USER;
	public static String API_PASSWORD = AndroidConfig.API_PASS;
	 	
	public static void setGCMStatus(String message, Context aContext) {
	    
		SharedPreferences settings = aContext.getSharedPreferences(aContext.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString(KEY_GCM, message);
	    
	    // Commit the edits
	    editor.commit();
	}

	public static String getGCMStatus(Context aContext) {
		 
		String gcmStatus = null;
	    SharedPreferences settings = aContext.getSharedPreferences(aContext.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
	    // Returns null when no status has been written yet.
	    gcmStatus = settings.getString(KEY_GCM, null);		    
	    
	    return gcmStatus;
	}
	
	public static void registerGCM(Context aContext) {
		GCMRegistrar.checkDevice(aContext);
        GCMRegistrar.checkManifest(aContext);        
        final String regId = GCMRegistrar.getRegistrationId(aContext);
        Log.d(TAG, "GCMRegistrar: register: "+regId);
                        
            // The request is issued whatever regId holds, and "on" is stored as soon as it is
            // issued, not when a server reply arrives.
            GCMRegistrar.register(aContext, AndroidConfig.SENDER_ID);
            setGCMStatus("on", aContext);
	}
	
	public static void unregisterGCM(Context aContext) {
        final String regId = GCMRegistrar.getRegistrationId(aContext);
        Log.d(TAG, "GCMRegistrar: not register: "+regId);
       
        
        // An empty cached id means nothing is registered, so no intent is sent; the stored status
        // is not changed here.
        if (!regId.equals("")) {
        	Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        	unregIntent.setPackage("com.google.android.gsf");
        	// The broadcast PendingIntent is what identifies the calling app to the unregister
        	// service.
        	unregIntent.putExtra("app", PendingIntent.getBroadcast(aContext, 0, new Intent(), 0));
            aContext.startService(unregIntent);
        }
	}	
	
	public static void setSenderId(String id) {
		AndroidConfig.SENDER_ID = id;
		
	}

	public static void setServerUrl(String serverUrl) {
		SERVER_URL = serverUrl; 
		
	}


	public static void setApiNamePassword(String userName, String userPass) {
		API_USER = userName;
		API_PASSWORD = userPass;
	}
}
