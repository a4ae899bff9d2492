/*
 * Backs a list of family entries with three row kinds: members, pending invites and an invite
 * button. The kind is chosen by each entry's type. The constructor marks the viewer as admin when
 * the entry list holds an owner member who is the current user, and that flag decides which row
 * menus appear. getView creates a layout per type and then binds it. Binding attaches
 * ActionMenuView menus whose callbacks check connectivity and then start background tasks, and the
 * result callback classes report the outcome as toasts. Clicks on the invite-button row are
 * published through getClicks for the hosting screen to handle.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.ContactEmailUtil;
import com.gallavio.android.adapters.ActionMenuBuilder;
import com.gallavio.android.controller.InviteFamilyTask;
import com.gallavio.android.controller.RemoveInviteTask;
import com.gallavio.android.controller.RemoveUserTask;
import com.gallavio.android.controller.ResultCallback2;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.StringUtils;

import app.messages.MessageResolver;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Entry types: 0 is a family member, 1 an invited user, 2 the invite button.
 */
public class FamilyMembersAdapter extends BaseAdapter {

    /**
     * Stored as passed in. getCount and getItem read this vector directly.
     */
    private Vector<FamilyModel.FamilyEntry> members;
    private ScreenContext screen;
    /**
     * Emits the clicked view each time an invite-button row is tapped. Only subscribers that are
     * present at the time receive each click.
     */
    private PublishSubject<Object> clicks;
    /**
     * Computed once in the constructor from the entries supplied then. It controls whether invite
     * menus and the member-remove menu are attached.
     */
    private boolean isAdmin;

    public FamilyMembersAdapter(Vector<FamilyModel.FamilyEntry> members, ScreenContext screen) {
        this.members = members;
        this.screen = screen;
        this.clicks = PublishSubject.create();
        // Type-0 entries are cast to FamilyMember, so any entry of type 0 must be that class. A
        // single owner that is also the current user is enough to set the flag.
        for (FamilyModel.FamilyEntry familyEntry : members) {
            if (familyEntry.getEntryType() == 0) {
                FamilyModel.FamilyMember member = (FamilyModel.FamilyMember) familyEntry;
                if (member.isOwner() && FamilyHelper.isCurrentUser(member)) {
                    isAdmin = true;
                }
            }
        }
    }

    private View createMemberView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(R.layout.singlefamilymember, parent, false);
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public FamilyModel.FamilyEntry getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable when the list order changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The entry type is used directly as the view type, so it must fall in the range 0 to 2 to
        // match getViewTypeCount.
        return getItem(position).getEntryType();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view comes from the same view type, so only new views need the type-specific
        // layout. Binding runs for every view, recycled or new.
        if (convertView == null) {
            convertView = createViewForType(getItemViewType(position), parent);
        }

        bindView(convertView, getItem(position));
        return convertView;
    }

    private void bindInviteView(View view) {
        TextView title = (TextView) view.findViewById(R.id.family_invite_member_title);
        title.setText(R.string.family_invite_member_action);
    }

    public Observable<Object> getClicks() {
        return clicks;
    }

    private View bindView(View view, FamilyModel.FamilyEntry entry) {
        // Looked up for every row type but used only for invite and member rows. The invite-button
        // row never reads it.
        ActionMenuView menu = (ActionMenuView) view.findViewById(R.id.familymember_singlemember_menu);
        switch (entry.getEntryType()) {
            case 1:
                FamilyModel.FamilyInvite invite = (FamilyModel.FamilyInvite) entry;
                bindInvitedView(view, invite);
                addInviteMenu(menu, invite);
                break;
            case 2:
                bindInviteView(view);
                break;
            // Covers type 0 and any unexpected type. Either way the entry is cast to FamilyMember.
            default:
                FamilyModel.FamilyMember member = (FamilyModel.FamilyMember) entry;
                bindMemberView(view, member);
                addMemberMenu(menu, member);
        }
        return view;
    }

    private View createInviteView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(R.layout.singleinvitefamilymember, parent, false);
    }

    private boolean isNetworkAvailable() {
        return PlatformLocator.getNetworkStatus().isConnected();
    }

    private void bindMemberView(View view, FamilyModel.FamilyMember member) {
        TextView name = (TextView) view.findViewById(R.id.familymember_singlemember_name);
        ImageView photo = (ImageView) view.findViewById(R.id.familymember_singlemember_image);
        View owner = view.findViewById(R.id.familymember_singlemember_owner);

        name.setText(member.getDisplayName());
        // createFromPath yields null when the file at the profile path cannot be decoded, and in
        // that case the generic user icon is used.
        Drawable picture = BitmapDrawable.createFromPath(FamilyHelper.getInstance().getProfilePicturePath(member.getUserId()));

        if (picture != null) {
            photo.setImageDrawable(picture);
        } else {
            photo.setImageDrawable(photo.getContext().getResources().getDrawable(R.drawable.ic_user));
        }

        // The badge is set both ways because recycled rows may still show the previous owner's
        // badge.
        if (member.isOwner()) {
            owner.setVisibility(View.VISIBLE);
        } else {
            owner.setVisibility(View.GONE);
        }
    }

    private void bindInvitedView(View view, FamilyModel.FamilyInvite invite) {
        TextView name = (TextView) view.findViewById(R.id.invitefamilymember_cardview_name);
        TextView status = (TextView) view.findViewById(R.id.invitefamilymember_cardview_status);

        // The email is both the contact lookup key and the fallback name, so an unknown contact is
        // shown by email.
        String contactName = ContactEmailUtil.getContactNameOrDefault(view.getContext(), invite.getEmail(), invite.getEmail());
        name.setText(contactName);
        status.setText(invite.getStatusText());
    }

    /**
     * Uses the same type-to-layout mapping as bindView: 1 is a pending invite, 2 is the clickable
     * invite button, and anything else is a member.
     */
    private View createViewForType(int entryType, ViewGroup parent) {
        View view;
        switch (entryType) {
            case 1:
                view = createInviteView(parent);
                break;
            case 2:
                view = createClickableInviteView(parent);
                break;
            default:
                view = createMemberView(parent);
        }
        return view;
    }

    private View createClickableInviteView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.single_family_invite_member, parent, false);
        // The listener is attached once at creation, so a recycled invite-button view keeps
        // emitting without rebinding.
        view.setOnClickListener((v) -> {
            clicks.onNext(v);
        });
        return view;
    }

    private void addInviteMenu(ActionMenuView view, final FamilyModel.FamilyInvite invite) {
        // Only admins get the remove and resend actions on pending invites.
        if (!isAdmin) {
            return;
        }

        List<Integer> menuResources = new ArrayList<>();
        final Context context = view.getContext();

        MenuBuilder.Callback callback = createInviteMenuCallback(invite, context);

        ActionMenuBuilder.inflateMenus(view, context, callback, R.menu.menu_familyitem_invite);
    }

    private MenuBuilder.Callback createInviteMenuCallback(FamilyModel.FamilyInvite invite, Context context) {
        return new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                // Unhandled items return false so that the menu framework can try other handlers.
                switch (item.getItemId()) {
                    case R.id.menuid_familyinvite_remove:
                        removeInvitation(invite.getEmail());
                        return true;
                    case R.id.menuid_familyinvite_resend:
                        resendInvitation(invite.getEmail());
                        return true;
                }
                return false;
            }

            private void removeInvitation(String email) {
                if (!checkConnection()) {
                    return;
                }

                // The task receives only the invite email. Success and failure are reported by
                // RemoveInvitationCallback as toasts.
                new RemoveInviteTask(context, new RemoveInvitationCallback(context)).execute(email);
            }

            // Shared by both invite actions. When offline it shows the no-connection toast and
            // returns false, so no task is started.
            private boolean checkConnection() {
                boolean isConnected = isNetworkAvailable();
                if (!isConnected) {
                    Toast.makeText(context, R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
                }

                return isConnected;
            }

            private void resendInvitation(String email) {
                if (!checkConnection()) {
                    return;
                }

                // Resending reuses the invite task with the same email and reports through
                // ResendInvitationCallback.
                new InviteFamilyTask(context, new ResendInvitationCallback(context)).execute(email);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        };
    }

    private void addMemberMenu(ActionMenuView view, final FamilyModel.FamilyMember member) {

        List<Integer> menuResources = new ArrayList<>();

        // Menu choice by case: an admin viewing someone else gets the member menu, anyone viewing
        // themselves gets the profile menu, and a non-admin viewing another member gets no menu.
        boolean isMe = FamilyHelper.isCurrentUser(member);

        if (isAdmin && !isMe) {
            menuResources.add(R.menu.menu_familyitem_member);
        }

        if (isMe) {
            menuResources.add(R.menu.menu_member_me);
        }

        // Returns before inflating when neither condition added a menu.
        if (menuResources.isEmpty()) {
            return;
        }

        final Context context = view.getContext();

        MenuBuilder.Callback callback = createMemberMenuCallback(member, context);

        // The collected menu resources are inflated into the same ActionMenuView, all sharing one
        // callback.
        ActionMenuBuilder.inflateMenus(view, context, callback, menuResources.toArray(new Integer[0]));

    }

    private MenuBuilder.Callback createMemberMenuCallback(final FamilyModel.FamilyMember member, Context context) {
        return new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menuid_member_me_edit_profile:
                        editProfile();
                        return true;
                    case R.id.menuid_familymember_remove:
                        confirmRemoveUser(member);
                        return true;
                }
                return false;
            }

            private boolean checkConnection() {
                boolean isConnected = isNetworkAvailable();
                if (!isConnected) {
                    Toast.makeText(context, R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
                }
                return isConnected;
            }

            private void editProfile() {
                Controller controller = Controller.getInstance();
                ScreenNavigator navigator = controller.getUiState();

                // The profile screen opens only with a connection; otherwise a toast says there is
                // none.
                if (navigator.checkConnectedOrToast()) {
                    navigator.showScreen(Controller.ScreenID.BASIC_EDIT_PROFILE_SCREEN_ID);
                }
            }

            private void confirmRemoveUser(final FamilyModel.FamilyMember member) {
                // Connectivity is checked when the dialog opens, not again when the remove button
                // is pressed.
                if (!checkConnection()) {
                    return;
                }
                Controller controller = Controller.getInstance();
                MessageResolver strings = controller.getCoreServices();

                String userString = strings.lookup("family_remove_user_dialog_message");
                // Every ${USER} occurrence in the looked-up message is replaced by the member's
                // display name.
                String message = StringUtils.replaceAllOccurrences(userString, "${USER}", member.getDisplayName());
                String confirmMessage = strings.lookup("family_remove_user_dialog_message_remove_button_text");
                String cancelMessage = strings.lookup("family_remove_user_dialog_message_cancel_button_text");


                // The confirm button starts removal by user id. The cancel runnable does nothing.
                Runnable firstLabel = new Runnable() {
                    @Override
                    public void run() {
                        removeUser(member.getUserId());
                    }
                };

                Runnable secondLabel = new Runnable() {
                    @Override
                    public void run() {

                    }
                };

                ScreenNavigator uiState = controller.getUiState();
                // Arguments pair each runnable with its button label: first the remove action and
                // text, then the cancel action and text.
                uiState.showTwoButtonDialog(screen, message, firstLabel, confirmMessage, secondLabel, cancelMessage, 0L);

            }

            private void removeUser(String user) {
                new RemoveUserTask(context, new RemoveUserCallback(context)).execute(user);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        };
    }

    /**
     * The three result callbacks share one pattern: onFinished shows a short success toast from a
     * string resource, and onFinishedWithMessage shows the given message as a long toast.
     */
    private class RemoveUserCallback implements ResultCallback2 {

        final Context context;

        public RemoveUserCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onFinished() {
            Toast.makeText(context, R.string.family_remove_user_successful, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFinishedWithMessage(String message) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    private class RemoveInvitationCallback implements ResultCallback2 {

        final Context context;

        public RemoveInvitationCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onFinished() {
            Toast.makeText(context,
                    context.getResources().getString(R.string.family_remove_invitation_successful),
                    Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        public void onFinishedWithMessage(String message) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    private class ResendInvitationCallback implements ResultCallback2 {

        final Context context;

        public ResendInvitationCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onFinished() {
            Toast.makeText(context,
                    context.getResources().getString(R.string.family_resend_invitation_successful),
                    Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        public void onFinishedWithMessage(String message) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
