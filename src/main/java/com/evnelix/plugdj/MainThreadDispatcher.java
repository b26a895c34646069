/*
 * Runs work on the Android main looper and sends log output to Logcat and Crashlytics. execute
 * runs a Runnable inline when called on the thread that built the dispatcher; otherwise it posts
 * the Runnable to a Handler on the main looper. submit always posts a Callable and returns a
 * ResultFuture that the caller can block on until the task stores a value or an error. Both paths
 * create the Handler on first use and share it.
 */
package com.evnelix.plugdj;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.evnelix.plugdj.utils.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MainThreadDispatcher implements PlugDJ.TaskExecutor, Logger, xyz.pelvitro.dhttp.helper.Logger {

    /**
     * Captured at construction, so if the dispatcher is built off the main thread, execute runs
     * tasks inline on that other thread.
     */
    private Thread mainThread = Thread.currentThread();
    private Handler handler;

    @Override
    public final void execute(Runnable r) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // A call from this thread runs at once, ahead of any tasks already posted.
        if (Thread.currentThread() == mainThread) {
            runSafely(r);
        } else {
            handler.post(() -> runSafely(r));
        }
    }

    @Override
    public <T> Future<T> submit(final Callable<T> call) {
        final ResultFuture<T> future = new ResultFuture<>();
        final Thread thread = Thread.currentThread();
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // This check runs before the task is posted. It throws to the caller, so the error is
        // not delivered through the future.
        if (thread == handler.getLooper().getThread())
            throw new PlugDJ.DeadLockException("Cannot use call on the same thread!");
        handler.post(() -> {
            try {
                T value = call.call();
                future.setValue(value);
            } catch (Exception e) {
                future.setError(e);
            }
        });
        return future;
    }

    private void runSafely(Runnable r) {
        try {
            r.run();
        } catch (Exception e) {
            // Only Exception is caught, so an Error thrown by the task still propagates.
            PlugDJ.logError("runOnMainThread", e);
        }
    }

    @Override
    public void debug(String message) {
        Log.i("plug.dj", message);
        Crashlytics.log("I: "+message);
    }

    @Override
    public void error(String message) {
        Crashlytics.log("D: "+(message == null ? "logged as <null>" : message));
    }

    @Override
    public void log(String message, Throwable throwable) {
        Log.d("plug.dj", "[DHTTP] "+message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        Log.e("plug.dj", message, throwable);
        Crashlytics.logException(throwable);
    }

    /**
     * One-shot future backed by a latch of count one; cancellation is not supported, so cancel
     * always returns false.
     */
    public static class ResultFuture<T> implements Future<T> {

        private final CountDownLatch latch = new CountDownLatch(1);
        private Exception error;
        private T value;

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return latch.getCount() == 0;
        }

        @Override
        public T get() throws InterruptedException {
            latch.await();
            if (error != null)
                throw new RuntimeException(error);
            return value;
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
            // await returns false when the wait expires before setValue or setError counts the
            // latch down.
            if (!latch.await(timeout, unit))
                throw new TimeoutException();
            if (error != null)
                throw new RuntimeException(error);
            return value;
        }

        void setValue(T value) {
            // The value is written before countDown, so a thread returning from await sees it.
            this.value = value;
            latch.countDown();
        }

        void setError(Exception error) {
            this.error = error;
            latch.countDown();
        }
    }

}
