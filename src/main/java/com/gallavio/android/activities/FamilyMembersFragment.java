/*
 * Lists the current family's members and offers family-wide actions in the options menu. The menu
 * differs for owners, who can delete the family, and non-owners, who can leave it. The fragment
 * subscribes to the event bus on attach and unsubscribes on detach. It rebuilds the list when the
 * family model changes, refreshes family data after a profile update, and offers a retry after an
 * invite result with a count of 1. Delete and exit follow the same path: connectivity check,
 * confirm dialog, progress dialog, background task, then a callback that dismisses progress, shows
 * a toast and, on success, notifies the listener and posts a leave-or-delete message. onCreateView
 * must run before refresh because it sets the controller and strings those steps use.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import bd.com.robi.mydrive.R;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.android.controller.DeleteFamilyTask;
import com.gallavio.android.controller.ExitFamilyTask;
import com.gallavio.android.controller.ResultCallback2;
import com.gallavio.android.controller.SendInviteLinkTask;
import com.gallavio.android.controller.InviteFamilyTask;
import com.gallavio.android.controller.UpdateFamilyTask;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.client.engine.FamilyLeaveOrDeleteMessage;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusSubscriber;
import com.gallavio.util.bus.EventBus;

import app.messages.MessageResolver;

import java.util.Vector;

public class FamilyMembersFragment extends BaseFragment implements BusSubscriber {

    private Controller controller;

    /**
     * Told about a completed leave or delete by onFamilyLeftOrDeleted, only when it is not null.
     */
    private FamilyMembersListener listener;
    private ListView membersList;
    private MessageResolver strings;

    /**
     * There are two fixed handler instances. menuHandler points at one of them, starts as
     * non-owner, and is switched by updateMenuHandler on each refresh and view creation.
     */
    private final FamilyMenuHandler nonOwnerMenuHandler = new NonOwnerMenuHandler();
    private final FamilyMenuHandler ownerMenuHandler = new OwnerMenuHandler();
    private FamilyMenuHandler menuHandler = nonOwnerMenuHandler;

    /**
     * Integer.MIN_VALUE means no progress dialog is open. showProgress stores the id returned by
     * the UI state, and dismissProgress resets it to this sentinel.
     */
    private int pendingProgressId = Integer.MIN_VALUE;

    /**
     * On success the fragment drops the progress dialog, shows the success toast and runs the
     * leave-or-delete notification. On failure it only drops the progress and shows the returned
     * message, so the screen stays as it was.
     */
    private ResultCallback2 createDeleteCallback() {
        return new ResultCallback2() {
            @Override
            public void onFinished() {
                dismissProgress();
                Toast.makeText(getAppCompatActivity(),
                        strings.lookup("family_delete_success_message"), Toast.LENGTH_SHORT)
                        .show();
                onFamilyLeftOrDeleted();
            }

            @Override
            public void onFinishedWithMessage(String message) {
                dismissProgress();
                Toast.makeText(getAppCompatActivity(), message, Toast.LENGTH_SHORT).show();
            }
        };
    }

    private ResultCallback2 createExitCallback() {
        return new ResultCallback2() {
            @Override
            public void onFinished() {
                dismissProgress();
                Toast.makeText(getAppCompatActivity(), strings.lookup("family_exit_success_message"),
                        Toast.LENGTH_SHORT).show();
                onFamilyLeftOrDeleted();
            }

            @Override
            public void onFinishedWithMessage(String message) {
                dismissProgress();
                Toast.makeText(getAppCompatActivity(), message, Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Because of the sentinel reset, a second call after the dialog is gone does nothing.
     */
    private void dismissProgress() {
        if (pendingProgressId != Integer.MIN_VALUE) {
            controller.getUiState().dismissProgressForScreen((ScreenContext) getAppCompatActivity(),
                    pendingProgressId);
            pendingProgressId = Integer.MIN_VALUE;
        }
    }

    /**
     * Performs family delete using a background task
     */
    private void deleteFamily() {
        new DeleteFamilyTask(getAppCompatActivity(), createDeleteCallback()).execute();
    }

    /**
     * Performs family exit using a background task
     */
    private void leaveFamily() {
        new ExitFamilyTask(getAppCompatActivity(), createExitCallback()).execute();
    }

    private FamilyMenuHandler getMenuHandler() {
        return menuHandler;
    }

    private void refreshMembersOnUi() {
        // Bus messages may arrive on any thread because isMainThreadRequired returns false, so the
        // refresh is posted to the UI thread.
        getAppCompatActivity().runOnUiThread(this::refresh);
    }

    private void onProfileUpdated() {
        // A profile change only triggers a family update task, with a null callback. The resulting
        // model change comes back through the bus.
        new UpdateFamilyTask(getAppCompatActivity(), null).execute();
    }

    private void inviteMembers() {
        // When the server supports it, an invite link is sent. Otherwise the invite-members screen
        // is opened.
        if (FeaturesHelper.isFeatureEnabled(ServerCaps.Feature.FAMILY_VIA_A2A_INVITATION)) {
            new SendInviteLinkTask((ScreenContext) getAppCompatActivity()).execute();
        } else {
            ScreenNavigator uiState = Controller.getInstance().getUiState();
            uiState.showScreen(Controller.ScreenID.INVITE_FAMILY_MEMBERS_SCREEN_ID);
        }
    }

    private boolean isNetworkAvailable() {
        return PlatformLocator.getNetworkStatus().isConnected();
    }

    private void deleteFamilyWithProgress() {
        // The progress dialog is shown before the task starts, so the task's callback can always
        // find a stored id to dismiss.
        showDeleteProgress();

        deleteFamily();
        AnalyticsExtras extras = new AnalyticsExtras();
        extras.setValue(ExtraKey.ACTION, ExtraValue.FAMILY_DELETE);
        AnalyticsRegistry.monitor.logEventWithExtras(Event.FAMILYHUB, extras);
    }

    private class NonOwnerMenuHandler implements FamilyMenuHandler {

        @Override
        public void inflateMenu(Menu menu, MenuInflater menuInflater) {
            menuInflater.inflate(R.menu.menu_family_show_members_non_owner, menu);
        }

        @Override
        public boolean onMenuItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_exit_family:
                    confirmExit();
                    return true;
            }
            return false;
        }

        @Override
        public void reset() {
        }

    }

    private class OwnerMenuHandler implements FamilyMenuHandler {

        @Override
        public void inflateMenu(Menu menu, MenuInflater menuInflater) {
            menuInflater.inflate(R.menu.menu_family_show_members_owner, menu);
        }

        @Override
        public boolean onMenuItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete_family:
                    confirmDelete();
                    return true;
            }
            return false;
        }

        @Override
        public void reset() {
        }
    }

    private void confirmDelete() {
        if (isNetworkAvailable()) {
            showDeleteDialog();
        } else {
            Toast.makeText(getAppCompatActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each handler inflates its own menu resource and handles only that menu's items. reset is
     * called whenever the member list is rebuilt.
     */
    private interface FamilyMenuHandler {

        void reset();

        void inflateMenu(Menu menu, MenuInflater inflater);

        boolean onMenuItemSelected(MenuItem item);
    }

    public interface FamilyMembersListener {

        /**
         * Called after family left or deleted.
         */
        void onFamilyLeft();
    }

    private void confirmExit() {
        if (isNetworkAvailable()) {
            showExitDialog();
        } else {
            Toast.makeText(getAppCompatActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void exitFamilyWithProgress() {
        showExitProgress();
        leaveFamily();
        AnalyticsExtras extras = new AnalyticsExtras();
        extras.setValue(ExtraKey.ACTION, ExtraValue.FAMILY_LEAVE);
        AnalyticsRegistry.monitor.logEventWithExtras(Event.FAMILYHUB, extras);
    }

    /**
     * Owners get an extra placeholder entry inserted at position 0, before all members and
     * invites.
     */
    private void refreshMembersList() {
        FamilyModel currentFamily = FamilyHelper.getInstance().getCurrentFamily();
        Vector<FamilyModel.FamilyEntry> allEntries = currentFamily.getAllEntries();
        if (FamilyHelper.getInstance().isCurrentUserOwner()) {
            allEntries.add(0, new FamilyModel.FamilyUnknownEntry());
        }
        // A new adapter is built on every refresh, and each one gets its own click subscription. A
        // click leads to onInviteClicked, and subscription errors are logged through
        // DisposableUtils.LOG_ERROR.
        if (membersList != null) {
            FamilyMembersAdapter adapter = new FamilyMembersAdapter(allEntries, (ScreenContext) getAppCompatActivity());
            membersList.setAdapter(adapter);
            getMenuHandler().reset();
            adapter.getClicks().subscribe(ignore -> onInviteClicked(), DisposableUtils.LOG_ERROR);
        }

    }

    /**
     * The listener is notified first. A FamilyLeaveOrDeleteMessage is then posted for any other
     * bus subscribers.
     */
    private void onFamilyLeftOrDeleted() {
        if (listener != null) {
            listener.onFamilyLeft();
        }
        FamilyLeaveOrDeleteMessage excessMsg = new FamilyLeaveOrDeleteMessage();
        EventBus.getInstance().post(excessMsg);
    }


    private void showDeleteDialog() {
        FamilyMembersFragment current = this;
        Runnable firstLabel = new Runnable() {
            public void run() {
                current.deleteFamilyWithProgress();
            }
        };
        Runnable secondLabel = new Runnable() {
            public void run() {
            }
        };

        ScreenNavigator uiState = controller.getUiState();

        String dialog_message = strings.lookup("family_delete_dialog_message");
        // Confirming runs the delete flow with progress and analytics. The second runnable does
        // nothing.
        uiState.showConfirmDialog((ScreenContext) getAppCompatActivity(), dialog_message, firstLabel, secondLabel, 0L);
    }

    private void showDeleteProgress() {
        String message = strings.lookup("family_delete_progress_message");
        showProgress(message);
    }

    private void showExitDialog() {
        FamilyMembersFragment current = this;
        Runnable firstLabel = new Runnable() {
            public void run() {
                current.exitFamilyWithProgress();
            }
        };
        Runnable secondLabel = new Runnable() {
            public void run() {

            }
        };

        ScreenNavigator uiState = controller.getUiState();
        String dialog_message = strings.lookup("family_exit_dialog_message");
        // Same dialog shape as delete, but confirming runs the leave flow.
        uiState.showConfirmDialog((ScreenContext) getAppCompatActivity(), dialog_message, firstLabel, secondLabel, 0L);
    }

    private void showExitProgress() {
        String message = strings.lookup("family_exit_progress_message");
        showProgress(message);
    }

    private void onInviteClicked() {
        // Without a connection only a toast is shown. Otherwise IntroduceYourselfUtil is shown
        // first, and the callback it receives starts inviteMembers.
        if (!isNetworkAvailable()) {
            Toast.makeText(getAppCompatActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        FamilyMembersFragment fragment = this;
        IntroduceYourselfUtil.create().show((ScreenContext) getPayload(),
                131,
                () -> {
                    fragment.inviteMembers();
                });
    }

    private void updateMenuHandler() {
        // Ownership is re-read from FamilyHelper each time, so a change of owner switches the menu
        // on the next refresh.
        menuHandler = FamilyHelper.getInstance().isCurrentUserOwner() ? ownerMenuHandler : nonOwnerMenuHandler;
    }

    /**
     * The handler is updated before invalidateOptionsMenu so that the rebuilt menu is inflated by
     * the current owner or non-owner handler.
     */
    public void refresh() {
        updateMenuHandler();
        refreshMembersList();
        getAppCompatActivity().invalidateOptionsMenu();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setUserVisibleHint(true);

        // Paired with the unsubscribes in onDetach, so messages are handled only while the
        // fragment is attached.
        EventBus.getInstance().subscribe(FamilyInvitesMessage.class, this);
        EventBus.getInstance().subscribe(FamilyModelChangeBusMessage.class, this);
        EventBus.getInstance().subscribe(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the fields such as pendingProgressId and the
        // handlers survive recreation of the activity.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menuHandler.inflateMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.frafamilymembers, container,
                false);

        membersList = (ListView) result.findViewById(R.id.members_list);
        setHasOptionsMenu(true);

        // The controller and strings are set here. The dialogs, progress display and callbacks
        // read them, so they must not run before the view is created.
        controller = Controller.getInstance();
        strings = controller.getCoreServices();

        // Chosen before the first onCreateOptionsMenu, which inflates whichever handler is
        // current.
        updateMenuHandler();

        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        setUserVisibleHint(false);

        EventBus.getInstance().unsubscribe(FamilyInvitesMessage.class, this);
        EventBus.getInstance().unsubscribe(FamilyModelChangeBusMessage.class, this);
        EventBus.getInstance().unsubscribe(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (menuHandler.onMenuItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Each lookup is null-checked because only one handler's menu is inflated, so some items
        // may be missing.
        MenuItem pinToFamily = menu.findItem(R.id.menuid_pin_to_family);
        if (pinToFamily != null) {
            pinToFamily.setVisible(false);
        }

        final boolean hasFamily = FamilyHelper.getInstance().hasFamily();

        MenuItem deleteFamily = menu.findItem(R.id.menu_delete_family);
        if (deleteFamily != null) {
            // Delete and exit are shown only while a family exists, for example hidden right after
            // leaving until the menu is rebuilt.
            deleteFamily.setVisible(hasFamily);
        }

        MenuItem exitFamily = menu.findItem(R.id.menu_exit_family);
        if (exitFamily != null) {
            exitFamily.setVisible(hasFamily);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list and menu are rebuilt on every resume, picking up changes made while the
        // fragment was paused.
        refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // membersList was assigned in onCreateView, which runs before this method, so it is
        // available here.
        LayoutInflater inflater = LayoutInflater.from(membersList.getContext());
        View footer = inflater.inflate(R.layout.vwlistfooter, membersList, false);
        membersList.addFooterView(footer);
    }

    private void showProgress(String message) {
        pendingProgressId = controller.getUiState().showProgressForScreen((ScreenContext) getAppCompatActivity(), message);
    }

    @Override
    public boolean isMainThreadRequired() {
        // Returning false lets the bus deliver on its own thread. UI work in the handlers is
        // posted with runOnUiThread.
        return false;
    }

    @Override
    public void onBusMessage(BusMessage message) {
        // Other message types are ignored.
        if (message instanceof FamilyInvitesMessage) {
            FamilyInvitesMessage invitesMessage = (FamilyInvitesMessage) message;
            handleInvites(invitesMessage);
        } else if (message instanceof FamilyModelChangeBusMessage) {
            refreshMembersOnUi();
        } else if (message instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {
            onProfileUpdated();
        }
    }


    private void handleInvites(FamilyInvitesMessage invitesMessage) {
        // A count of 1 shows a retry snackbar, a count of 0 runs onInvitesCleared, and any other
        // count does nothing.
        if (invitesMessage.getCount() == 1) {
            getAppCompatActivity().runOnUiThread(() -> {
                showRetrySnackbar(invitesMessage.getMessage(), invitesMessage.getInvites());
            });
        } else if (invitesMessage.getCount() == 0) {
            getAppCompatActivity().runOnUiThread(() -> {
                onInvitesCleared();
            });
        }
    }

    private void showRetrySnackbar(String message, String[] invites) {
        FamilyMembersFragment fragment = this;
        MessageResolver strings = Controller.getInstance().getCoreServices();
        // The UI state is cast to AndroidDisplayManager to reach showSnackbar. Retrying sends the
        // same invites array to a new InviteFamilyTask.
        String retryLabel = strings.lookup("retry_button");
        ((AndroidDisplayManager) Controller.getInstance().getUiState())
                .showSnackbar(membersList, message,
                        retryLabel, () -> {
                    new InviteFamilyTask(fragment.getAppCompatActivity()).execute(invites);
                });
    }

    private void onInvitesCleared() {
    }

}
