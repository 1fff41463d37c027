/*
 * Stand-in for the engagement SDK's internal com.moengage.core.executor.SDKTask: a job the SDK
 * runs on its TaskManager (e.g. the project's com.moengage.core.DeviceAddTask).
 */
package com.moengage.core.executor;

import android.content.Context;

public abstract class SDKTask {

    protected Context context;
    /**
     * The result execute() fills in and returns.
     */
    protected TaskResult taskResult;

    public SDKTask(Context context) {
        this.context = context;
        this.taskResult = new TaskResult();
    }

    /**
     * Runs on the TaskManager's thread, never on the main thread.
     */
    public abstract TaskResult execute();

    /**
     * @return {@code true} if the task requires a network call
     */
    public abstract boolean isNetworkRequired();

    public abstract String getTag();
}
