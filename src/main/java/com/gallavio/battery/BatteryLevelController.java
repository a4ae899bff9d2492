package com.gallavio.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import io.reactivex.Observable;

/**
 * Reads the battery state from the system's battery broadcasts: the battery is low when its
 * level is below the threshold (a percentage) and no power source is connected.
 */
public class BatteryLevelController implements BatteryLevelControllerI {

    private static BatteryLevelController instance;

    private final Context context;
    private final int threshold;

    private BatteryLevelController(Context context, int threshold) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.threshold = threshold;
    }

    /**
     * @param context   any context of the application
     * @param threshold the battery level, in percent, below which the battery is low
     * @return the controller of the application
     */
    public static synchronized BatteryLevelController getInstance(Context context, int threshold) {
        if (instance == null) {
            instance = new BatteryLevelController(context, threshold);
        }
        return instance;
    }

    @Override
    public BatteryStatus getBatteryStatus() {
        // The battery broadcast is sticky: registering no receiver returns its last value.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return BatteryStatus.OK;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        if (plugged != 0 || status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL) {
            return BatteryStatus.CHARGING;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return BatteryStatus.OK;
        }
        return level * 100 / scale < threshold ? BatteryStatus.LOW : BatteryStatus.OK;
    }

    @Override
    public BatterySaverStatus getBatterySaverStatus() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isPowerSaveMode()
                ? BatterySaverStatus.ON : BatterySaverStatus.OFF;
    }

    @Override
    public Observable<BatteryStatus> observeBatteryStatus() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        return observeBroadcasts(filter)
                .map(intent -> getBatteryStatus())
                .startWith(Observable.fromCallable(this::getBatteryStatus))
                .distinctUntilChanged();
    }

    @Override
    public Observable<BatterySaverStatus> observeBatterySaverStatus() {
        return observeBroadcasts(new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
                .map(intent -> getBatterySaverStatus())
                .startWith(Observable.fromCallable(this::getBatterySaverStatus))
                .distinctUntilChanged();
    }

    /**
     * Emits each broadcast that matches the filter, from subscription until disposal.
     */
    private Observable<Intent> observeBroadcasts(IntentFilter filter) {
        return Observable.create(emitter -> {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    emitter.onNext(intent);
                }
            };
            context.registerReceiver(receiver, filter);
            emitter.setCancellable(() -> context.unregisterReceiver(receiver));
        });
    }
}
