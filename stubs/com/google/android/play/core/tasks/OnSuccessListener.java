/*
 * Stand-in for Play Core's task listener (com.google.android.play:core), which is not served here.
 * Only the members that the app calls are here.
 */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
