package com.google.android.play.core.tasks;

/** Stand-in for Play's asset delivery: thrown by {@link Task#getResult()} when the task failed. */
public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
