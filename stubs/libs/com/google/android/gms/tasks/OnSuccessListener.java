/*
 * Stand-in for the Play services Tasks API (see Task): called with the result of a successful
 * task.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
