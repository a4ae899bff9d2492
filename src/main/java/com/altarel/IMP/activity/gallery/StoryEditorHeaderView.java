/*
 * Top bar of the story editor that swaps between a player header (back, title, share, save, menu,
 * transfer progress) and a recorder header (close and keep buttons), routing taps to the bound
 * StoryEditor. The overflow menu is built on demand: a MenuController shows it, and a
 * MediaActionViewController fills it for the editor's bound story and reports back through the
 * delegate callbacks. A non-null mMenuController means the menu is open, so the menu button and
 * the hardware menu key toggle it. App config decides which player buttons can be enabled and how
 * the save button looks.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.WindowInsetsCompat;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.action.MediaTypeMask;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;

import bd.com.robi.mydrive.R;

public class StoryEditorHeaderView extends RelativeLayout implements View.OnClickListener, MediaActionViewController.Delegate, MenuController.MenuCompletionListener,
        WindowInsetsChangeListener
{
    /**
     * Exists from getMenu until its presentation completes; menuControllerDidComplete needs it
     * still set to pass on the chosen item.
     */
    private MediaActionViewController mActionMenuController;

    private View mAudioRecorderFrame;

    private View mPlayerBackButton;

    private View mPlayerHeaderFrame;

    private View mPlayerMenuButton;

    private View mPlayerSaveButton;

    private View mPlayerShareButton;

    private TextView mPlayerTitleView;

    private View mRecorderCloseButton;

    private View mRecorderSaveButton;

    private MediaTransferProgressView mTransferProgressBarView;

    /**
     * Non-null while the menu is shown; cleared when the menu reports completion.
     */
    private MenuController mMenuController;

    /**
     * Must be set via setStoryEditor before any click, menu or delegate callback, since none of
     * those paths check it for null.
     */
    private StoryEditor mStoryEditor;

    public StoryEditorHeaderView(Context context)
    {
        this(context, null);
    }

    public StoryEditorHeaderView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public StoryEditorHeaderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.story_editor_header, this);
        init();
    }

    @Override
    public void mediaActionViewControllerActionDidComplete(MediaActionViewController controller, int action, Object parameter)
    {
        // Action results go to the editor, which decides what happens next.
        mStoryEditor.onMenuActionDidComplete(action, parameter);
    }

    @Override
    public void mediaActionViewControllerPresentationDidComplete(MediaActionViewController controller, int action, boolean presented)
    {
        // Releases the action controller once its presentation ends; the next menu open builds a
        // fresh one.
        mActionMenuController = null;
    }

    @Override
    public void mediaActionViewControllerWillPerformAction(MediaActionViewController controller, int action)
    {
        mStoryEditor.mediaActionViewControllerWillPerformAction(controller, action);
    }

    @Override
    public void menuControllerDidComplete(MenuController menuController, MenuItem menuItem, int action)
    {
        // Clears the open-menu marker first so a later tap opens a new menu, then hands the item
        // to the action controller that filled the menu.
        mMenuController = null;
        mActionMenuController.onMenuItemSelected(menuItem);
    }

    @Override
    public void onApplyWindowInsets(WindowInsetsCompat windowInsets)
    {
        // Pads the left and top by the system insets so the header clears the status bar; right
        // and bottom padding are kept.
        setPadding(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(), getPaddingRight(), getPaddingBottom());
    }

    @Override
    public void onClick(View v)
    {
        if (v == mPlayerBackButton)
        {
            onBackButtonClick();
        }
        else if (v == mPlayerMenuButton)
        {
            onMenuButtonClick();
        }
        else if (v == mPlayerShareButton)
        {
            onShareButtonClick();
        }
        else if (v == mRecorderCloseButton)
        {
            onCancelRecordingButtonClick();
        }
        else if (v == mRecorderSaveButton)
        {
            onCommitRecordingButtonClick();
        }
        else if (v == mPlayerSaveButton)
        {
            onSaveButtonClick();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The hardware menu key toggles the same menu as the button and is consumed; other keys
        // get the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            onMenuButtonClick();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    public void setCommitRecordingButtonEnabled(boolean isEnabled)
    {
        mRecorderSaveButton.setEnabled(isEnabled);
    }

    /**
     * For example, passing true while the config disables sharing leaves share disabled, while
     * menu and save follow their own flags; passing false disables all three.
     */
    public void setPlayerOptionsEnabled(boolean isEnabled)
    {
       // If enabled state, then take into consideration the app config settings.
        mPlayerMenuButton.setEnabled(isEnabled && AppConfigProvider.getAppConfig().isMenuEnabled());
        mPlayerShareButton.setEnabled(isEnabled && AppConfigProvider.getAppConfig().isShareEnabled());
        mPlayerSaveButton.setEnabled(isEnabled && AppConfigProvider.getAppConfig().isSaveEnabled());
    }

    public void setRecorderModeEnabled(boolean isEnabled)
    {
        // Exactly one of the two frames is shown, and GONE also removes the hidden one from
        // layout.
        mAudioRecorderFrame.setVisibility(isEnabled ? VISIBLE : GONE);
        mPlayerHeaderFrame.setVisibility(isEnabled ? GONE : VISIBLE);
    }

    public void setStoryEditor(StoryEditor storyEditor)
    {
        mStoryEditor = storyEditor;
    }

    public void setTitle(String title)
    {
        mPlayerTitleView.setText(title);
    }

    public void setTransferObserver(MediaTransferObserver observer)
    {
        // A null observer is ignored; otherwise the observer is given the progress view to show
        // transfer progress in.
        if (observer != null)
        {
            observer.setDisplay(mTransferProgressBarView);
        }
    }

    /**
     * Builds a new dark menu for the bound story as a single selection and replaces
     * mActionMenuController with a new controller that has this view as delegate and fills the
     * menu.
     */
    private Menu getMenu()
    {
        Menu menu = Menu.createDark();
        RealTimesGroup story = mStoryEditor.getBoundMediaEntity();
        Selection selection = new Selection(story);
        MediaTypeMask mediaTypeMask = new MediaTypeMask();
        mediaTypeMask.addBit(38);
        mActionMenuController = new MediaActionViewController(null, null, selection, mediaTypeMask);
        mActionMenuController.setDelegate(this);
        mActionMenuController.populateMenu(menu);
        return menu;
    }

    private void init()
    {
        mTransferProgressBarView = (MediaTransferProgressView)findViewById(R.id.player_transfer_bar);

        mPlayerHeaderFrame = findViewById(R.id.story_player_header_top);
        mAudioRecorderFrame = findViewById(R.id.story_audio_recorder_header);
        mPlayerTitleView = (TextView)findViewById(R.id.title_view);
        mPlayerBackButton = findViewById(R.id.back_button);
        mPlayerShareButton = findViewById(R.id.share_button);
        mPlayerSaveButton = findViewById(R.id.save_button);
        mPlayerMenuButton = findViewById(R.id.menu_button);
        // The menu button starts hidden, but the menu key in onKeyUp can still open the menu.
        mPlayerMenuButton.setVisibility(GONE);

        // The save button's text and icon depend on the app config.
        if (!AppConfigProvider.getAppConfig().isSaveButtonTextEnabled())
        {
            ((Button)mPlayerSaveButton).setText("");
        }

        if (!AppConfigProvider.getAppConfig().isSaveButtonIconEnabled())
        {
            ((Button)mPlayerSaveButton).setCompoundDrawables(null, null, null, null);
        }

        // GONE rather than INVISIBLE, so a hidden share button takes no space.
        mPlayerShareButton.setVisibility(AppConfigProvider.getAppConfig().isShareButtonVisible() ? View.VISIBLE : View.GONE);

        mRecorderCloseButton = findViewById(R.id.close_button);
        mRecorderSaveButton = findViewById(R.id.keep_button);

        mPlayerSaveButton.setOnClickListener(this);
        mPlayerBackButton.setOnClickListener(this);
        mPlayerMenuButton.setOnClickListener(this);
        mPlayerShareButton.setOnClickListener(this);
        mRecorderCloseButton.setOnClickListener(this);
        mRecorderSaveButton.setOnClickListener(this);
    }

    private void onBackButtonClick()
    {
        mStoryEditor.onBackKeyPressed();
    }

    private void onCancelRecordingButtonClick()
    {
        mStoryEditor.handleCancelRecordingAction();
    }

    private void onCommitRecordingButtonClick()
    {
        mStoryEditor.handleCommitRecordingAction();
    }

    /**
     * Toggles the menu: it opens one when none is showing, after letting the editor prepare, and
     * otherwise dismisses the current one. The menu is anchored to the menu button and reports the
     * choice to menuControllerDidComplete.
     */
    private void onMenuButtonClick()
    {
        if (mMenuController == null)
        {
            mStoryEditor.onMenuWillShow();
            Menu menu = getMenu();
            mMenuController = new MenuController(menu);
            mMenuController.show(mPlayerMenuButton, this);
        }
        else
        {
            mMenuController.dismiss();
        }
    }

    private void onSaveButtonClick()
    {
        mStoryEditor.onSaveAction();
    }

    private void onShareButtonClick()
    {
        mStoryEditor.handleShareButton();
    }
}
