/*
 * Turns a broadcast into a launch of the app's startup activity. Callers build the broadcast with
 * createBuilder, which targets this receiver and can carry a widget id. onReceive asks the startup
 * intent factory for the next activity intent, copies every extra from the incoming broadcast onto
 * it, and starts it in a new task.
 */
package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.ui.startupflow.StartupIntentFactory;
import com.gallavio.ui.common.IntentBuilder;

import app.di.ServiceFactory;

public class StartApplicationIntentReceiver extends BroadcastReceiver {

    public static class StartApplicationIntentBuilder extends IntentBuilder {

        protected StartApplicationIntentBuilder(Class activity) {
            super(activity);
        }

        /**
         * Stores the widget as a Serializable under EXTRA_WIDGET_ID and returns the builder so
         * calls can be chained.
         */
        public StartApplicationIntentBuilder setWidgetId(MainScreenController.WidgetId widget) {
            extras.putSerializable("EXTRA_WIDGET_ID", widget);
            return this;
        }
    }

    public static StartApplicationIntentBuilder createBuilder() {
        return new StartApplicationIntentBuilder(StartApplicationIntentReceiver.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        StartupIntentFactory startupIntentFactory = ServiceFactory.createStartupIntentFactory(true, context.getApplicationContext());
        // Set before apply() so that the intent the factory builds leaves out the home extras.
        startupIntentFactory.setAddHomeExtras(false);
        Intent nextIntent = startupIntentFactory.apply(context.getApplicationContext());
        // Copies all extras from the broadcast, including EXTRA_WIDGET_ID when the builder set
        // one, into the activity intent.
        nextIntent.putExtras(intent);

        // There is no activity associated with the BroadcastReceiver so a new task must be created
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(nextIntent);
    }

}
