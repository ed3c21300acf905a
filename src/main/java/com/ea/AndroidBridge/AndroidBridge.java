/*
 * Lets native game code reach Android features: static methods either answer directly on the
 * calling thread or store their arguments in static fields and post a numbered Message to a
 * Handler. SetNDKReciever must run first, since it builds that Handler, which then runs each
 * request by reading the stored fields and calling the matching method on the main activity held
 * in AndroidConfig.mainContext. Results go back to native code through the native methods declared
 * at the end. The remaining helpers read device and package data or open URLs directly.
 */
package com.ea.AndroidBridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.selmerex.candyplay.jp.AndroidConfig;
import com.selmerex.candyplay.jp.CandyPlayJpAndroid;

import java.io.File;

/**
 * Allows toUpperCase() to be called without an explicit Locale, as getAndroidUDID does.
 */
@SuppressLint("DefaultLocale")
/* This is a Class which provides various Operations to the Native Code */
public class AndroidBridge extends Handler {
	
	private static Object callHandler = null;
	private static Activity callActivity = null;
	private static Handler NDKHelperHandler = null;
	private static Bundle savedState = null;
	
	/**
	 * Arguments for queued requests: each sender writes them before posting, and the handler reads
	 * them only when it processes the message, so a second call made before then overwrites the
	 * values that both messages will use.
	 */
	private static String _facebookFriendID = "";
	private static String _facebookWallURL = "";
	private static String _facebookWallDescription = "";
	private static String _facebookWallName = "";
	private static String _purchaseProductID = "";
	private static int _weeklyCountDownMin = 0;
	private static int _languageTag = 0;
	private static String[] _productIDs = null;
	private static String _facebookOpenGraphAction = "";
	private static String _facebookOpenGraphLink = "";
	private static String _facebookOpenGraphPath = "";

	/**
	 * Message codes; each sender puts one in msg.what, and the switch in SetNDKReciever maps it
	 * back to one activity method.
	 */
	public static final int HANDLER_LOGIN_FACEBOOK = 1;
	public static final int HANDLER_LOGOUT_FACEBOOK = 2;
	public static final int HANDLER_OPEN_FACEBOOK_SESSION = 3;
	public static final int HANDLER_SET_LOCAL_PUSH = 4;
	public static final int HANDLER_PURCHASE_ONE_ITEM = 5;
	public static final int HANDLER_GET_PURCHASE_LIST = 6;
	public static final int HANDLER_FACEBOOK_POST_TO_FRIEND_WALL = 7;
	public static final int HANDLER_FACEBOOK_SHARE_OPEN_GRAPH = 8;
	public static final int HANDLER_FACEBOOK_PUBLISH_INSTALL = 9;
	public static final int HANDLER_SETUP_IN_APP_BILLING = 10;
	public static final int HANDLER_REGISTER_SERVER_PUSH = 11;
	public static final int HANDLER_QUIT_APP = 12;
	public static final int HANDLER_APP_TO_BACKGROUND = 13;
	

	/**
	 * Must be called before any sender below, because each one sends through NDKHelperHandler and
	 * throws NullPointerException while it is null; the receiver must be an Activity, or the cast
	 * throws ClassCastException.
	 */
	public static void SetNDKReciever(Object callReciever, Bundle aState) {
		callHandler = callReciever;

		savedState = aState;

		callActivity = (Activity) callReciever;

		// Separate Handler will receive android related messages from NDKHelper
		NDKHelperHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Call specific methods in CandyPlayJpAndroid according to
				// the messages sent by native code
				switch (msg.what) {
				// A what value that matches no case falls through the switch and is dropped
				// without effect.
				case HANDLER_LOGIN_FACEBOOK:
					((CandyPlayJpAndroid) AndroidConfig.mainContext).loginFacebook();
					break;
				case HANDLER_LOGOUT_FACEBOOK:
					((CandyPlayJpAndroid) AndroidConfig.mainContext).logoutFacebook();
					break;
				case HANDLER_OPEN_FACEBOOK_SESSION:
					((CandyPlayJpAndroid) AndroidConfig.mainContext).openFacebookSession();
					break;
				case HANDLER_SET_LOCAL_PUSH:
					((CandyPlayJpAndroid) AndroidConfig.mainContext).setLocalPushWithWeeklyCountDownMinute(_weeklyCountDownMin, _languageTag);
					break;
				case HANDLER_PURCHASE_ONE_ITEM:
					((CandyPlayJpAndroid) AndroidConfig.mainContext).startPuchasingProgressWithProductID(_purchaseProductID);
					break;
				case HANDLER_GET_PURCHASE_LIST:
					((CandyPlayJpAndroid) AndroidConfig.mainContext).getProductInfoWithProductIDs(_productIDs);
					break;
				case HANDLER_FACEBOOK_POST_TO_FRIEND_WALL:
					((CandyPlayJpAndroid) AndroidConfig.mainContext).postToFriendWallWithFacebookID(_facebookFriendID, _facebookWallURL, _facebookWallDescription, _facebookWallName);
					break;
				case HANDLER_FACEBOOK_SHARE_OPEN_GRAPH:
					((CandyPlayJpAndroid) AndroidConfig.mainContext).shareFacebookWithDict(_facebookOpenGraphAction, _facebookOpenGraphLink, _facebookOpenGraphPath);
					break;
				case HANDLER_FACEBOOK_PUBLISH_INSTALL:
					((CandyPlayJpAndroid) AndroidConfig.mainContext).publishInstall();
					break;
				case HANDLER_SETUP_IN_APP_BILLING:
					((CandyPlayJpAndroid) AndroidConfig.mainContext).setUpInAppBilling();
					break;
				case HANDLER_REGISTER_SERVER_PUSH:
					((CandyPlayJpAndroid) AndroidConfig.mainContext).registerServerPush();
					break;
				case HANDLER_QUIT_APP:
					((CandyPlayJpAndroid) AndroidConfig.mainContext).quitApp();
					break;
				case HANDLER_APP_TO_BACKGROUND:
					((CandyPlayJpAndroid) AndroidConfig.mainContext).appToBackground();
					break;
					

				}
			}
		};
	}

	/* call methods in CandyPlayJpAndroid */
	static boolean isFacebookCurrentlyLoggedIn() {
		// Unlike the senders, these queries call the activity directly on the caller's thread and
		// return its answer synchronously.
		return ((CandyPlayJpAndroid) AndroidConfig.mainContext).isFacebookCurrentlyLoggedIn();
	}

	static boolean isFacebookLoggingIn() {
		return ((CandyPlayJpAndroid) AndroidConfig.mainContext).isFacebookLoggingIn();
	}

	/**
	 * Returns true only when a file exists at that fixed path; any exception thrown by the check
	 * leaves the result false.
	 */
	static boolean isJailBroken() {
		boolean isJailBroken = false;
		try {
			File f = new File("/system/app/Superuser.apk");
			if (f.exists()) {
				isJailBroken = true;
			}
		} catch (Exception e) {

		}

		return isJailBroken;
	}

	static void loginFacebook() {

		// sendMessage returns once the message is queued, so this call returns before the
		// activity's login method runs.
		Message msg = new Message();
		msg.what = HANDLER_LOGIN_FACEBOOK;
		NDKHelperHandler.sendMessage(msg);
	}

	static void logoutFacebook() {

		Message msg = new Message();
		msg.what = HANDLER_LOGOUT_FACEBOOK;
		NDKHelperHandler.sendMessage(msg);
	}

	static void openFacebookSession() {

		Message msg = new Message();
		msg.what = HANDLER_OPEN_FACEBOOK_SESSION;
		NDKHelperHandler.sendMessage(msg);
	}

	static void shareFacebookWithDict(String anAction, String aLink, String aPath) {

		_facebookOpenGraphAction = anAction;
		_facebookOpenGraphLink = aLink;
		_facebookOpenGraphPath = aPath;
		Message msg = new Message();
		msg.what = HANDLER_FACEBOOK_SHARE_OPEN_GRAPH;
	    NDKHelperHandler.sendMessage(msg);
	}

	static void postToFriendWallWithFacebookID(String anID, String aURL, String description, String name) {

		_facebookFriendID = anID;
		_facebookWallURL = aURL;
		_facebookWallDescription = description;
		_facebookWallName = name;
		Message msg = new Message();
		msg.what = HANDLER_FACEBOOK_POST_TO_FRIEND_WALL;
		NDKHelperHandler.sendMessage(msg);
	}

	static void publishInstall() {

		Message msg = new Message();
		msg.what = HANDLER_FACEBOOK_PUBLISH_INSTALL;
		NDKHelperHandler.sendMessage(msg);
	}

	/* return the trimmed, upper-cased Android ID of the device */
	public static String getAndroidUDID() {
		
		// If a step in the try throws, the Android ID already read is kept; a null ID becomes
		// empty before trimming and upper-casing, so an ID of "ab12" is returned as "AB12".
		String m_szAndroidID = "";
		String m_szWLANMAC = "";
		try {
			m_szAndroidID = Settings.Secure.getString(AndroidConfig.mainContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			WifiManager wm = (WifiManager) AndroidConfig.mainContext.getSystemService(Context.WIFI_SERVICE);
			m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
			m_szWLANMAC = m_szWLANMAC.replaceAll(":", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (m_szAndroidID == null) {
			m_szAndroidID = "";
		}
		Log.d("udid:", m_szAndroidID.trim().toUpperCase());
		return m_szAndroidID.trim().toUpperCase();
	}

	/**
	 * Prefixes "v" and appends programConfigStr to the package's version name: with versionName
	 * "1.4" and suffix "b" it returns "v1.4b", and if the lookup fails it returns "v" plus the
	 * suffix.
	 */
	static String getAppVersion(String programConfigStr) {
		String versionName = "";
		try {
			PackageInfo pinfo = AndroidConfig.mainContext.getPackageManager().getPackageInfo(AndroidConfig.mainContext.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (versionName == null) {
			versionName = "";
		}
		return "v" +versionName + programConfigStr;
	}

	/**
	 * Same lookup without prefix or suffix; only NameNotFoundException is caught, so other
	 * failures reach the caller, and a null version name yields an empty string.
	 */
	static String getAppVersionNumOnly() {
		String versionName = "";
		try {
			PackageInfo pinfo = AndroidConfig.mainContext.getPackageManager().getPackageInfo(AndroidConfig.mainContext.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (versionName == null) {
			versionName = "";
		}
		return versionName;
	}

	/**
	 * If no activity can handle the parsed address, startActivity throws ActivityNotFoundException
	 * to the caller.
	 */
	static void openURLWithAddressStr(String aString) {
		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		i.setData(Uri.parse(aString));
		AndroidConfig.mainContext.startActivity(i);
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the Facebook app package is absent, which
	 * sends control to the catch and opens browserStr instead. When the app is present, fbAppStr
	 * is opened and this app's own process is then killed; if starting fbAppStr fails, the browser
	 * fallback is used as well.
	 */
	static void openCandyPlayFacebookPage(String fbAppStr, String browserStr) {
		try {
			AndroidConfig.mainContext.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(fbAppStr));
			AndroidConfig.mainContext.startActivity(i);
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(browserStr));
			AndroidConfig.mainContext.startActivity(i);
		}
	}

	/**
	 * Same flow as openCandyPlayFacebookPage, with its own pair of addresses.
	 */
	static void openAmuseFacebookPage(String fbAppStr, String browserStr) {
		try {
			AndroidConfig.mainContext.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(fbAppStr));
			AndroidConfig.mainContext.startActivity(i);
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(browserStr));
			AndroidConfig.mainContext.startActivity(i);
		}
	}

	static void setLocalPushWithWeeklyCountDownMinute(int aMinute, int languageTag) {

		_weeklyCountDownMin = aMinute; 
		_languageTag = languageTag;
		Message msg = new Message();
		msg.what = HANDLER_SET_LOCAL_PUSH;
		NDKHelperHandler.sendMessage(msg);
	}

	static void startPuchasingProgressWithProductID(String anID) {

		_purchaseProductID = anID;
		Message msg = new Message();
		msg.what = HANDLER_PURCHASE_ONE_ITEM;
		NDKHelperHandler.sendMessage(msg);

	}

	static void getProductInfoWithProductIDs(String[] productIDs) {

		// Copies the array so later changes to the caller's array leave the queued request
		// unchanged; a null array throws NullPointerException here, before anything is sent.
		_productIDs = new String[productIDs.length];
		System.arraycopy(productIDs, 0, _productIDs, 0, productIDs.length);

		Message msg = new Message();
		msg.what = HANDLER_GET_PURCHASE_LIST;
		NDKHelperHandler.sendMessage(msg);
	}

	static void setUpInAppBilling() {

		Message msg = new Message();
		msg.what = HANDLER_SETUP_IN_APP_BILLING;
		NDKHelperHandler.sendMessage(msg);
	}

	static void registerServerPush() {

		Message msg = new Message();
		msg.what = HANDLER_REGISTER_SERVER_PUSH;
		NDKHelperHandler.sendMessage(msg);
	}

	static void quitApp() {

		// Quitting is queued like any other request, so it runs only after messages posted
		// earlier.
		Message msg = new Message();
		msg.what = HANDLER_QUIT_APP;
		NDKHelperHandler.sendMessage(msg);
	}
	
	static void appToBackground() {

		Message msg = new Message();
		msg.what = HANDLER_APP_TO_BACKGROUND;
		NDKHelperHandler.sendMessage(msg);
	}
	
	/**
	 * Implemented in native code through JNI; Java calls them to report results, and calling one
	 * before its native library is loaded throws UnsatisfiedLinkError.
	 */
	public static native void androidInAppBillingFailedSetup();
	public static native void facebookDidLogoutSuccess();
	public static native void facebookDidLoginFailed();
	public static native void postToFacebookWallDidFail();
	public static native void postToFacebookWallDidCancel();
	public static native void postToFacebookWallDidSuccess();
	public static native void inAppPurchaseDidFail();
	public static native void inAppPurchaseDidSuccess();
	public static native void loginSuccessWithInfo(String fbID, String fbName, String fbDate, String fbAccessToken);
	public static native void getPurchaseListSuccessWithInfo(String[] productInfo);
}
