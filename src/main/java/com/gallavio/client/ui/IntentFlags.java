package com.gallavio.client.ui;

import android.content.Intent;

public class IntentFlags {
    /**
     * CLEAR_TASK only takes effect together with NEW_TASK, so both flags are added.
     */
    public static void addNewTaskFlags(Intent intent) {
        // start the activity in a new, cleared task
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
