package com.dev.obat24.tools;

import android.util.Log;

import com.dev.obat24.BuildConfig;

/**
 * The app's log lines. v writes only in a debug build, e always. The one-argument forms log under
 * the app's tag; callers usually put their own getTag() in front of the message.
 */
public class DebugUtils {
    private static final String TAG = "obat24";

    private static DebugUtils debugUtils;

    public void v(String message) {
        v(TAG, message);
    }

    public void v(String tag, String message) {
        if (BuildConfig.DEBUG) {
            Log.v(tag, String.valueOf(message));
        }
    }

    public void e(String message) {
        e(TAG, message);
    }

    public void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    /**
     * The same method as LayoutUtils.doMagic, where the code keeps its one implementation.
     */
    public String doMagic(String word) {
        return LayoutUtils.getInstance().doMagic(word);
    }

    public static DebugUtils getInstance() {
        if (debugUtils == null) {
            debugUtils = new DebugUtils();
        }

        return debugUtils;
    }
}
