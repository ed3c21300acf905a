package com.ea.AndroidBridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.selmerex.candyplay.jp.CandyPlayJpAndroid;

import billing.BillingStandIn;
import facebook.FacebookStandIn;
import nativegame.ShadowAndroidBridge;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Collections;
import java.util.List;

/**
 * Launches the game as the launcher does; tests then call AndroidBridge as the native game does
 * and read its native callbacks from the native-game stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	protected static final String PACKAGE = "com.selmerex.candyplay.jp";
	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same static list the shadow appends to, shared by every test, which is why launchGame
	 * clears it.
	 */
	protected final List<String> nativeCalls = ShadowAndroidBridge.calls;
	/**
	 * Not final, so a test can build a new activity into it to act out a restart.
	 */
	protected CandyPlayJpAndroid game;

	@Before
	public void launchGame() {
		// Static state outlives a test, so it is reset before the new activity is built and can
		// call into it.
		ShadowAndroidBridge.calls.clear();
		FacebookStandIn.reset();
		BillingStandIn.reset();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(PACKAGE);
		game = Robolectric.buildActivity(CandyPlayJpAndroid.class, launch).setup().get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected Intent nextActivity() {
		// Each call takes one intent off the started-activities queue and gives null once it is
		// empty.
		return shadowOf(app).getNextStartedActivity();
	}

	protected Intent nextService() {
		return shadowOf(app).getNextStartedService();
	}

	/* the running tasks as the device reports them: one, with the given package's activity on top */
	protected void setTopPackage(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Only the package matters here; the class name is derived from it.
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/* as on a device, getRunningTasks gives at most maxNum tasks */
	@Implements(ActivityManager.class)
	public static class ShadowDeviceTasks extends ShadowActivityManager {
		@Implementation
		protected List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
			List<ActivityManager.RunningTaskInfo> tasks = super.getRunningTasks(maxNum);
			// Caps the list at maxNum, so asking for one task gives only the top one; an empty
			// list stays empty.
			return tasks.subList(0, Math.min(maxNum, tasks.size()));
		}
	}
}
