package com.lorbezo.API.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * AsyncTask that hands its work to an OnLoadListener. The listener's worker method runs on the
 * executor; results, progress and cancellation come back on the main thread. Each call gets the
 * task itself, so a listener shared by several tasks can tell which one was cancelled; the tag
 * names the task.
 */
public class AsyncTaskWrapper<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /** Long-running tasks (UART receive, downloads) each get their own thread from this pool. */
    public static final Executor THREAD_POOL_CACHED = Executors.newCachedThreadPool();

    private Object taskTag;
    private OnLoadListener<Params, Progress, Result> listener;

    public void setTaskTag(Object tag) {
        taskTag = tag;
    }

    public void setOnTaskListener(OnLoadListener<Params, Progress, Result> listener) {
        this.listener = listener;
    }

    /**
     * Called from the worker; the listener's onProgress follows on the main thread.
     */
    @SafeVarargs
    public final void updateProgress(Progress... values) {
        publishProgress(values);
    }

    public boolean hasCancelled() {
        return isCancelled();
    }

    /**
     * Cancels the task and interrupts its worker. onCancel replaces onResult.
     */
    public void cancle() {
        cancel(true);
    }

    @Override
    protected Result doInBackground(Params... params) {
        return listener.onWorkerThread(this, params);
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        listener.onProgress(this, values);
    }

    @Override
    protected void onPostExecute(Result result) {
        listener.onResult(this, result);
    }

    @Override
    protected void onCancelled() {
        listener.onCancel(this);
    }

    public abstract static class OnLoadListener<Params, Progress, Result> {
        public abstract Result onWorkerThread(Object task, Params... params);

        public abstract void onResult(Object task, Result result);

        public void onProgress(Object task, Progress... values) {
        }

        public void onCancel(Object task) {
        }
    }
}
