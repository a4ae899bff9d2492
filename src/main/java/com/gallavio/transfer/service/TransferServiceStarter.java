/*
 * Starts a TransferService subclass by building an explicit Intent from the stored Context and
 * class; create is a factory returning the starter as a Startable. On Android O (API 26) and later
 * the service goes through startForegroundService, and on earlier versions through startService.
 */
package com.gallavio.transfer.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gallavio.transfer.Startable;

public class TransferServiceStarter implements Startable {
    private final Context                             context;
    private final Class<? extends TransferService>    serviceClass;

    public TransferServiceStarter(final Context _context, final Class<? extends TransferService> _serviceClass) {
        this.context = _context;
        this.serviceClass = _serviceClass;
    }

    public static Startable create(final Context _context, final Class<? extends TransferService> _serviceClass) {
        return new TransferServiceStarter(_context, _serviceClass);
    }

    @Override
    public void start() {
        final Intent intent = new Intent(context, serviceClass);
        // From Android O a service launched with startForegroundService must call startForeground
        // soon after it starts, or the system stops the app; startService covers older versions,
        // which have no such call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

}
