/*
 * Process-wide wrapper over one private SharedPreferences file named by a string resource. Missing
 * keys read as "" or false. Writes use commit and return whether they were stored, except clear,
 * which applies asynchronously and reports nothing.
 */
package com.vellelor.mobileapp.selfnamebase.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.vellelor.mobileapp.selfnamebase.R;

public class PreferenceManager {

    /**
     * The instance keeps only SharedPreferences taken from the application context, so the static
     * field holds no Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static PreferenceManager instance;
    private final SharedPreferences preferences;

    private PreferenceManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(
                context.getString(R.string.preference_name), Context.MODE_PRIVATE);
    }

    /**
     * synchronized so concurrent first calls build a single instance. The context passed on later
     * calls is ignored.
     */
    public static synchronized PreferenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceManager(context);
        }
        return instance;
    }

    private String getString(String key) {
        return preferences.getString(key, "");
    }

    private boolean setString(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    private boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    private boolean setBoolean(String key, boolean value) {
        return preferences.edit().putBoolean(key, value).commit();
    }

    public boolean has(String key) {
        return preferences.contains(key);
    }

    public void clear() {
        preferences.edit().clear().apply();
    }

    public boolean remove(String key) {
        return preferences.edit().remove(key).commit();
    }

    public String getUserId() {
        return getString("user_id");
    }

    public String getFcmToken() {
        return getString("fcm_token");
    }

    public boolean setFcmToken(String value) {
        return setString("fcm_token", value);
    }

    public boolean isPermissionChecked(String key) {
        return getBoolean(key);
    }

    /**
     * Only ever stores true. Calling remove(key) makes isPermissionChecked return false again.
     */
    public boolean setPermissionChecked(String key) {
        return setBoolean(key, true);
    }
}
