/*
 * Stand-in for Play Core's in-app review token (com.google.android.play:core), which is not
 * served here. It only says when the review flow was requested. Only the members that the app
 * calls are here.
 */
package com.google.android.play.core.review;

public class ReviewInfo {

    private final long requestedAtMillis;

    ReviewInfo(long requestedAtMillis) {
        this.requestedAtMillis = requestedAtMillis;
    }

    @Override
    public String toString() {
        return "ReviewInfo(stand-in, requested at " + requestedAtMillis + ")";
    }
}
