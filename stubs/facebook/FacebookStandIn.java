/*
 * Sign-in shows no screen and accepts only the test's account. Posts, shares and installs reach no
 * server and only fill these lists.
 */
package facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Facebook sign-in and sharing (Facebook's SDK and service are not here). It signs in
 * only the account that a test's own call sets, answering on a later turn of the main looper;
 * each session gets a fresh token and an expiry date and stays saved until logout. What is posted,
 * shared and published is kept for reading.
 */
public final class FacebookStandIn {
	public static final long SESSION_DAYS = 60;

	public static final class Session {
		public final String id;
		public final String name;
		public final String token = UUID.randomUUID().toString();
		public final Date expires = new Date(System.currentTimeMillis() + SESSION_DAYS * 24 * 60 * 60 * 1000);

		Session(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public interface LoginCallback {
		/* session is null when the sign-in is refused */
		void onAnswer(Session session);
	}

	public static final List<List<String>> posts = new ArrayList<List<String>>();
	public static final List<List<String>> shares = new ArrayList<List<String>>();
	public static final List<String> installs = new ArrayList<String>();
	private static String accountId;
	private static String accountName;
	private static boolean cancelPosts;
	private static Session saved;

	private FacebookStandIn() {
	}

	/* a test's own calls */
	public static void setAccount(String id, String name) {
		accountId = id;
		accountName = name;
	}

	public static void setPostsCancelled(boolean cancelled) {
		cancelPosts = cancelled;
	}

	public static void reset() {
		setAccount(null, null);
		cancelPosts = false;
		saved = null;
		posts.clear();
		shares.clear();
		installs.clear();
	}

	/* the app's calls */
	public static void login(final LoginCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				saved = accountId == null ? null : new Session(accountId, accountName);
				callback.onAnswer(saved);
			}
		});
	}

	/* the saved session, reopened without asking, or null */
	public static Session openSaved() {
		return saved;
	}

	public static void logout() {
		saved = null;
	}

	/* true when posted, false when the user cancelled */
	public static boolean post(Session session, String friendId, String link, String description, String name) {
		if (cancelPosts) {
			return false;
		}
		posts.add(List.of(session.id, friendId, link, description, name));
		return true;
	}

	public static void publishAction(Session session, String action, String link, String path) {
		shares.add(List.of(session.id, action, link, path));
	}

	public static void publishInstall(String appId) {
		installs.add(appId);
	}
}
