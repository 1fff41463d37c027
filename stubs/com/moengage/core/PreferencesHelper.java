/*
 * Stand-in for the engagement SDK's internal com.moengage.core.PreferencesHelper: the SDK's
 * flags, kept in the app's SharedPreferences file "moe_sdk_prefs". Opt-outs and debug logging
 * are off until set there.
 */
package com.moengage.core;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {

    private static final String PREF_NAME = "moe_sdk_prefs";
    private static final String KEY_DEVICE_REGISTERED = "device_registered";
    private static final String KEY_DEVICE_ADD_STATE = "device_add_state";
    private static final String KEY_EXISTING_USER = "existing_user";
    private static final String KEY_PUSH_OPTED_OUT = "push_opted_out";
    private static final String KEY_IN_APP_OPTED_OUT = "in_app_opted_out";
    private static final String KEY_DATA_TRACKING_OPTED_OUT = "data_tracking_opted_out";
    private static final String KEY_DEBUG_LOG_ENABLED = "debug_log_enabled";

    private static PreferencesHelper instance;

    private final SharedPreferences preferences;

    private PreferencesHelper(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferencesHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesHelper(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isDeviceRegistered() {
        return preferences.getBoolean(KEY_DEVICE_REGISTERED, false);
    }

    public void setDeviceRegistered(boolean registered) {
        preferences.edit().putBoolean(KEY_DEVICE_REGISTERED, registered).apply();
    }

    public void setDeviceAddState(int state) {
        preferences.edit().putInt(KEY_DEVICE_ADD_STATE, state).apply();
    }

    public void setExistingUser(boolean existing) {
        preferences.edit().putBoolean(KEY_EXISTING_USER, existing).apply();
    }

    public boolean isPushOptedOut() {
        return preferences.getBoolean(KEY_PUSH_OPTED_OUT, false);
    }

    public boolean isInAppOptedOut() {
        return preferences.getBoolean(KEY_IN_APP_OPTED_OUT, false);
    }

    public boolean isDataTrackingOptedOut() {
        return preferences.getBoolean(KEY_DATA_TRACKING_OPTED_OUT, false);
    }

    public boolean isDebugLogEnabled() {
        return preferences.getBoolean(KEY_DEBUG_LOG_ENABLED, false);
    }
}
