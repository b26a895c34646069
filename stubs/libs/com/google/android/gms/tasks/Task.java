/*
 * Stand-in for the Play services Tasks API (play-services-tasks is served, but it needs
 * play-services-basement, which also carries the real security provider installer that needs the
 * Play services app): the result of an asynchronous call of the other stand-ins.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    /** The listener runs on the main thread. */
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);
}
