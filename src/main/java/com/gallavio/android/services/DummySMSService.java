package com.gallavio.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that does nothing; binding to it is not supported.
 */
public class DummySMSService extends Service {

    public DummySMSService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
