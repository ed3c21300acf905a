package com.ea.AndroidBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selmerex.candyplay.jp.CandyPlayJpAndroid;

import facebook.FacebookStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;
import java.util.List;

public class FacebookTest extends GameTest {

	/* signs in the stand-in's account through the bridge and returns the answer the game got */
	private String login() {
		AndroidBridge.loginFacebook();
		idle();
		// Removes the login answer so later assertions see only callbacks made afterwards.
		return nativeCalls.remove(nativeCalls.size() - 1);
	}

	@Test
	public void loginWithAnAccountAndRefusedWithoutOne() {
		AndroidBridge.loginFacebook();
		idle();
		assertEquals(List.of("facebookDidLoginFailed"), nativeCalls);
		assertFalse(AndroidBridge.isFacebookCurrentlyLoggedIn());

		FacebookStandIn.setAccount("42", "Ann");
		AndroidBridge.loginFacebook();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(AndroidBridge.isFacebookLoggingIn());
		idle();
		assertFalse(AndroidBridge.isFacebookLoggingIn());
		assertTrue(AndroidBridge.isFacebookCurrentlyLoggedIn());
		FacebookStandIn.Session session = FacebookStandIn.openSaved();
		// Index 1 because the refused login left its callback at index 0. The saved session is the
		// one just sent, so its expiry and token match.
		assertEquals("loginSuccessWithInfo" + List.of("42", "Ann", session.expires.toString(), session.token), nativeCalls.get(1));
		assertTrue(session.expires.after(new Date()));
	}

	@Test
	public void logoutClosesTheSession() {
		FacebookStandIn.setAccount("42", "Ann");
		login();
		AndroidBridge.logoutFacebook();
		idle();
		assertEquals(List.of("facebookDidLogoutSuccess"), nativeCalls);
		assertFalse(AndroidBridge.isFacebookCurrentlyLoggedIn());
		// Logout also cleared the saved session, so reopening finds nothing and sends no callback.
		AndroidBridge.openFacebookSession();
		idle();
		assertFalse(AndroidBridge.isFacebookCurrentlyLoggedIn());
	}

	@Test
	public void savedSessionReopensWithoutAskingAfterARestart() {
		FacebookStandIn.setAccount("42", "Ann");
		String first = login();
		// No account is set now, so the restart can only log in through the saved session.
		FacebookStandIn.setAccount(null, null);
		game = Robolectric.buildActivity(CandyPlayJpAndroid.class).setup().get();
		assertFalse(AndroidBridge.isFacebookCurrentlyLoggedIn());
		AndroidBridge.openFacebookSession();
		idle();
		// Reopening sends the same text as the first login, token and expiry included.
		assertEquals(List.of(first), nativeCalls);
		assertTrue(AndroidBridge.isFacebookCurrentlyLoggedIn());

		FacebookStandIn.setAccount("42", "Ann");
		// A fresh login creates a new session with a new random token, so the callback text
		// differs.
		assertNotEquals(first, login());
	}

	@Test
	public void postWithASessionWithoutOneAndCancelled() {
		AndroidBridge.postToFriendWallWithFacebookID("7", "http://example.com/play", "Play with me", "Candy");
		idle();
		FacebookStandIn.setAccount("42", "Ann");
		login();
		AndroidBridge.postToFriendWallWithFacebookID("7", "http://example.com/play", "Play with me", "Candy");
		idle();
		FacebookStandIn.setPostsCancelled(true);
		AndroidBridge.postToFriendWallWithFacebookID("8", "http://example.com/play", "Play with me", "Candy");
		idle();
		assertEquals(List.of("postToFacebookWallDidFail", "postToFacebookWallDidSuccess", "postToFacebookWallDidCancel"), nativeCalls);
		// The cancelled post is not recorded, leaving one entry whose first item is the session's
		// id.
		assertEquals(List.of(List.of("42", "7", "http://example.com/play", "Play with me", "Candy")), FacebookStandIn.posts);
	}

	@Test
	public void shareNeedsASessionAndInstallIsPublished() {
		// Without a session the share is dropped with no callback and no record.
		AndroidBridge.shareFacebookWithDict("beat", "http://example.com/level/3", "level/3");
		idle();
		assertTrue(FacebookStandIn.shares.isEmpty());
		FacebookStandIn.setAccount("42", "Ann");
		login();
		AndroidBridge.shareFacebookWithDict("beat", "http://example.com/level/3", "level/3");
		AndroidBridge.publishInstall();
		idle();
		assertEquals(List.of(List.of("42", "beat", "http://example.com/level/3", "level/3")), FacebookStandIn.shares);
		// publishInstall sends the package name and needs no session.
		assertEquals(List.of(PACKAGE), FacebookStandIn.installs);
	}
}
