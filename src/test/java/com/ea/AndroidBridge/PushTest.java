/*
 * Drives push registration and messages with no device push service. Setup points GCMUtil at a
 * local PushServer with matching credentials and installs a package under the push service's name.
 * Tests read the REGISTER or UNREGISTER intent the app starts, then feed the push service's answer
 * straight to GCMIntentService. Finally they check the server's device table, the stored
 * registration id and the on-server flag.
 */
package com.ea.AndroidBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gcm.GCMRegistrar;
import com.google.gcm.GCMIntentService;
import com.google.gcm.GCMPopUpActivity;
import com.google.gcm.GCMUtil;
import com.selmerex.candyplay.jp.CandyPlayJpAndroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import pushserver.PushServer;

import java.util.Map;

/* The test plays the push service; the game's server is the loopback stand-in. */
public class PushTest extends GameTest {
	private PushServer server;

	@Before
	public void startServer() throws Exception {
		// The server accepts only this name and password; the last test switches the app to a
		// wrong password to get a refused call.
		server = new PushServer("user", "secret");
		GCMUtil.setServerUrl(server.url());
		GCMUtil.setApiNamePassword("user", "secret");
		GCMUtil.setSenderId("1234");
		// Fixed so the udid sent to the server can be asserted, upper-cased as "9A3F".
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9a3f");
		PackageInfo pushService = new PackageInfo();
		pushService.packageName = GCMRegistrar.GSF_PACKAGE;
		// checkDevice looks for this package, so without it registration throws.
		shadowOf(app.getPackageManager()).installPackage(pushService);
	}

	@After
	public void stopServer() {
		server.close();
	}

	/* the push service answers through GCMIntentService, which works on a thread of its own */
	private void pushServiceAnswers(Intent answer) {
		// The service is created and started directly on the answer intent, with no broadcast in
		// between.
		ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, answer).create().startCommand(0, 1);
		// onHandleIntent runs on the IntentService worker looper, whose thread is named
		// IntentService[...], not on the main looper. Idling each such looper runs the answer and
		// its server posts before the asserts.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().startsWith("IntentService[")) {
				shadowOf(looper).idle();
			}
		}
		// Destroying the service quits its worker looper, so the next answer gets a new service
		// and looper.
		service.destroy();
	}

	private void registered(String registrationId) {
		pushServiceAnswers(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", registrationId));
	}

	private boolean registeredOnServer() {
		// The flag sits under the onServer key in the library's preferences file and is read
		// directly.
		return app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getBoolean("onServer", false);
	}

	@Test
	public void registrationReachesThePushServiceAndTheGameServer() {
		AndroidBridge.registerServerPush();
		idle();
		// After idle the bridge call has run and started the push service with the sender id and
		// an app PendingIntent.
		Intent request = nextService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals(GCMRegistrar.GSF_PACKAGE, request.getPackage());
		assertEquals("1234", request.getStringExtra("sender"));
		assertTrue(request.getParcelableExtra("app") instanceof PendingIntent);
		// The status reads "on" right after asking, before the push service answers.
		assertEquals("on", GCMUtil.getGCMStatus(app));

		registered("reg-1");
		// The server keeps token, udid, lang and device under the registration id.
		assertEquals(Map.of("token", "reg-1", "udid", "9A3F", "lang", "jp", "device", "android"), server.devices.get("reg-1"));
		assertTrue(registeredOnServer());
		assertEquals("reg-1", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void registrationWithoutThePushServiceThrowsAndSetsNoStatus() {
		shadowOf(app.getPackageManager()).deletePackage(GCMRegistrar.GSF_PACKAGE);
		// Called directly on the activity, so checkDevice's exception reaches the test instead of
		// a looper task.
		assertThrows(UnsupportedOperationException.class, () -> GCMUtil.registerGCM(game));
		// The throw comes before any status is written or request started.
		assertNull(GCMUtil.getGCMStatus(app));
		assertNull(nextService());
	}

	@Test
	public void messageShowsThePopUpWhoseViewOpensTheGameAndCloseOnlyCloses() {
		// GCMIntentService copies these extras into GCMMessage, and the pop-up shows them as title
		// and message.
		pushServiceAnswers(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "News").putExtra("message", "A new stage"));
		Intent show = nextActivity();
		assertEquals(GCMPopUpActivity.class.getName(), show.getComponent().getClassName());
		GCMPopUpActivity popUp = Robolectric.buildActivity(GCMPopUpActivity.class, show).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("News", shadowOf(dialog).getTitle().toString());
		assertEquals("A new stage", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(popUp.isFinishing());
		assertEquals(CandyPlayJpAndroid.class.getName(), nextActivity().getComponent().getClassName());

		// The same intent builds a second pop-up; its negative button only closes it.
		popUp = Robolectric.buildActivity(GCMPopUpActivity.class, show).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(popUp.isFinishing());
		assertNull(nextActivity());
	}

	@Test
	public void unregistrationTakesTheDeviceOffTheServer() {
		// With no stored id, unregistering starts no request.
		GCMUtil.unregisterGCM(game);
		assertNull(nextService());
		registered("reg-2");
		GCMUtil.unregisterGCM(game);
		Intent request = nextService();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", request.getAction());
		assertEquals(GCMRegistrar.GSF_PACKAGE, request.getPackage());

		// The unregistered answer clears the stored id, and GCMIntentService removes the old id
		// from the server.
		pushServiceAnswers(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", PACKAGE));
		assertNull(server.devices.get("reg-2"));
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertFalse(registeredOnServer());
	}

	@Test
	public void unregistrationWithAWrongPasswordLeavesTheDevice() {
		registered("reg-3");
		GCMUtil.setApiNamePassword("user", "wrong");
		// The server refuses the removal, so the device stays listed and the on-server flag stays
		// true.
		pushServiceAnswers(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", PACKAGE));
		assertEquals("reg-3", server.devices.get("reg-3").get("token"));
		assertTrue(registeredOnServer());
	}
}
