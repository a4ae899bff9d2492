/*
 * Fills a list of label members with one row each: display name, profile picture, an owner badge
 * and, for the signed-in user only, an action menu. getView inflates a new row on every call, and
 * bindView fills it. Pictures load asynchronously and fall back to a default icon on error. The
 * current user is found by comparing the member's user id with the id in the controller's
 * configuration. That check decides both where the picture comes from and whether the edit-profile
 * menu is built through ActionMenuBuilder.
 */
package com.gallavio.android.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;

import app.core.common.labels.LabelOwner;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelMemberProfilePictureManager;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.StringUtils;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.List;

public class FamilyMemberAdapter extends BaseAdapter {

    private final List<? extends LabelOwner> members;
    /**
     * Passed to the label picture manager when loading other members' pictures.
     */
    private final String userId;

    public FamilyMemberAdapter(final List<? extends LabelOwner> members, final String userId) {
        this.members = members;
        this.userId = userId;
    }

    private View bindView(final View view, final LabelOwner member) {
        TextView nameView = (TextView) view.findViewById(R.id.familymember_singlemember_name);
        ImageView imageView = (ImageView) view.findViewById(R.id.familymember_singlemember_image);
        View ownerView = view.findViewById(R.id.familymember_singlemember_owner);

        // A blank toString falls back to the shared default display name.
        if (StringUtils.isNotBlank(member.toString())) {
            nameView.setText(member.toString());
        } else {
            nameView.setText(LabelOwner.getDefaultDisplayName());
        }

        // The signed-in user's picture comes from the profile helper, and other members' pictures
        // come from the label picture manager. Both fall back to the default icon when loading
        // fails and set the image on the main thread. The subscriptions aren't kept, so a late
        // result still lands on this image view.
        if (isCurrentUser(member)) {
            new ProfileHelper().loadProfilePicture()
                    .onErrorResumeNext(Maybe.just(imageView.getContext().getResources().getDrawable(R.drawable.ico_profile_color)))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Drawable>) imageView::setImageDrawable, DisposableUtils.LOG_ERROR);
        } else {
            LabelMemberProfilePictureManager.create().getPicture(userId, member)
                    .onErrorResumeNext(Maybe.just(imageView.getContext().getResources().getDrawable(R.drawable.ico_profile_color)))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Drawable>) imageView::setImageDrawable, DisposableUtils.LOG_ERROR);
        }

        if (member.isOwner()) {
            ownerView.setVisibility(View.VISIBLE);
        } else {
            ownerView.setVisibility(View.GONE);
        }

        ActionMenuView menuView = (ActionMenuView) view.findViewById(R.id.familymember_singlemember_menu);
        bindMenu(menuView, member);

        return view;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow positions and change when the list
        // changes.
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        // The passed view is not reused; every call inflates a fresh row.
        view = inflateView(parent);
        bindView(view, members.get(position));

        return view;
    }

    private boolean isCurrentUser(final LabelOwner member) {
        // Calls equals on the member's user id, so a member whose id is null throws here.
        return member.getUserId().equals(Controller.getInstance().getConfiguration().getUserId());
    }

    private void bindMenu(final ActionMenuView menuView, final LabelOwner member) {
        // Only the current user's row gets a menu, and that menu holds the edit-profile entry.
        if (!isCurrentUser(member)) {
            return;
        }
        MenuBuilder.Callback menuCallback = createMenuCallback();
        ActionMenuBuilder.inflateMenus(menuView, menuView.getContext(), menuCallback, R.menu.menu_member_me);
    }

    private MenuBuilder.Callback createMenuCallback() {
        return new MenuBuilder.Callback() {
            @Override
            public void onMenuModeChange(final MenuBuilder menu) { }

            @Override
            public boolean onMenuItemSelected(final MenuBuilder menu, final MenuItem item) {
                // Only the edit-profile item is handled; returning false for any other item
                // reports it as not consumed.
                if (item.getItemId() == R.id.menuid_member_me_edit_profile) {
                    openEditProfile();
                    return true;
                }
                return false;
            }

            private void openEditProfile() {
                ScreenNavigator sn = Controller.getInstance().getScreenNavigator();
                // Navigation happens only when the navigator allows it; otherwise the tap does
                // nothing.
                if (sn.canNavigate()) {
                    sn.navigateTo(Controller.ScreenID.BASIC_EDIT_PROFILE_SCREEN_ID);
                }
            }
        };
    }

    private View inflateView(final ViewGroup root) {
        LayoutInflater inflater = LayoutInflater.from(root.getContext());
        return inflater.inflate(R.layout.singlefamilymember, root, false);
    }
}
