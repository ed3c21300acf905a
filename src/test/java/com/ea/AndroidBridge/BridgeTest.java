/*
 * Covers the bridge calls outside Facebook, billing and push: device facts, links, quitting,
 * backgrounding and the reminders. Reminder tests start CandyService with the intent the bridge
 * call sent and set the package on top. They then advance the main looper's clock and read the msg
 * extra of each pop-up the service starts. Pop-up tests build ServicePopUpActivity directly, press
 * a dialog button and check which activity was started next.
 */
package com.ea.AndroidBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.selmerex.candyplay.jp.AndroidConfig;
import com.selmerex.candyplay.jp.CandyPlayJpAndroid;
import com.selmerex.candyplay.jp.service.CandyService;
import com.selmerex.candyplay.jp.service.ServicePopUpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

public class BridgeTest extends GameTest {
	/**
	 * The weekly text for language tag 1, which these tests treat as English.
	 */
	private static final String WEEKLY_EN = "This week's tournament has started! Get a high score and challenge your friends now.";

	@Test
	public void startOpensTheGameAndReadiesTheBridge() {
		// The manifest must name CandyPlayJpAndroid as the launcher activity, and onCreate must
		// have stored this instance as mainContext.
		assertEquals(CandyPlayJpAndroid.class.getName(), app.getPackageManager().getLaunchIntentForPackage(PACKAGE).getComponent().getClassName());
		assertSame(game, AndroidConfig.mainContext);
		AndroidBridge.appToBackground();
		idle();
		assertTrue(shadowOf(game).isTaskMovedToBack());
	}

	@Test
	public void deviceFacts() {
		// Spaces and lower case are deliberate: getAndroidUDID must trim and upper-case, giving
		// "9A3F" from " 9a3f ".
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, " 9a3f ");
		assertFalse(AndroidBridge.isJailBroken());
		assertEquals("9A3F", AndroidBridge.getAndroidUDID());
		// The suffix follows "v" and the version name, so 1.0 with "_dev" gives "v1.0_dev".
		assertEquals("v1.0_dev", AndroidBridge.getAppVersion("_dev"));
		assertEquals("1.0", AndroidBridge.getAppVersionNumOnly());
	}

	@Test
	public void openURLWithAddressStr() {
		AndroidBridge.openURLWithAddressStr("http://example.com/news");
		Intent opened = nextActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com/news", opened.getDataString());
	}

	@Test
	public void facebookPageOpensTheBrowserWithoutTheAppAndTheAppWithIt() {
		// Without the com.facebook.katana package the web URL opens; once that package is
		// installed, the fb: URI opens instead.
		AndroidBridge.openCandyPlayFacebookPage("fb://page/1", "https://www.facebook.com/1");
		assertEquals("https://www.facebook.com/1", nextActivity().getDataString());
		PackageInfo facebookApp = new PackageInfo();
		facebookApp.packageName = "com.facebook.katana";
		shadowOf(app.getPackageManager()).installPackage(facebookApp);
		AndroidBridge.openCandyPlayFacebookPage("fb://page/1", "https://www.facebook.com/1");
		assertEquals("fb://page/1", nextActivity().getDataString());
	}

	@Test
	public void quitAppFinishesTheGameAndEndsItsProcess() {
		AndroidBridge.quitApp();
		idle();
		assertTrue(game.isFinishing());
		// ShadowProcess records the kill by pid instead of ending the test run.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/* starts CandyService as the bridge call asks, with the given running tasks */
	private void startReminders(int minute, int language, String topPackage) {
		AndroidBridge.setLocalPushWithWeeklyCountDownMinute(minute, language);
		idle();
		Intent start = nextService();
		assertEquals(CandyService.class.getName(), start.getComponent().getClassName());
		// Set before the service is created, so the service sees this package on top until a test
		// calls setTopPackage again.
		setTopPackage(topPackage);
		// Delivers the bridge's own intent with start id 1, as the system would after
		// startService.
		Robolectric.buildService(CandyService.class, start).create().startCommand(0, 1);
	}

	/**
	 * Returns the msg extra of the next started activity, or null when none was started; any other
	 * activity class fails the assertion.
	 */
	private String nextPopUp() {
		Intent popUp = nextActivity();
		if (popUp == null) {
			return null;
		}
		assertEquals(ServicePopUpActivity.class.getName(), popUp.getComponent().getClassName());
		return popUp.getStringExtra("msg");
	}

	@Test
	public void weeklyReminderAtMinutePlusTenHoursThenThreeDayOneInEnglish() {
		startReminders(30, 1, "com.android.launcher");
		// Minute 30 fires at 10 h 30 min: after 10 h 29 min there is no pop-up, and one more
		// minute brings the weekly text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(10).plusMinutes(29));
		assertNull(nextPopUp());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(WEEKLY_EN, nextPopUp());
		// Three days after the weekly reminder a second English message follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(3));
		assertEquals("Where are you, my candy buddy? Come back to \u201cCandy Play\u201d!", nextPopUp());
	}

	@Test
	public void noReminderWhileTheGameIsInFrontJapaneseOtherwise() {
		// With language 2 and the game's own package on top, four days pass with no pop-up at all.
		startReminders(0, 2, PACKAGE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(4));
		assertNull(nextPopUp());
		// Once the launcher is on top, one more day brings the Japanese message.
		setTopPackage("com.android.launcher");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
		assertEquals("アメウォークにハマる人が増えてるよ！彼らと遊ぼう！", nextPopUp());
	}

	@Test
	public void reminderPopUpViewOpensTheGameUnlessOpenAndCloseGoesHome() {
		// With the launcher on top, the positive button finishes the pop-up and starts
		// CandyPlayJpAndroid.
		setTopPackage("com.android.launcher");
		Intent show = new Intent(app, ServicePopUpActivity.class).putExtra("msg", WEEKLY_EN);
		ServicePopUpActivity popUp = Robolectric.buildActivity(ServicePopUpActivity.class, show).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(WEEKLY_EN, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(popUp.isFinishing());
		assertEquals(CandyPlayJpAndroid.class.getName(), nextActivity().getComponent().getClassName());

		// With the game's package on top, the same button starts no activity.
		setTopPackage(PACKAGE);
		Robolectric.buildActivity(ServicePopUpActivity.class, show).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull("the game is open already", nextActivity());

		Robolectric.buildActivity(ServicePopUpActivity.class, show).setup();
		// The negative button starts a home-category intent, sending the user to the launcher.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
