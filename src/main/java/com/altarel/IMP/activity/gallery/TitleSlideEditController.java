/*
 * Edits a story's title slide: the title and description text, their font and alignment, and the
 * background, which is a scene image with a colour overlay on top. Colour, background scene, title
 * and description are held in working fields and only written to the group, its theme and the
 * broadcast event by commitChanges when Done is tapped; Cancel dismisses without writing them.
 * Alignment and font, however, are written to the theme as soon as they are chosen. setGroup must
 * run before the content view is created, because init reads mGroup and mTheme. A two-page pager,
 * switched only by tab taps, holds the scene picker and the colour picker.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.eventtracker.StoryEditorBroadcastEvent;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.StoryThumbnail;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.text.DownloadedFont;
import com.altarel.IMP.ui.text.DownloadedFontsManager;
import com.altarel.IMP.ui.text.FontListAdapter;
import com.altarel.IMP.ui.text.FontResolver;
import com.altarel.IMP.ui.text.TextAlignment;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.TabLayout;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.ViewUtils;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.RtLogger;

import bd.com.robi.mydrive.R;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TitleSlideEditController extends ViewController implements View.OnClickListener, TabLayout.OnTabSelectedListener,
        ColorPickerView.OnColorPickListener, SceneSelectionPickerView.OnScenePickListener, NotificationObserver {
    /**
     * Tab tags and pager positions share these values, so a tab's tag is the page index it shows;
     * EDITOR_OPTIONS_COUNT is the pager's page count.
     */
    private static final int IMAGE_PICKER_OPTION = 0;
    private static final int COLOR_PICKER_OPTION = 1;
    private static final int EDITOR_OPTIONS_COUNT = 2;

    /**
     * Created in init and shut down in onDestroy. With one core thread, no upper bound and a
     * SynchronousQueue, each photo render runs at once on an idle or new thread, and extra idle
     * threads end after one second.
     */
    ThreadPoolExecutor executorPool;

    private RealTimesGroup mGroup;
    private Theme mTheme;

    private ImageView mScenePreviewImage;
    private View mColorOverlayView;
    private CustomPager mPager;
    private TabLayout mTabBar;
    private TextView textToolCurrentFont;
    private AlertDialog fontSelectionDialog;
    private DownloadedFontsManager fontsManager;
    private Button textAlignLeft;
    private Button textAlignCenter;
    private Button textAlignRight;
    private TextView mTitleView;
    private TextView mDescriptionView;
    private ImageButton mCancelButton;
    private Button mDoneButton;

    /**
     * Index into mScenes of the scene picked at start; it is 0 when the stored background matches
     * no scene.
     */
    private int mSelectedScenePosition;
    private List<SceneSelection> mScenes;

    /**
     * Snapshot taken in init; commitChanges compares the working values against it to decide what
     * to write and which events to flag.
     */
    private long mInitialBackgroundItemStartTime;
    private String mInitialBackgroundItemGPID;
    private String mInitialTitle;
    private String mInitialDescription;
    private int mInitialBackgroundColor;

    private EditorPagerAdapter mAdapter;
    private LayoutInflater mInflater;

    /**
     * Working values, updated by onScenePick and onColorPick.
     */
    private long mBackgroundItemStartTime;
    private String mBackgroundItemGPID;
    private int mBackgroundColor;

    private boolean mIsTileEdited = false;
    private boolean mIsDescriptionEdited = false;
    /**
     * Requested orientation saved in onVisible so that onHidden can restore it after the portrait
     * lock.
     */
    private int mOrientation;

    /**
     * Stays null until the first keyboard notification arrives; updateUIOnKeyboardChange only runs
     * after it has been set.
     */
    private Boolean mIsKeyboardVisible;
    /**
     * Starts at 0 and changes only when a font is picked in the dialog; the font list adapter
     * receives it to mark the current font.
     */
    private int selectedFontResId;

    private final StoryEditorBroadcastEvent broadcastEvent;

    public TitleSlideEditController(StoryEditorBroadcastEvent broadcastEvent) {
        this.broadcastEvent = broadcastEvent;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View rootView = inflater.inflate(R.layout.title_slide_editor_layout, container, false);

        TextView titleTextView = rootView.findViewById(R.id.title);
        if (titleTextView != null) {
            titleTextView.setText(R.string.edit_title_slide_title);
        }

        mTitleView = rootView.findViewById(R.id.title_view);
        mDescriptionView = rootView.findViewById(R.id.description);

        // When the config gives no allowed-character set, no filter is installed and any input is
        // accepted.
        final String digits = AppConfigProvider.getAppConfig().getAllowedTextCharacters();
        if (digits != null) {
            // rejects any input containing characters outside the allowed set
            InputFilter emojiFilter = new InputFilter() {

                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Each inserted character is lowercased before the lookup, so an uppercase
                    // letter passes if its lowercase form is allowed. One bad character rejects
                    // the whole insertion: pasting "Ab!" with "!" not allowed inserts nothing.
                    // Returning null keeps the source unchanged.
                    for (int i = start; i < end; i++) {
                        char c = source.charAt(i);
                        if (!digits.contains(String.valueOf(c).toLowerCase())) {
                            return "";
                        }
                    }

                    return null;
                }
            };
            // setFilters replaces any filters already on the view; one filter instance serves both
            // fields.
            mTitleView.setFilters(new InputFilter[] {emojiFilter});
            mDescriptionView.setFilters(new InputFilter[] {emojiFilter});
        }

        mCancelButton = rootView.findViewById(R.id.back_button);
        mCancelButton.setOnClickListener(this);

        mDoneButton = rootView.findViewById(R.id.right_button);
        mDoneButton.setText(R.string.done);
        mDoneButton.setVisibility(View.VISIBLE);
        mDoneButton.setOnClickListener(this);

        mAdapter = new EditorPagerAdapter();

        mScenePreviewImage = rootView.findViewById(R.id.preview_image);
        mScenePreviewImage.setContentMode(2);
        mColorOverlayView = rootView.findViewById(R.id.overlay);

        mPager = rootView.findViewById(R.id.pager);
        // Swiping is off, so the page changes only through tabLayoutSelectedTabDidChange.
        mPager.setPagingEnabled(false);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(0);

        mTabBar = rootView.findViewById(R.id.tabs_bar);
        mTabBar.setDelegate(this);

        textAlignLeft = rootView.findViewById(R.id.rt_title_text_align_left);
        textAlignCenter = rootView.findViewById(R.id.rt_title_text_align_center);
        textAlignRight = rootView.findViewById(R.id.rt_title_text_align_right);

        textAlignLeft.setOnClickListener(view -> updateAlignment(TextAlignment.LEFT));
        textAlignCenter.setOnClickListener(view -> updateAlignment(TextAlignment.CENTER));
        textAlignRight.setOnClickListener(view -> updateAlignment(TextAlignment.RIGHT));

        textToolCurrentFont = rootView.findViewById(R.id.rt_text_tool_current_font);
        fontsManager = new DownloadedFontsManager(getContext());

        // The default font name is shown until initFontUsed's asynchronous load replaces it with
        // the theme's font.
        DownloadedFont defaultFont = fontsManager.getDefaultFont();
        textToolCurrentFont.setText(defaultFont.getName());
        textToolCurrentFont.setOnClickListener(view -> {
            Context context = getContext();
            if (context == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            View view1 = getLayoutInflater().inflate(R.layout.font_selection_dialog, null);
            builder.setView(view1);
            builder.setTitle(context.getResources().getString(R.string.rt_photo_editor_fonts));

            RecyclerView recyclerView = view1.findViewById(R.id.font_selection_recycler);
            DownloadedFontsManager manager = fontsManager;
            // The pick callback applies the typeface to both fields and stores the font id in the
            // theme at once, so Cancel does not undo it. fontSelectionDialog is assigned only
            // after the callback has been created, but the callback runs on a user tap after show,
            // by which time the field is set.
            FontListAdapter adapter = new FontListAdapter(manager.getFonts(), context, selectedFontResId, font -> {
                mTitleView.setTypeface(font.getTypeface());
                mDescriptionView.setTypeface(font.getTypeface());
                mTheme.setTitleFontId(font.getId());
                fontSelectionDialog.cancel();
                selectedFontResId = font.getId();
                textToolCurrentFont.setText(font.getName());
            });
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            fontSelectionDialog = builder.show();
        });

        init();

        return rootView;
    }

    /**
     * Portrait lock applies to phones and to any device whose model string contains "nexus 7".
     */
    public boolean isOrientationLockEnabled() {
        return DeviceClassifier.getInstance().isPhone()
                || Build.MODEL.toLowerCase().contains("nexus 7");
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        // listen to keyboard visibility changes
        NotificationCenter.getInstance().addObserver(this, "app.keyboard_visibility_changed");

        // The current request must be saved before portrait is forced; otherwise onHidden would
        // restore a stale value.
        if (isOrientationLockEnabled()) {
            mOrientation = getActivity().getRequestedOrientation();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        NotificationCenter.getInstance().removeObserver(this, "app.keyboard_visibility_changed");

        if (isOrientationLockEnabled()) {
            getActivity().setRequestedOrientation(mOrientation);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the case where init returned early on an empty scene list and
        // never created the pool.
        if (executorPool != null) {
            executorPool.shutdown();
            executorPool = null;
        }
    }

    private void updateAlignButtonsState(boolean leftChecked, boolean centerChecked,
                                         boolean rightChecked) {
        textAlignLeft.setSelected(leftChecked);
        textAlignCenter.setSelected(centerChecked);
        textAlignRight.setSelected(rightChecked);
    }

    /**
     * Maps the alignment to a gravity for both text fields, marks only the matching button as
     * selected, and writes the alignment to the theme immediately.
     */
    private void updateAlignment(TextAlignment alignment) {
        int textAlignment;
        switch (alignment) {
            case LEFT:
                textAlignment = Gravity.LEFT;
                updateAlignButtonsState(true, false, false);
                break;
            case CENTER:
                textAlignment = Gravity.CENTER_HORIZONTAL;
                updateAlignButtonsState(false, true, false);
                break;
            case RIGHT:
                textAlignment = Gravity.RIGHT;
                updateAlignButtonsState(false, false, true);
                break;
            default:
                throw new AssertionError("Invalid alignment");
        }

        mTitleView.setGravity(textAlignment);
        mDescriptionView.setGravity(textAlignment);
        mTheme.setTitleAlignment(alignment);
    }

    /**
     * Order matters: the snapshot is taken first, then the working values are derived from it,
     * then onScenePick overwrites them with the chosen scene. The executor must exist before
     * onScenePick, because a photo scene submits work to it.
     */
    private void init() {
        mInitialBackgroundItemStartTime = mTheme.getBackgroundItemStartTime();
        mInitialBackgroundItemGPID = mTheme.getBackgroundItemGpid();
        mInitialTitle = mGroup.getTitle();
        mInitialDescription = mTheme.getPresentationDescription();
        mInitialBackgroundColor = mTheme.getBackgroundColor();

        // align center by default
        mTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        mDescriptionView.setGravity(Gravity.CENTER_HORIZONTAL);

        // A stored colour of 0 is treated as unset and replaced by the default. The snapshot keeps
        // 0, so if the default is non-zero, commitChanges sees a change even when no colour was
        // picked.
        mBackgroundColor = mInitialBackgroundColor == 0 ? Theme.DEFAULT_BACKGROUND_COLOR
                : mInitialBackgroundColor;
        mBackgroundItemGPID = mInitialBackgroundItemGPID;

        mScenes = mTheme.getAvailableSelections();
        if (mScenes.isEmpty()) {
            // With no scenes, the controller dismisses as cancelled and the rest of the UI,
            // including the executor, is never set up.
            dismiss(0);
            return;
        }

        // A lookup miss (-1) falls back to the first scene. onScenePick then makes that scene the
        // working background, so Done records it as a change.
        mSelectedScenePosition = Math.max(0,
                getSelectedScenePosition(mScenes, mInitialBackgroundItemGPID, mInitialBackgroundItemStartTime));
        SceneSelection selection = mScenes.get(mSelectedScenePosition);
        Segment item = selection.getSegment();

        executorPool = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 1L, TimeUnit.SECONDS, new SynchronousQueue());

        mScenePreviewImage.setImageURL(item.getArtworkUrl());
        onScenePick(item);

        // if no background item has been set, use the selected scene
        if (mBackgroundItemGPID == null) {
            mBackgroundItemGPID = item.getGlobalPersistentId();
        }

        mColorOverlayView.setBackgroundColor(mBackgroundColor);

        mTitleView.setText(mInitialTitle);
        mTitleView.setTextColor(Theme.DEFAULT_PREROLL_TEXT_COLOR);
        mDescriptionView.setText(mInitialDescription);
        mDescriptionView.setTextColor(Theme.DEFAULT_PREROLL_TEXT_COLOR);

        mTabBar.addTabWithTag(R.string.tab_image, IMAGE_PICKER_OPTION);
        mTabBar.addTabWithTag(R.string.tab_color, COLOR_PICKER_OPTION);
        // Fonts are applied after the tabs are set up; the stored alignment is reapplied, which
        // also writes it back to the theme.
        mTabBar.selectTab(0);

        updateAlignment(mTheme.getTitleAlignment());

        initFontUsed();
    }

    private void initFontUsed() {
        int fontResId = mTheme.getTitleFontId();
        // A font id of 0 means none is stored, so the default font id is used. A null font or
        // typeface leaves the default font in place.
        if (fontResId == 0) {
            fontResId = FontResolver.getDefaultFontId();
        }
        FontResolver.downloadFontAsync(getContext(), fontResId, font -> {
            if (font == null) {
                return;
            }
            if (font.getTypeface() == null) {
                return;
            }
            ViewUtils.runIfActivityAlive(getActivity(), () -> {
                mTitleView.setTypeface(font.getTypeface());
                mDescriptionView.setTypeface(font.getTypeface());
                textToolCurrentFont.setText(font.getName());
            });
        });
    }

    /**
     * A scene matches only when both its source start time and its persistent id equal the stored
     * ones; the first match wins. For example, id "x" at time 5000 matches only a segment with
     * exactly that time and id. Returns -1 for a null or empty id, or when nothing matches.
     */
    private int getSelectedScenePosition(List<SceneSelection> scenes, String sceneGPID,
                                         long sceneStartTime) {
        if (sceneGPID == null || sceneGPID.isEmpty()) {
            // no initial scene
            return -1;
        }

        for (int index = 0, n = scenes.size(); index < n; ++index) {
            SceneSelection selection = scenes.get(index);
            Segment item = selection.getSegment();
            if (item.getSourceStartTime() == sceneStartTime) {
                if (sceneGPID.compareTo(item.getGlobalPersistentId()) == 0) {
                    return index;
                }
            }
        }

        return -1;
    }

    /**
     * Pages are built by newOptionsView. instantiateItem returns the page view itself as the key,
     * so identity comparison is enough for isViewFromObject.
     */
    private class EditorPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View optionsView = newOptionsView(position, container);
            container.addView(optionsView);
            return optionsView;
        }

        @Override
        public int getCount() {
            return EDITOR_OPTIONS_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * The scene picker starts on mSelectedScenePosition. The colour picker is preselected with the
     * raw stored colour, which may be 0, not the working colour.
     */
    private View newOptionsView(int position, ViewGroup container) {
        View view = null;
        switch (position) {
            case IMAGE_PICKER_OPTION:
                view = mInflater.inflate(R.layout.title_scene_picker_layout, container, false);
                SceneSelectionPickerView scenePickerView = view.findViewById(R.id.scene_picker);
                scenePickerView.setScenes(mScenes, mSelectedScenePosition);
                scenePickerView.setOnScenePickListener(this);
                break;
            case COLOR_PICKER_OPTION:
                view = mInflater.inflate(R.layout.color_picker_layout, container, false);

                ColorPickerView colorPickerView = view.findViewById(R.id.color_picker);
                colorPickerView.setSelectedColor(mInitialBackgroundColor);
                colorPickerView.setOnColorPickListener(this);
                break;
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // Cancel skips commitChanges; Done commits first, then dismisses with 1 instead of 0.
        if (mCancelButton == view) {
            dismiss(0);
        } else if (mDoneButton == view) {
            commitChanges();
            dismiss(1);
        }
    }

    @Override
    public void onColorPick(int color) {
        // The null check ignores picks that arrive before the content view exists.
        if (mColorOverlayView != null) {
            mBackgroundColor = color;
            mColorOverlayView.setBackgroundColor(color);
        }
    }

    @Override
    public void onScenePick(Segment scene) {
        // Records the picked scene as the working background. Only photo scenes redraw the
        // preview: a thumbnail is rendered off the main thread with empty text, centre alignment
        // and zero values. The bitmap is then swapped in on the view's thread, and the old one is
        // recycled only if it differs and is not already recycled. A render failure is logged and
        // the preview is left as it was.
        if (mScenePreviewImage != null) {
            mBackgroundItemGPID = scene.getGlobalPersistentId();
            mBackgroundItemStartTime = scene.getSourceStartTime();

            if (scene.isPhoto()) {
                executorPool.execute(() -> {
                    try {
                        StoryThumbnail thumb = new StoryThumbnail(scene.getArtworkUrl(), "", "", TextAlignment.CENTER, 0, 0);
                        Bitmap newbitmap = thumb.renderBitmap();
                        mScenePreviewImage.post(() -> {
                            Bitmap bitmap = mScenePreviewImage.getImage();
                            mScenePreviewImage.setImage(newbitmap);
                            if (newbitmap != bitmap && bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        });
                    } catch (Exception e) {
                        RtLogger.warn("RP-RealTimes", "Error creating title photo");
                    }
                });
            }
        }
    }

    @Override
    public void tabLayoutSelectedTabDidChange(TabLayout tabLayout, View tab) {
        if (mPager != null) {
            // Tags were added as Integer values by addTabWithTag, so the cast yields the page
            // index.
            mPager.setCurrentItem((Integer)tab.getTag());
        }
    }

    /**
     * Must be called before the content view is created, because init dereferences both fields.
     */
    public void setGroup(RealTimesGroup group) {
        mGroup = group;
        mTheme = group.getTheme();
    }

    @Override
    public void handleNotification(String notification, Object sender, Object extraInfo) {
        if ("app.keyboard_visibility_changed".equals(notification)) {

            // For this notification the sender carries the keyboard's visibility as a Boolean.
            mIsKeyboardVisible = (Boolean) sender;
            updateUIOnKeyboardChange();

        }
    }

    private void updateUIOnKeyboardChange() {
        // hide the option tabs and pager while the keyboard is shown
        if (mTabBar != null) {
            mTabBar.setVisibility(mIsKeyboardVisible ? View.GONE : View.VISIBLE);
            mPager.setVisibility(mIsKeyboardVisible ? View.GONE : View.VISIBLE);
            // When the keyboard closes, focus is cleared from both fields. The mTabBar check skips
            // the update before the view exists.
            if (!mIsKeyboardVisible) {
                mDescriptionView.clearFocus();
                mTitleView.clearFocus();
            }
        }
    }

    private void commitChanges() {
        if (mInitialBackgroundColor != mBackgroundColor) {
            mTheme.setBackgroundColor(mBackgroundColor);
            broadcastEvent.setCoverColorChanged(true);
        }
        if (!Objects.equals(mInitialBackgroundItemGPID, mBackgroundItemGPID)) {
            mTheme.setBackgroundItemGpid(mBackgroundItemGPID);
            broadcastEvent.setCoverPhotoChanged(true);
        }
        // The start time is written without a broadcast flag; only colour, photo, title and
        // subtitle changes are flagged.
        if (mInitialBackgroundItemStartTime != mBackgroundItemStartTime) {
            mTheme.setBackgroundItemStartTime(mBackgroundItemStartTime);
        }
        String title = mTitleView.getText().toString();
        String decs = mDescriptionView.getText().toString();

        // The title is written to both the group and the theme; the description below goes only to
        // the theme.
        if (title.compareTo(mInitialTitle) != 0) {
            broadcastEvent.setTitleEdited(true);
            mIsTileEdited = true;
            mGroup.setTitle(title);
            mTheme.setPresentationTitle(title);
        }

        if (decs.compareTo(mInitialDescription) != 0) {
            broadcastEvent.setSubtitleEdited(true);
            mIsDescriptionEdited = true;
            mTheme.setPresentationDescription(decs);
        }
    }

    /**
     * Both flags are set only by commitChanges, so they read true only after Done with changed
     * text.
     */
    public boolean isTileEdited() {
        return mIsTileEdited;
    }

    public boolean isDescriptionEdited() {
        return mIsDescriptionEdited;
    }
}
