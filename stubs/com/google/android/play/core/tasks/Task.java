package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play's asset delivery: the result of an asynchronous call. Listeners run on the main
 * thread once the task is done, also when they are added after that.
 */
public class Task<ResultT> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean done;
    private ResultT result;
    private Exception failure;

    /** Ends the task with a result, or with a failure when failure is not null. */
    public synchronized void complete(ResultT result, Exception failure) {
        this.result = result;
        this.failure = failure;
        done = true;
        for (Runnable listener : waiting) {
            mainHandler.post(listener);
        }
        waiting.clear();
    }

    public synchronized ResultT getResult() {
        if (!done) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (failure != null) {
            throw new RuntimeExecutionException(failure);
        }
        return result;
    }

    public Task<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
        whenDone(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public Task<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener) {
        whenDone(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    listener.onSuccess(result);
                }
            }
        });
        return this;
    }

    private synchronized void whenDone(Runnable listener) {
        if (done) {
            mainHandler.post(listener);
        } else {
            waiting.add(listener);
        }
    }
}
