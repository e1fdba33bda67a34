/*
 * Keeps string settings in the default SharedPreferences behind a static in-memory cache, with one
 * lock over both so a get never runs halfway through a set.
 */
package com.tortaro.cordova.hce;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;

public class AccountStorage {
    private static final String TAG = "AccountStorage";

    private static HashMap<String, String> mCache = new HashMap<String, String>();
    private static final Object sAccountLock = new Object();

    static public void set(Context context, String key, String value) {
        synchronized (sAccountLock) {
            Log.i(TAG, "Setting" + key);
            // commit writes the preference synchronously before the cache is updated.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
            mCache.put(key, value);
        }
    }

    static public String get(Context context, String key)
    {
        synchronized (sAccountLock) {
            String value = mCache.get(key);
            // Absent keys are not cached, so each get for one rereads the preferences.
            if (value == null) {
                value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
                if (value != null) {
                    mCache.put(key, value);
                }
            }
            return value;
        }
    }
}
