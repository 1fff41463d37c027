/*
 * Stand-in for the engagement SDK's internal com.moengage.core.RequestUtils.
 */
package com.moengage.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestUtils {

    private RequestUtils() {
    }

    /**
     * The parameters every request to the SDK's server carries: platform, OS level, app package
     * and app version. Null when they cannot be read.
     */
    public static JSONObject getDefaultParams(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            JSONObject params = new JSONObject();
            params.put("os", "ANDROID");
            params.put("os_ver", Build.VERSION.SDK_INT);
            params.put("app_id", context.getPackageName());
            params.put("app_ver", packageInfo.versionCode);
            return params;
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            Logger.logErrorWithError("RequestUtils getDefaultParams()", e);
            return null;
        }
    }

    public static void saveDeviceAddState(Context context, int state) {
        PreferencesHelper.getInstance(context).setDeviceAddState(state);
    }
}
