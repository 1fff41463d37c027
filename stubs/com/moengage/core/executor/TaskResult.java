/*
 * Stand-in for the engagement SDK's internal com.moengage.core.executor.TaskResult: the outcome
 * of an SDKTask; unsuccessful until the task says otherwise.
 */
package com.moengage.core.executor;

public class TaskResult {

    private boolean success;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
