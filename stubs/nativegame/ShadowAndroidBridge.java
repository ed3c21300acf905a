/*
 * Shadows AndroidBridge so that each native callback only appends to the static calls list, as
 * "name" or "name[arg, ...]". A String[] argument prints nested, such as
 * "getPurchaseListSuccessWithInfo[[a, b]]".
 */
package nativegame;

import com.ea.AndroidBridge.AndroidBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native game (libgame, C++, not in this project): a Robolectric shadow that
 * receives AndroidBridge's native callbacks and keeps each one, as "name" or "name[arg, ...]", for reading.
 */
@Implements(AndroidBridge.class)
public class ShadowAndroidBridge {
	public static final List<String> calls = new ArrayList<String>();

	private static void received(String name, Object... args) {
		calls.add(args.length == 0 ? name : name + Arrays.deepToString(args));
	}

	@Implementation
	protected static void androidInAppBillingFailedSetup() {
		received("androidInAppBillingFailedSetup");
	}

	@Implementation
	protected static void facebookDidLogoutSuccess() {
		received("facebookDidLogoutSuccess");
	}

	@Implementation
	protected static void facebookDidLoginFailed() {
		received("facebookDidLoginFailed");
	}

	@Implementation
	protected static void postToFacebookWallDidFail() {
		received("postToFacebookWallDidFail");
	}

	@Implementation
	protected static void postToFacebookWallDidCancel() {
		received("postToFacebookWallDidCancel");
	}

	@Implementation
	protected static void postToFacebookWallDidSuccess() {
		received("postToFacebookWallDidSuccess");
	}

	@Implementation
	protected static void inAppPurchaseDidFail() {
		received("inAppPurchaseDidFail");
	}

	@Implementation
	protected static void inAppPurchaseDidSuccess() {
		received("inAppPurchaseDidSuccess");
	}

	@Implementation
	protected static void loginSuccessWithInfo(String fbID, String fbName, String fbDate, String fbAccessToken) {
		received("loginSuccessWithInfo", fbID, fbName, fbDate, fbAccessToken);
	}

	@Implementation
	protected static void getPurchaseListSuccessWithInfo(String[] productInfo) {
		received("getPurchaseListSuccessWithInfo", (Object) productInfo);
	}
}
