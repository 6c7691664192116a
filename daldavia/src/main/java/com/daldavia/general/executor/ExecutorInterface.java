package com.daldavia.general.executor;

/**
 * A long-running job that a PullOfExecutorWorkers runs and can stop.
 */
public interface ExecutorInterface {

    /**
     * Does the job; returns when it is done or stopped.
     */
    void execute();

    /**
     * Asks a running execute() to end soon.
     */
    void stop();
}
