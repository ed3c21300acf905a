package com.selmerex.candyplay.jp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ea.AndroidBridge.AndroidBridge;
import com.google.gcm.GCMUtil;
import com.selmerex.candyplay.jp.service.CandyService;

import billing.BillingStandIn;
import facebook.FacebookStandIn;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: loads the native game and answers the calls that AndroidBridge hands to
 * it on the main thread.
 */
public class CandyPlayJpAndroid extends Activity {

	static {
		// Runs once when the class is initialized, ahead of any onCreate, so native methods of the
		// library are bound before the bridge is set up.
		System.loadLibrary("game");
	}

	/**
	 * Non-null exactly while the game counts as logged in; posting and sharing check it first.
	 */
	private FacebookStandIn.Session facebookSession = null;
	private boolean facebookLoggingIn = false;
	/**
	 * Set only by setUpInAppBilling; until then every purchase fails.
	 */
	private boolean billingReady = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidConfig.mainContext = this;
		AndroidBridge.SetNDKReciever(this, savedInstanceState);
	}

	/* Facebook */
	public void loginFacebook() {
		facebookLoggingIn = true;
		FacebookStandIn.login(new FacebookStandIn.LoginCallback() {
			public void onAnswer(FacebookStandIn.Session session) {
				// Cleared before the callback, so the game sees the flag down while handling the
				// answer.
				facebookLoggingIn = false;
				if (session == null) {
					AndroidBridge.facebookDidLoginFailed();
				} else {
					facebookOpened(session);
				}
			}
		});
	}

	private void facebookOpened(FacebookStandIn.Session session) {
		facebookSession = session;
		// The expiry is sent as Date.toString text, not as a number of milliseconds.
		AndroidBridge.loginSuccessWithInfo(session.id, session.name, session.expires.toString(), session.token);
	}

	public void logoutFacebook() {
		FacebookStandIn.logout();
		// The session is dropped and success is reported unconditionally; there is no failure
		// path.
		facebookSession = null;
		AndroidBridge.facebookDidLogoutSuccess();
	}

	public void openFacebookSession() {
		// With no saved session the game gets no callback at all, neither success nor failure.
		FacebookStandIn.Session session = FacebookStandIn.openSaved();
		if (session != null) {
			facebookOpened(session);
		}
	}

	public boolean isFacebookCurrentlyLoggedIn() {
		return facebookSession != null;
	}

	public boolean isFacebookLoggingIn() {
		return facebookLoggingIn;
	}

	public void postToFriendWallWithFacebookID(String friendID, String link, String description, String name) {
		if (facebookSession == null) {
			AndroidBridge.postToFacebookWallDidFail();
		} else if (FacebookStandIn.post(facebookSession, friendID, link, description, name)) {
			AndroidBridge.postToFacebookWallDidSuccess();
		} else {
			AndroidBridge.postToFacebookWallDidCancel();
		}
	}

	public void shareFacebookWithDict(String action, String link, String path) {
		// Without a session the share is dropped silently, with no callback either way.
		if (facebookSession != null) {
			FacebookStandIn.publishAction(facebookSession, action, link, path);
		}
	}

	public void publishInstall() {
		FacebookStandIn.publishInstall(getPackageName());
	}

	/* in-app billing */
	public void setUpInAppBilling() {
		// Only failure is reported; a successful setup sends nothing back.
		billingReady = BillingStandIn.setUp();
		if (!billingReady) {
			AndroidBridge.androidInAppBillingFailedSetup();
		}
	}

	public void startPuchasingProgressWithProductID(String productID) {
		if (billingReady && BillingStandIn.purchase(productID)) {
			AndroidBridge.inAppPurchaseDidSuccess();
		} else {
			AndroidBridge.inAppPurchaseDidFail();
		}
	}

	/* answers id, price pairs, one after the other: {id0, price0, id1, price1, ...} */
	public void getProductInfoWithProductIDs(String[] productIDs) {
		List<String> info = new ArrayList<String>();
		for (String id : productIDs) {
			String price = BillingStandIn.price(id);
			// Ids with no price are skipped, and the rest keep the input order. For example
			// {coins_500, unknown, coins_100} gives {coins_500, ¥480, coins_100, ¥120}.
			if (price != null) {
				info.add(id);
				info.add(price);
			}
		}
		// Exactly one callback is made, with an empty array when no id is known or the input is
		// empty.
		AndroidBridge.getPurchaseListSuccessWithInfo(info.toArray(new String[0]));
	}

	/* local reminders and push */
	public void setLocalPushWithWeeklyCountDownMinute(int minute, int languageTag) {
		Intent intent = new Intent(this, CandyService.class);
		intent.putExtra("language", languageTag);
		// Widened to long, so the extra is stored as a long, not an int.
		intent.putExtra("weeklyminute", (long) minute);
		startService(intent);
	}

	public void registerServerPush() {
		GCMUtil.registerGCM(this);
	}

	public void quitApp() {
		// The process is killed straight after finish, so the activity's later lifecycle callbacks
		// are not waited for.
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void appToBackground() {
		moveTaskToBack(true);
	}
}
