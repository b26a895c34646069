package com.evnelix.plugdj.utils;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimedLock {

    private AtomicBoolean locked = new AtomicBoolean(true);
    private final Object monitor = new Object();

    private TimedLock() {
    }

    /**
     * Blocks current thread for the specified number of milliseconds or until another thread
     * calls {@link #unlock() unlock}.
     *
     * @param timeout The timeout in milliseconds.
     * @throws TimeoutException If the timeout passed expired before a call to unlock()
     */
    public void await(long timeout) throws TimeoutException {
        synchronized(monitor) {
            try {
                // An unlock() that came first has already cleared the flag: no wait then.
                if (locked.get()) {
                    monitor.wait(timeout);
                }
                if(locked.get()) {
                    throw new TimeoutException("lock() timed out!");
                }
            } catch (InterruptedException e) {
                // might be thrown when the Thread waiting here is interrupted.
                e.printStackTrace();
                Thread.currentThread().interrupt();
                if (locked.get()) {
                    throw new TimeoutException("lock() interrupted!");
                }
            }
        }
    }

    /**
     * Unblocks a previous call to {@link #await(long) await()} no matter the thread that called it.
     */
    public void unlock() {
        synchronized(monitor) {
            locked.set(false);
            monitor.notifyAll();
        }
    }

    /**
     * Creates a new lock.
     *
     * @return A lock to be used like a regular lock but with timeouts.
     */
    public static TimedLock create() {
        return new TimedLock();
    }
}
