/*
 * Stand-in for the small activity-result library that the folders screens use (its classes reached
 * the code only under shrunk names, and no served package was found to be it): starts an activity
 * for a result from any Activity, through a headless fragment, and hands the result on as a Single.
 */
package activityresult;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;

public final class RxActivityResult {

    private static final String TAG = "RxActivityResult";
    private static final int REQUEST_CODE = 1;

    private final Activity activity;

    public RxActivityResult(Activity activity) {
        this.activity = activity;
    }

    /** Starts the intent's activity; the Single gets its result when it finishes. */
    public Single<ActivityResult> start(Intent intent) {
        return Single.<ActivityResult>create(emitter -> {
            ResultFragment fragment = new ResultFragment();
            fragment.intent = intent;
            fragment.emitter = emitter;
            activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /** Starts the activity when added and removes itself once the result is in. */
    public static class ResultFragment extends Fragment {
        Intent intent;
        SingleEmitter<ActivityResult> emitter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (intent == null) {
                // re-created by the system after its caller has gone: nobody waits for a result
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            startActivityForResult(intent, REQUEST_CODE);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            if (emitter != null) {
                emitter.onSuccess(new ActivityResult(resultCode, data));
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
