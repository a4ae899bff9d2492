package com.gallavio.android.activities;

import android.os.AsyncTask;

import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.util.AppLogger;

/**
 * Joins a label shared with the user, by the token of the invitation, and reports the joined
 * label. Joining a label of one's own is reported as such.
 */
public class JoinLabelAsyncTask extends AsyncTask<Void, Void, Label> {

    /**
     * Told how the join ended.
     */
    public interface LabelJoinObserver {

        enum JoinResult {
            OK,
            LabelOwner,
            Failed
        }

        /**
         * The label is the joined one, or null when the join failed.
         */
        void onJoinCompleted(JoinResult result, Label joinedLabel);
    }

    private final String token;
    private final LabelJoinObserver observer;
    private LabelJoinObserver.JoinResult result = LabelJoinObserver.JoinResult.Failed;

    public static JoinLabelAsyncTask create(String token, LabelJoinObserver observer) {
        return new JoinLabelAsyncTask(token, observer);
    }

    private JoinLabelAsyncTask(String token, LabelJoinObserver observer) {
        this.token = token;
        this.observer = observer;
    }

    @Override
    protected Label doInBackground(Void... unused) {
        try {
            JSONObject joined = LabelSapiManager.create().joinLabel(token);
            Label label = joined != null ? new LabelsSyncManager().createLabel(joined) : null;
            if (label == null) {
                return null;
            }
            // A label the user owns keeps its default origin; a joined one is shared.
            result = Labels.Origin.DEFAULT.toString().equals(label.getOrigin())
                    ? LabelJoinObserver.JoinResult.LabelOwner
                    : LabelJoinObserver.JoinResult.OK;
            return label;
        } catch (Exception e) {
            AppLogger.error("JoinLabelAsyncTask", () -> "Cannot join the label", e);
            result = LabelJoinObserver.JoinResult.Failed;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Label label) {
        observer.onJoinCompleted(result, label);
    }
}
