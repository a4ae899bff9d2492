/*
 * Shows one email-invitation row inside a composite list, only while the view model reports it
 * visible. The constructor wires an email repository stream, customization settings, a features
 * helper and the shared store into a view model. It then subscribes to the view model's states on
 * the main thread, and each new state replaces the stored one and redraws the list. The row's view
 * binds itself once per holder. Every subscription goes into one composite, which is disposed when
 * the adapter leaves its RecyclerView.
 */
package com.gallavio.android.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.di.ServiceFactory;
import app.email.invitation.CustomizationInvitationSettings;
import app.email.invitation.EmailInvitationViewModel;
import app.email.invitation.EmailInvitationViewState;
import app.store.Store;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.activities.browse.CompositeAdapter;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.ui.emailinvitation.EmailInvitationView;
import com.gallavio.util.DisposableUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

public class EmailInvitationAdapter extends CompositeAdapter.TypedAdapter {

    /**
     * Maps the type name the composite adapter uses to the single view type that getItemViewType
     * returns.
     */
    private final Map<String, Integer> viewTypes = new HashMap<>();
    private final Activity                activity;
    /**
     * Used until the view model first emits; getItemCount reads its visibility flag without a null
     * check, so it must stay non-null.
     */
    private       EmailInvitationViewState state = new EmailInvitationViewState(false);
    /**
     * Owns the view-state subscription and the bind subscriptions of every row view; all are
     * disposed together on detach.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    public EmailInvitationAdapter(Activity activity) {
        this.activity = activity;
        viewTypes.put("email_invitationType", 999999999);
        setHasStableIds(true);

        //
        // Components we need:
        //   - repository
        //   - customization
        //   - feature helper
        //   - user status
        //
        Observable emailInvitationSetting = ServiceFactory
                .createUserEmailRepository(activity)
                .observeEmails();
        CustomizationInvitationSettings settingProvider = new CustomizationInvitationSettings(
                new AndroidCustomization(activity));
        FeaturesHelper emailInvitationFeatureHelper = ServiceFactory
                .createFeaturesHelper();
        Store userStatus = ServiceFactory
                .getStore();
        EmailInvitationViewModel viewModel = new EmailInvitationViewModel(
                emailInvitationSetting,
                settingProvider,
                emailInvitationFeatureHelper,
                userStatus);

        // States arrive on the main thread because setState calls notifyDataSetChanged, which
        // touches the RecyclerView; errors are only logged, so the last state stays shown.
        Disposable observeInvitationStatus = viewModel.observeViewState()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::setState, DisposableUtils.LOG_ERROR);
        subscriptions.add(observeInvitationStatus);
    }

    private void setState(EmailInvitationViewState newState) {
        this.state = newState;
        notifyDataSetChanged();
    }

    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        return new CompositeAdapter.ViewTypeSet(viewTypes);
    }

    /**
     * Asks the repository to fetch emails again, but only while the row is visible. The fetched
     * items are dropped and only errors are logged, so any change must reach the row through the
     * observed state stream. This subscription isn't tracked in the composite.
     */
    public void refresh() {
        EmailInvitationViewState currentState = this.state;

        if (currentState != null && currentState.getVisible()) {
            ServiceFactory.createUserEmailRepository(activity).getEmails().ignoreElements()
                    .subscribe(DisposableUtils.EMPTY_ACTION, DisposableUtils.LOG_ERROR);
        }
    }

    @Override
    public int getItemCount() {
        // Zero or one row: a visible state gives one item, otherwise this section of the list is
        // empty.
        if (state.getVisible()) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getItemViewType(final int position) {
        return 999999999;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        EmailInvitationViewHolder emailInvitationViewHolder = (EmailInvitationViewHolder) holder;

        // A recycled holder whose view is already bound is skipped, so each view subscribes only
        // once.
        if (emailInvitationViewHolder.isBound()) {
            return;
        }

        try {
            EmailInvitationView view = (EmailInvitationView) emailInvitationViewHolder.itemView;
            subscriptions.add(view.bind());
        } finally {
            // Set in finally so that a bind that throws is not tried again when the same holder is
            // bound later.
            emailInvitationViewHolder.setBound(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new EmailInvitationViewHolder(new EmailInvitationView(activity));
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (!subscriptions.isDisposed()) {
            subscriptions.dispose();
        }
    }

    /**
     * Holds the email invitation view ({@link EmailInvitationView}).
     */
    public class EmailInvitationViewHolder extends RecyclerView.ViewHolder {

        boolean bound = false;

        public EmailInvitationViewHolder(final View itemView) {
            super(itemView);
        }

        public void setBound(boolean bound) {
            this.bound = bound;
        }

        public boolean isBound() {
            return bound;
        }
    }
}
