/*
 * Static logging front end over android.util.Log with a single tag. A call writes to logcat only
 * when debug is enabled and logLevel reaches that call's threshold: info 1, error 2, debug 4,
 * verbose 5. The reportError variants also queue a LogErrorTask through TaskManager, whatever the
 * debug flag or level, but only after enableDebugLog has stored a context.
 */
package com.moengage.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.moengage.core.executor.TaskManager;

public class Logger {
    private final static String TAG = "MoEngage_v9102";
    /**
     * At the default of 2, only info and error output passes once debug is on; verbose needs 5.
     */
    private static int logLevel = 2;
	/**
	 * Stays null until enableDebugLog succeeds, and while it is null no error report is queued.
	 */
	private static Context context;
	private static boolean debugEnabled = false;

	public static void logVerbose(String message) {
		if (isDebugEnabled() && logLevel >= 5) Log.v(TAG, message);
	}

	public static void logDebug(String message) {
        if (isDebugEnabled() && logLevel >= 4) Log.d(TAG, message);
    }

	public static void logDebugWithError(String message, Throwable throwable) {
		if (isDebugEnabled() && logLevel >= 4) Log.d(TAG, message, throwable);
	}

	public static void logInfo(String message) {
		if (isDebugEnabled() && logLevel >= 1) Log.i(TAG, message);
	}

	public static void logError(String message) {
		if (isDebugEnabled() && logLevel >= 2) Log.e(TAG, message);
	}

	public static void logErrorWithError(String message, Throwable t) {
		if (isDebugEnabled() && logLevel >= 2) Log.e(TAG, message, t);
	}

	public static void reportError(String errorMessage) {
		if (context != null) {
			LogErrorTask task = new LogErrorTask(context, errorMessage, null, "error");
			TaskManager.getInstance().addTaskToQueue(task);
		}
		if (isDebugEnabled() && logLevel >= 2) Log.e(TAG, errorMessage);
	}

	public static void reportErrorWithError(String errorMessage, Throwable e) {
		if (context != null) {
			LogErrorTask task = new LogErrorTask(context, errorMessage, e, "error");
			TaskManager.getInstance().addTaskToQueue(task);
		}
		if (isDebugEnabled() && logLevel >= 2) Log.e(TAG, errorMessage, e);
	}

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	public static void enableDebugLog(Context context) {
		if (context != null) {
			try {
				// Either a debuggable app build or the stored debug-log preference turns logging
				// on. The context is stored only if this line does not throw.
				setDebugEnabled((0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) || PreferencesHelper.getInstance(context).isDebugLogEnabled());
				Logger.context = context;
			} catch (Exception e) {
				logErrorWithError("Logger : enableDebugLog", e);
			}
		}
	}

	public static void setDebugEnabled(boolean debugEnabled) {
		// A later enableDebugLog call recomputes this flag and replaces any value set here.
		Logger.debugEnabled = debugEnabled;
	}
}
