/*
 * Stand-in for the engagement SDK's internal com.moengage.core.executor.TaskManager: runs the
 * queued SDKTasks one after another, in queue order, on one background thread.
 */
package com.moengage.core.executor;

import com.moengage.core.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager {

    private static TaskManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TaskManager() {
    }

    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    public void addTaskToQueue(final SDKTask task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                TaskResult result = task.execute();
                Logger.logVerbose("TaskManager: " + task.getTag() + " done, success: "
                        + (result != null && result.isSuccess()));
            }
        });
    }
}
