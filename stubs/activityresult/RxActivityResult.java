/*
 * Stand-in for the small activity-result library that the folders screens use (its classes reached
 * the code only under shrunk names, and no served package was found to be it): starts an activity
 * for a result from any Activity, through an invisible activity of its own (HolderActivity), and
 * hands the result on as a Single. The holder receives the result while the caller is still
 * stopped, so the caller has it before its screen starts again.
 */
package activityresult;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class RxActivityResult {

    private static final String EXTRA_INTENT = "activityresult.INTENT";
    private static final String EXTRA_REQUEST = "activityresult.REQUEST";
    private static final int REQUEST_CODE = 1;
    private static final AtomicInteger lastRequest = new AtomicInteger();
    /** Who waits for the result of each request. */
    private static final Map<Integer, SingleEmitter<ActivityResult>> waiting = new ConcurrentHashMap<>();

    private final Activity activity;

    public RxActivityResult(Activity activity) {
        this.activity = activity;
    }

    /** Starts the intent's activity; the Single gets its result when it finishes. */
    public Single<ActivityResult> start(Intent intent) {
        return Single.<ActivityResult>create(emitter -> {
            int request = lastRequest.incrementAndGet();
            waiting.put(request, emitter);
            activity.startActivity(new Intent(activity, HolderActivity.class)
                    .putExtra(EXTRA_INTENT, intent).putExtra(EXTRA_REQUEST, request));
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /** Starts the activity when created and finishes once its result is handed on. */
    public static class HolderActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                // re-created by the system: the started activity still answers here
                return;
            }
            Intent intent = getIntent().getParcelableExtra(EXTRA_INTENT);
            if (intent == null || !waiting.containsKey(getIntent().getIntExtra(EXTRA_REQUEST, 0))) {
                // nobody waits for a result (the caller's process has gone)
                finish();
                return;
            }
            startActivityForResult(intent, REQUEST_CODE);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            SingleEmitter<ActivityResult> emitter = waiting.remove(getIntent().getIntExtra(EXTRA_REQUEST, 0));
            if (emitter != null) {
                emitter.onSuccess(new ActivityResult(resultCode, data));
            }
            finish();
        }
    }
}
