package app.curation;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.SeekBar;

import com.altarel.IMP.ui.application.AppSession;
import com.altarel.util.FloatRange;
import com.altarel.util.RtLogger;

public class SnapSeekBar {

    public interface SeekListener {
        void onTrackingStarted();
        void onTrackingStopped();
        void onValueChanged(float value, boolean fromUser, boolean snapped);
    }

    /**
     * `range` holds the caller's values, and `displayRange` holds the SeekBar's progress bounds;
     * values pass between them through `remap`.
     */
    private final FloatRange range, displayRange;
    private final SeekBar seekBar;
    private boolean snapped;
    private float currentValue;
    private final float snapDistance;
    private SeekListener listener;
    private boolean nearTarget;
    private boolean hapticFired;

    public SnapSeekBar(SeekBar seekBar, FloatRange range) {
        this.seekBar = seekBar;
        this.range = range;
        this.displayRange = createRange(seekBar);
        // Example: progress 0 to 100 gives a `snapDistance` of 10 progress units.
        this.snapDistance = (displayRange.max - displayRange.min) * 0.1f;
        this.currentValue = displayRange.remap(seekBar.getProgress(), range);
    }

    private boolean isNearSnap(float value) {
        // Compared in progress units: the value is mapped back to the bar's scale before being
        // measured against its midpoint.
        return Math.abs(range.remap(value, displayRange) - displayRange.getMid()) < snapDistance;
    }

    public void setValue(float value) {
        // The mapped progress is truncated to int. `setProgress` reports with `fromUser` false, so
        // no snap logic applies.
        seekBar.setProgress((int)range.remap(value, displayRange));
    }

    /**
     * `getMin` exists only from API 26 (O), so older versions assume a minimum of 0.
     */
    private FloatRange createRange(SeekBar seekBar) {
        int min = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? seekBar.getMin() : 0;
        int max = seekBar.getMax();
        return new FloatRange(min, max);
    }

    public void setListener(SeekListener listener) {
        // A null listener only detaches the bar's callback; the stored listener field keeps its
        // previous value.
        if (listener == null) {
            seekBar.setOnSeekBarChangeListener(null);
        } else {
            this.listener = listener;
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float oldVal = currentValue;
                    currentValue = displayRange.remap(progress, range);
                    if (fromUser) {
                        if (isNearSnap(currentValue)) {
                            // A drag that began inside the zone (`nearTarget`) cannot snap until
                            // it leaves. Otherwise a snap holds once set, or starts when this step
                            // crosses the midpoint.
                            snapped = !nearTarget && (snapped || crossesSnap(oldVal, currentValue));
                        } else {
                            // Leaving the zone resets all flags, so the next entry can snap and
                            // vibrate again.
                            nearTarget = hapticFired = false;
                            snapped = false;
                        }
                        if (snapped) {
                            currentValue = range.getMid();
                            // Moves the thumb to the midpoint; the nested `onProgressChanged` call
                            // this triggers arrives with `fromUser` false and skips the snap
                            // branch.
                            seekBar.setProgress((int) range.remap(currentValue, displayRange));
                            if (!hapticFired) {
                                vibrate();
                                hapticFired = true;
                            }
                        }
                    }
                    // The listener hears only actual changes, so repeated pinned steps at the
                    // midpoint are not reported.
                    if (currentValue != oldVal) {
                        listener.onValueChanged(currentValue, fromUser, snapped);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    snapped = false;
                    // A drag starting inside the zone counts as already vibrated and near target,
                    // so it neither snaps nor buzzes until it leaves.
                    hapticFired = nearTarget = isNearSnap(currentValue);
                    listener.onTrackingStarted();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    listener.onTrackingStopped();
                }
            });
        }
    }

    private boolean crossesSnap(float oldValue, float newValue) {
        // True when the old value was off the midpoint and the new one is on the other side or
        // exactly on it, since signum 0 differs from both 1 and -1.
        return oldValue != range.getMid() && Math.signum(oldValue - range.mid) != Math.signum(newValue - range.mid);
    }

    private void vibrate() {
        try {
            Context context = AppSession.getInstance().getApplicationContext();
            if (context != null) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // API 26 and up use a 25 ms one-shot effect; older versions pass the 25 ms
                // duration directly.
                if (Build.VERSION.SDK_INT >= 26) {
                    vibrator.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(25);
                }
            }
        } catch (Exception e) {
            RtLogger.errorWithThrowable("RT-UiUtils", "Haptic feedback error - cannot vibrate", e);
        }
    }
}
