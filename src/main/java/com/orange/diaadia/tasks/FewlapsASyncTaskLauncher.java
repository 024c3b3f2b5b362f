package com.orange.diaadia.tasks;

/**
 * defines all interface methods to call by task
 */
public interface FewlapsASyncTaskLauncher
{
    /**
     * executeSync holds the task's work; the other two report success or an exception.
     */
    public void executeSync();

    public void executeAsyncOk();

    public void executeAsyncError(Exception exc);

}
