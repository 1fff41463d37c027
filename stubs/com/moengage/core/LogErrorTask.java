/*
 * Stand-in for the engagement SDK's internal com.moengage.core.LogErrorTask, queued by Logger's
 * reportError calls to send an error report to the SDK's server. There is no server, so the
 * report is not sent and the task ends unsuccessful.
 */
package com.moengage.core;

import android.content.Context;

import com.moengage.core.executor.SDKTask;
import com.moengage.core.executor.TaskResult;

public class LogErrorTask extends SDKTask {

    private final String message;
    private final Throwable throwable;
    private final String level;

    public LogErrorTask(Context context, String message, Throwable throwable, String level) {
        super(context);
        this.message = message;
        this.throwable = throwable;
        this.level = level;
    }

    @Override
    public TaskResult execute() {
        Logger.logVerbose("LogErrorTask: no server, not sent: " + level + " " + message
                + (throwable != null ? " " + throwable : ""));
        return taskResult;
    }

    @Override
    public boolean isNetworkRequired() {
        return true;
    }

    @Override
    public String getTag() {
        return "LOG_ERROR";
    }
}
