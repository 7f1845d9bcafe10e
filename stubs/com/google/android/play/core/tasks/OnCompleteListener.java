package com.google.android.play.core.tasks;

/** Stand-in for Play's asset delivery: told when a {@link Task} is done, failed or not. */
public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
