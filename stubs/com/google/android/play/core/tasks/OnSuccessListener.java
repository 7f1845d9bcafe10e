package com.google.android.play.core.tasks;

/** Stand-in for Play's asset delivery: told the result of a {@link Task} that succeeded. */
public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
