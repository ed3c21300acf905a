/*
 * Mutable static settings shared by the Java side. GCMIntentService reads SENDER_ID each time it
 * is constructed, so a value set through GCMUtil.setSenderId before the push service answers is
 * the one used.
 */
package com.selmerex.candyplay.jp;

import android.content.Context;

/**
 * Settings of the game's Java side.
 */
public class AndroidConfig {
	/* the running CandyPlayJpAndroid, set in its onCreate */
	public static Context mainContext = null;

	/* language sent to the push-registration server */
	public static String LANG = "jp";

	/* the push-registration server; GCMUtil.setServerUrl and setApiNamePassword replace these */
	public static String API_GCM = "http://127.0.0.1:8080/gcm";
	public static String API_USER = "candyplay";
	public static String API_PASS = "candyplay";

	/* the push sender id; GCMUtil.setSenderId replaces it */
	public static String SENDER_ID = "";
}
