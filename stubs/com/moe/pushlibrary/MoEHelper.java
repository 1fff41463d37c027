/*
 * Stand-in for the engagement SDK's helper com.moe.pushlibrary.MoEHelper. Plain: events and user
 * attributes stay on the device (events in the log, attributes in memory); nothing is sent.
 * The first getInstance call registers the app with the stand-in SDK: the SDK's device-add step
 * (com.moengage.core.DeviceAddTask) is queued on its TaskManager until the device is registered.
 */
package com.moe.pushlibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.moengage.core.DeviceAddTask;
import com.moengage.core.Logger;
import com.moengage.core.PreferencesHelper;
import com.moengage.core.executor.TaskManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MoEHelper {

    private static final String USER_ATTRIBUTE_UNIQUE_ID = "USER_ATTRIBUTE_UNIQUE_ID";

    private static MoEHelper instance;

    private final Context context;
    private final Map<String, Object> userAttributes = new HashMap<>();
    private int startedActivities;

    private MoEHelper(Context context) {
        this.context = context;
        Logger.enableDebugLog(context);
        if (!PreferencesHelper.getInstance(context).isDeviceRegistered()) {
            TaskManager.getInstance().addTaskToQueue(new DeviceAddTask(context));
        }
    }

    public static synchronized MoEHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MoEHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void trackEvent(String action, JSONObject attributes) {
        Logger.logVerbose("MoEHelper trackEvent(): " + action + " " + attributes);
    }

    /**
     * Tells the SDK whether this install is an update of an app that was already in use (true)
     * or a fresh install (false). Kept in the SDK's preferences.
     */
    public void setExistingUser(boolean existing) {
        PreferencesHelper.getInstance(context).setExistingUser(existing);
    }

    public void setUniqueId(int uniqueId) {
        setUserAttribute(USER_ATTRIBUTE_UNIQUE_ID, uniqueId);
    }

    public synchronized void setUserAttribute(String name, String value) {
        userAttributes.put(name, value);
    }

    public synchronized void setUserAttribute(String name, int value) {
        userAttributes.put(name, value);
    }

    /**
     * With onStop, counts the app's started activities: the app is in the foreground while the
     * count is above zero.
     */
    public void onStart(Activity activity) {
        startedActivities++;
        Logger.logVerbose("MoEHelper onStart(): " + activity.getClass().getSimpleName() + ", started " + startedActivities);
    }

    public void onStop(Activity activity) {
        startedActivities = Math.max(0, startedActivities - 1);
        Logger.logVerbose("MoEHelper onStop(): " + activity.getClass().getSimpleName() + ", started " + startedActivities);
    }

    /**
     * The stand-in shows no in-app messages, so a resumed activity has none to show.
     */
    public void onResume(Activity activity) {
        Logger.logVerbose("MoEHelper onResume(): " + activity.getClass().getSimpleName());
    }

    /**
     * The stand-in shows no in-app messages, so an activity has no SDK state to save.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * See onSaveInstanceState: nothing to restore.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
