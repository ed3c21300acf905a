/*
 * Unlike the library, this stub ties no stored state to app version or time: an id survives
 * updates, and the on-server flag never expires.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Stand-in for the GCM client library's GCMRegistrar (not served by any registry): the members
 * that GCMUtil and GCMServerUtilities call, written from those callers.
 */
public final class GCMRegistrar {
	/* the push service's package, which sends and answers the registration requests */
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String[] NEEDED_PERMISSIONS = {
		"android.permission.INTERNET", "com.google.android.c2dm.permission.RECEIVE" };

	private GCMRegistrar() {
	}

	/* throws UnsupportedOperationException when the device lacks the push service */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/* throws IllegalStateException when the manifest lacks a permission that push needs */
	public static void checkManifest(Context context) {
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not read the manifest of " + context.getPackageName());
		}
		String[] requested = info.requestedPermissions == null ? new String[0] : info.requestedPermissions;
		for (String permission : NEEDED_PERMISSIONS) {
			if (!Arrays.asList(requested).contains(permission)) {
				throw new IllegalStateException("Application does not request permission " + permission);
			}
		}
	}

	/* asks the push service for a registration id; it answers GCMBaseIntentService */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", String.join(",", senderIds));
		context.startService(intent);
	}

	/* the stored registration id, or "" when there is none */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString("regId", regId).commit();
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
