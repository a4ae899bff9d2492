package com.gallavio.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.sapisync.SapiException;

import java.lang.ref.WeakReference;

/**
 * This task does the invitation using a third party app. This class takes
 * care of getting the invite link using SAPI and shares it using an
 * implicit Intent with ACTION_SEND action and the standard Android Chooser.
 */
public class SendInviteLinkTask extends SapiAsyncTask<Void> {

    /**
     * A weak reference, so the task does not keep a finished activity alive while the network call
     * runs.
     */
    private WeakReference<Activity> activityRef;
    private int progressId = -1;
    private ScreenContext host;
    private String inviteLink;

    public SendInviteLinkTask(ScreenContext host) {
        super(host.getActivity2());
        this.activityRef = new WeakReference<Activity>(host.getActivity2());
        this.host = host;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The progress id is kept so that the same dialog can be hidden later. It stays -1 if
        // showing the progress never happened.
        progressId = Controller.getInstance().getUiState().showProgress(host,
                Controller.getInstance().getCoreServices().lookup("share_get_link_preparing_link"));
    }

    @Override
    protected Void doInBackground(Void... unused) {
        try {
            FamilyHelper family = FamilyHelper.getInstance();
            inviteLink = family.getInviteLink();
        } catch (SapiException e1) {
            // Errors hide the progress early from the background thread. onPostExecute hides it
            // again, so hiding must tolerate a second call.
            hideProgressOnUiThread();
            handleSapiError(e1);
        }
        catch (Exception e2) {
            hideProgressOnUiThread();
            handleGenericError();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        hideProgressOnUiThread();

        // If there is something wrong, show an error message
        if (inviteLink == null || inviteLink.isEmpty()) {
            Activity activity = activityRef.get();
            if (activity != null) {
                String error = Controller.getInstance().getCoreServices()
                        .lookup("family_invite_via_third_party_app_generic_error");
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
            }
        } else {
            // otherwise, share the invite link
            shareInviteLink();
        }
    }

    /**
     * This shares the invite link using an implicit Intent. This Intent is
     * displayed by the standard Android Chooser and the user is able to
     * select an Activity to resolve this Intent. For example, users are able
     * to share the link using an SMS. In any case, users are NOT required
     * to share the link using the phone contact list.
     *
     * This replaces any occurrence of ${LINK} placeholder in the default
     * share text with the actual invite link and then fires the Intent.
     */
    private void shareInviteLink() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        Activity activity = activityRef.get();
        if (activity != null) {
            // Replace ${LINK} placeholder in the share text and share the invite link
            String shareText = activity.getString(R.string.family_invite_via_third_party_app_text_and_link);
            // Every "${LINK}" occurrence in the template is replaced by the link.
            shareText = shareText.replace("${LINK}", inviteLink);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            // Start the activity as ACTION_SEND takes place
            activity.startActivityForResult(createChooser(shareIntent),
                    136);
        }
    }

    private Intent createChooser(Intent share) {
        Intent chooser = Intent.createChooser(
                share,
                Controller.getInstance().getCoreServices()
                        .lookup("family_invite_via_third_party_app_chooser_title"));
        return chooser;
    };

    @Override
    protected String getActionName() {
        return "getinvitelink";
    }

    private void hideProgressOnUiThread() {
        // Nothing is hidden when no progress was shown.
        if (progressId != -1 && host != null) {
            host.getActivity2().runOnUiThread(this::hideProgress);
        }
    }

    private void hideProgress() {
        Controller.getInstance().getUiState().hideProgress(host, progressId);
    }
}
