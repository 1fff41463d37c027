/*
 * Registers the device with the backend: it builds the default request parameters, adds a "meta"
 * object holding the user's opt-in preferences, and sends the result. Only when the send reports
 * success does it mark the device as registered in preferences, save the device-add state and
 * notify the SDK state manager. It runs through the SDK task executor and needs the network.
 */
package com.moengage.core;

import android.content.Context;

import com.moengage.core.executor.SDKTask;
import com.moengage.core.executor.TaskResult;

import org.json.JSONObject;

public class DeviceAddTask extends SDKTask {

    public DeviceAddTask(Context context) {
        super(context);
    }

    @Override
    public TaskResult execute() {
        Logger.logVerbose("DeviceAddTask execution started");

        try {
            JSONObject data = RequestUtils.getDefaultParams(context);
            // Default parameters may come back null, so an empty object is used and the meta block
            // can still be sent.
            if(data==null){
                data = new JSONObject();
            }
            JSONObject sdkMeta = getSdkMeta();
            if(sdkMeta!=null) data.put("meta", sdkMeta);
            // If the send returns false or anything throws, none of the state below is written,
            // and success is not set here.
            if (ApiManager.sendDeviceAdd(context, data)) {
                PreferencesHelper.getInstance(context).setDeviceRegistered(true);
                RequestUtils.saveDeviceAddState(context, 1);
                SdkStateManager.getInstance(context).onDeviceAdded();
                taskResult.setSuccess(true);
            }
        }catch (Exception e) {
            Logger.logError("DeviceAddTask execute() : ");
        }

        Logger.logVerbose("DeviceAddTask execution completed");
        return taskResult;
    }

    /**
     * @return {@code true} if the task requires a network call
     */
    @Override
    public boolean isNetworkRequired() {
        return true;
    }

    @Override
    public String getTag() {
        return "DEVICE_ADD";
    }

    private JSONObject getSdkMeta() {
        try {
            JSONObject sdkMeta = new JSONObject();
            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(context);
            JSONObject devicePref = new JSONObject();
            // The stored flags are opt-outs and the payload records permission, so each value is
            // inverted: a user who opted out of push sends push_p false.
            devicePref.put("push_p", !preferencesHelper.isPushOptedOut());
            devicePref.put("in_app_p", !preferencesHelper.isInAppOptedOut());
            devicePref.put("e_t_p", !preferencesHelper.isDataTrackingOptedOut());
            // Three keys were always just added, so dev_pref is always attached and sdkMeta is
            // non-null unless a put throws.
            if (devicePref.length() != 0) sdkMeta.put("dev_pref", devicePref);
            return sdkMeta.length() != 0 ? sdkMeta : null;
        } catch (Exception e) {
            Logger.reportErrorWithError("CreatingDataBatchTask: getSDKMeta() ", e);
        }
        return null;
    }
}
