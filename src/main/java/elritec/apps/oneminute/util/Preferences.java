/*
 * Centralizes access to one private SharedPreferences file named by SHARED_PREFERENCE_NAME. Every
 * getter, remove and toggle opens that same file, so a value written under one of these keys is
 * visible to every other caller. Writes go through commit(), which saves to storage before
 * returning. Reads return the caller's default when a key is absent.
 */
package elritec.apps.oneminute.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Handles statics keys and persistence for values stored in SharedPreference for commonly-used 
 * values associated with the main Oneminute application.
 */
public class Preferences {
	/**
	 * Name of the backing preferences file; changing it would leave values already stored under
	 * the old name unreachable through this class.
	 */
	public static final String SHARED_PREFERENCE_NAME = "1minapp";
	public static final String KEY_REQUEST_USER_TOKEN = "requestUserToken";
	public static final String KEY_COMPLETED_ON_BOARDING = "completedOnBoarding";
	public static final String KEY_LAST_NOTIFICATION_MILLIS = "lastNotificationMillis";
	public static final String KEY_LAST_NOTIFICATION_ARRIVED_MILLIS = "lastNotificationArrivedMillis";
	public static final String KEY_LAST_NOTIFICATION_EXPIRE_MILLIS = "lastNotificationExpireMillis";
	public static final String KEY_LAST_NOTIFICATION_EXPIRED = "lastNotificationExpired";
	public static final String KEY_LAST_NOTIFICATION_ID = "lastNotificationId";
	public static final String KEY_POST_NOTIFICATION_EXISTS_ON_STATUS_BAR = "postNotificationExistsOnStatusbar";
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_TRIED_FIRST_ONEMINUTE = "triedFirstOneMinute";
	public static final String KEY_GCM_REGISTRATION_ID = "registrationId";
	public static final String KEY_APP_VERSION = "appVersion";
	public static final String KEY_POST_NOTIFICATION_ENABLED = "postNotificationEnabled";
	public static final String KEY_LIKE_NOTIFICATION_ENABLED = "likeNotificationEnabled";
	public static final String KEY_LIKE_NOTIFICATION_ACK_NEEDED = "likeNotificationAckNeeded";
	public static final String KEY_MY_LIKED_COUNT = "myLikedCount";
	public static final String KEY_LAST_MY_FEED_REQUEST = "lastMyFeedRequest";
	public static final String KEY_LAST_FIRSTONEMIN_FEED_REQUEST = "lastFirstOneminFeedRequest";
	public static final String KEY_LAST_HOME_FEED_REQUEST = "lastHomeFeedRequest";
	
	/**
	 * Returns App's default SharedPreference for its 'private' data.
	 */
	public static SharedPreferences getSharedPreferences(Context appContext) {
		// MODE_PRIVATE keeps the file readable only by this app.
		return appContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns a pre-opened editor for accessing the App's default SharedPreferences.
	 */
	public static SharedPreferences.Editor getSharedPreferencesEditor(Context appContext) {
		// Each call returns a fresh Editor, and its changes are saved only once commit() or
		// apply() is called on it.
		return getSharedPreferences(appContext).edit();
	}

	public static boolean getBoolean(Context pApplicationContext, String key, boolean defaultValue) {
		return getSharedPreferences(pApplicationContext).getBoolean(key, defaultValue);
	}

	public static long getLong(Context applicationContext, String key, long defaultValue) {
		return getSharedPreferences(applicationContext).getLong(key, defaultValue);
	}

	public static String getString(Context applicationContext, String key, String defaultValue) {
		return getSharedPreferences(applicationContext).getString(key, defaultValue);
	}
	
	public static void remove(Context appContext, String key) {
		// commit() blocks until the removal is written; removing an absent key changes nothing,
		// and later reads fall back to their defaults.
		getSharedPreferencesEditor(appContext).remove(key).commit();
	}

	/**
	 * Reverses the value of a preference
	 * @return boolean - the new value persisted under the supplied key
	 */
	public static boolean toggleBooleanPreference(Context ctx, String key, boolean oppositeDefaultValue) {
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		// The missing-key default is inverted so that a never-set key flips to
		// oppositeDefaultValue: with oppositeDefaultValue true, the read yields false, so true is
		// stored and returned.
		boolean currentValue = prefs.getBoolean(key, !oppositeDefaultValue);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, !currentValue).commit();
		
		// The result is computed from the value read before the write, not read back from the
		// file.
		return !currentValue;
	}
}
