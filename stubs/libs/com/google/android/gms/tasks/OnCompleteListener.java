/*
 * Stand-in for the Play services Tasks API (see Task): called when a task has finished, whether it
 * succeeded or failed.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
