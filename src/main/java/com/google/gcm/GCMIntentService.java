/*
 * Handles what the push service delivers to the app. A new registration id goes to
 * GCMServerUtilities.register and an unregistration to GCMServerUtilities.unregister. A message
 * has its title and text copied into GCMMessage's static fields, then GCMPopUpActivity is started
 * to show them.
 */
package com.google.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.selmerex.candyplay.jp.AndroidConfig;

/**
 * Receives the push service's answers and messages: registration ids go to the game's server,
 * messages to GCMPopUpActivity. Runs off the main thread, so the server posts may block.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(AndroidConfig.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		GCMServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		GCMServerUtilities.unregister(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The fields are written before the activity starts because the pop-up intent carries no
		// extras. A missing extra stores null here, and a second message replaces the first.
		GCMMessage.gcmTitle = intent.getStringExtra("title");
		GCMMessage.gcmMsg = intent.getStringExtra("message");
		Intent popUp = new Intent(context, GCMPopUpActivity.class);
		// Starting an activity from a service's context, which is not an Activity, needs
		// FLAG_ACTIVITY_NEW_TASK.
		popUp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(popUp);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(GCMUtil.TAG, "push service error: " + errorId);
	}
}
