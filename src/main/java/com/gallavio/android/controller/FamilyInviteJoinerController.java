package com.gallavio.android.controller;

import android.view.View;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.AppLogger;

import app.messages.MessageResolver;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Shows the prompt to join a family the user was invited to, inside the family joiner widget,
 * and accepts the invite when the user agrees.
 */
public class FamilyInviteJoinerController extends JoinerWidgetController {

    private static final String TAG = "FamilyInviteJoinerController";

    private final MessageResolver strings;

    private FamilyInviteJoinerController(View rootView) {
        super(rootView);
        strings = Controller.getInstance().getCoreServices();
        setToken(strings.lookup("family_join_question"));
        setName(strings.lookup("family_accept_join"));
        setSourceTypes(strings.lookup("family_decline_join"));
    }

    public static FamilyInviteJoinerController create(View rootView, ScreenContext screenContext) {
        return new FamilyInviteJoinerController(rootView);
    }

    /**
     * Shows the join prompt for the given invite token.
     */
    public void showInvite(String invite) {
        join(invite);
    }

    /**
     * Shows or hides the joiner widget.
     */
    public void setActive(boolean active) {
        setEnabled(active);
    }

    /**
     * Accepts the invite on the server, showing the progress in the widget, then the outcome.
     */
    public void acceptInvite(String token) {
        setEnabled(true);
        setShowShared(true);
        Completable.fromAction(() -> FamilyHelper.getInstance().acceptInvite(token))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    clearButtons();
                    setShowShared(false);
                    setMessageType(MessageType.SUCCESS);
                    setToken(strings.lookup("family_join_success"));
                }, error -> {
                    AppLogger.error(TAG, () -> "Failed to accept the family invite", error);
                    clearButtons();
                    setShowShared(false);
                    setMessageType(MessageType.ERROR);
                    if (error instanceof SapiException) {
                        setToken(FamilyHelper.getInstance().getJoinErrorMessage((SapiException) error));
                    } else {
                        setToken(strings.lookup("family_join_failed_message"));
                    }
                });
    }

    /**
     * Join and decline both take the pending invite away, so the prompt is not shown again.
     */
    @Override
    protected Runnable createFallbackAction() {
        return () -> {
            setEnabled(false);
            Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
        };
    }

    @Override
    protected Runnable createAction(String token) {
        return () -> {
            Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
            acceptInvite(token);
        };
    }
}
