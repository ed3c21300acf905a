/*
 * The fields are static, so only one message is held and each new one overwrites it.
 */
package com.google.gcm;

/**
 * The last push message, set by GCMIntentService and shown by GCMPopUpActivity.
 */
public class GCMMessage {
	public static String gcmTitle = "";
	public static String gcmMsg = "";
}
