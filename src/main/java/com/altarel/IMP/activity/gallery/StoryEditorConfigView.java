/*
 * A story editor's bottom control bar with five option buttons. The title and scenes buttons close
 * any open panel and hand control to the editor. The filters, effects and music buttons open a
 * frame of horizontal choices inside a shared frame holder. beginEditing and endEditing animate
 * that holder in and out, track the active frame and button, and post edit-mode changes to the
 * StoryEditor. Choices picked in the lists come back through the adapter callbacks, are forwarded
 * to the editor, and usually close the panel. setStoryEditor and setBroadcastEvent must be called
 * before the first click, because the click and selection paths call both directly.
 */
package com.altarel.IMP.activity.gallery;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.eventtracker.StoryEditorBroadcastEvent;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;

import bd.com.robi.mydrive.R;

import java.util.ArrayList;
import java.util.Objects;

public class StoryEditorConfigView extends FrameLayout implements View.OnClickListener, StoryTransitionsAdapter.StoryTransitionItemClickListener, StoryFiltersAdapter.StoryFilterItemClickListener, StoryMusicAdapter.StoryAudioItemClickListener, WindowInsetsChangeListener {
    /**
     * Length in milliseconds of both the opening and the closing animation of the frame holder.
     */
    private static final long CONFIG_ANIMATION_DURATION = 200;
    private StoryEditorBroadcastEvent broadcastEvent;
    private View mActiveButton;
    private View mActiveFrame;
    private View mAudioFrame;
    private RecyclerView mAudioList;
    private ArrayList<MediaItem> mAudioTracks;
    private CoachMarkPopover mCoachMarkPopover;
    private RecyclerView mEffectsFiltersList;
    private View mEffectsFrame;
    private RecyclerView mEffectsTransitionsList;
    private View mFiltersFrame;
    private View mFrameHolder;
    /**
     * Set by the first beginEditing and cleared only when the closing animation ends. While it is
     * set, opening another option swaps frames instead of animating the holder again.
     */
    private boolean mIsEditing;
    private View mOptionAudioButton;
    private TextView mOptionAudioButtonText;
    private View mOptionEditPrerollButton;
    private TextView mOptionEditPrerollButtonText;
    private View mOptionEditScenesButton;
    private TextView mOptionEditScenesButtonText;
    private View mOptionEffectsButton;
    private TextView mOptionEffectsButtonText;
    private View mOptionFiltersButton;
    private TextView mOptionFiltersButtonText;
    private View mOptionsFrame;
    /**
     * Rebuilt each time the filters frame opens. The same list instance is handed to the filters
     * adapter built at that point.
     */
    private final ArrayList<RealTimesFilter> mFilters;
    private RealTimesFilter mSelectedFilter;
    private RealTimesTransition mSelectedTransition;
    /**
     * Global persistent id of the chosen music track. It outlives adapter rebuilds and is passed
     * to each new StoryMusicAdapter so the adapter can mark the selection.
     */
    private String selectedTrackGpid;
    /**
     * Rebuilt each time the effects frame opens and shared with the transitions adapter created
     * then.
     */
    private final ArrayList<RealTimesTransition> mTransitions;
    private StoryEditor mStoryEditor;
    private StoryFiltersAdapter mStoryFilterAdapter;
    private StoryMusicAdapter mStoryMusicAdapter;
    private StoryTransitionsAdapter mStoryTransitionsAdapter;

    public StoryEditorConfigView(final Context context) {
        this(context, null);
    }

    public StoryEditorConfigView(final Context context, final AttributeSet set) {
        this(context, set, 0);
    }

    public StoryEditorConfigView(final Context context, final AttributeSet set, final int n) {
        super(context, set, n);
        this.mTransitions = new ArrayList<>();
        this.mFilters = new ArrayList<>();
        LayoutInflater.from(context).inflate(R.layout.story_editor_configs, this);
        this.init();
    }

    /**
     * Shows the given frame and records the button as active. Returns false when that frame is
     * already the open one, and every caller treats that as a second tap and closes the panel. If
     * a different frame is open, the method only swaps visibility. If nothing is open, it scales
     * and fades the holder in and posts the edit-mode-on notice.
     */
    private boolean beginEditing(final View view, final View mActiveButton) {
        if (this.mIsEditing) {
            if (view == this.mActiveFrame) {
                return false;
            }
            this.mActiveButton = mActiveButton;
            view.setVisibility(View.VISIBLE);
            this.mActiveFrame.setVisibility(View.GONE);
            this.mActiveFrame = view;
        } else {
            this.mIsEditing = true;
            this.mActiveButton = mActiveButton;
            this.mActiveFrame = view;
            view.setVisibility(View.VISIBLE);
            // A pivot at the bottom edge makes the Y scale grow the holder upward from the bottom
            // of the bar.
            this.mFrameHolder.setPivotY((float) this.mFrameHolder.getBottom());
            this.mFrameHolder.animate().setListener(new Animator.AnimatorListener() {
                public void onAnimationCancel(final Animator animator) {
                }

                public void onAnimationEnd(final Animator animator) {
                }

                public void onAnimationRepeat(final Animator animator) {
                }

                // Visibility is set at animation start, so the holder appears only once it begins
                // animating from zero scale.
                public void onAnimationStart(final Animator animator) {
                    StoryEditorConfigView.this.mFrameHolder.setVisibility(View.VISIBLE);
                }
            }).scaleY(1.0f).alpha(1.0f).setDuration(CONFIG_ANIMATION_DURATION);
            // Posting delivers the notice after the current click handling has returned.
            post(new Runnable() {
                public void run() {
                    StoryEditorConfigView.this.mStoryEditor.onConfigEditModeChanged(true);
                }
            });
        }
        this.updateButtons();
        return true;
    }

    /**
     * Scales the holder down to zero height and alpha. When the animation ends, the frames are
     * hidden, the active button is cleared, and all three adapters are detached and dropped, so
     * the next open builds fresh ones. Returns true when a close was started and false when
     * nothing was open. In the false case only the buttons are refreshed.
     */
    private boolean endEditing() {
        if (this.mIsEditing) {
            this.mFrameHolder.setPivotY((float) this.mFrameHolder.getBottom());
            this.mFrameHolder.animate().setListener(new Animator.AnimatorListener() {
                // A cancelled close only refreshes the buttons. The editing flag, active frame and
                // adapters stay as they were.
                public void onAnimationCancel(final Animator animator) {
                    StoryEditorConfigView.this.updateButtons();
                }

                public void onAnimationEnd(final Animator animator) {
                    StoryEditorConfigView.this.mFrameHolder.setVisibility(View.GONE);
                    StoryEditorConfigView.this.mActiveFrame.setVisibility(View.GONE);
                    StoryEditorConfigView.this.mActiveButton = null;
                    StoryEditorConfigView.this.updateButtons();
                    // Because the flag is cleared only here, a beginEditing call made while the
                    // close is still animating takes the swap branch.
                    mIsEditing = false;
                    mEffectsTransitionsList.setAdapter(null);
                    mEffectsFiltersList.setAdapter(null);
                    mAudioList.setAdapter(null);
                    StoryEditorConfigView.this.mStoryMusicAdapter = null;
                    StoryEditorConfigView.this.mStoryFilterAdapter = null;
                    StoryEditorConfigView.this.mStoryTransitionsAdapter = null;
                    StoryEditorConfigView.this.post(new Runnable() {
                        public void run() {
                            StoryEditorConfigView.this.mStoryEditor.onConfigEditModeChanged(false);
                        }
                    });
                }

                public void onAnimationRepeat(final Animator animator) {
                }

                public void onAnimationStart(final Animator animator) {
                }
            }).scaleY(0.0f).alpha(0.0f).setDuration(CONFIG_ANIMATION_DURATION);
            return true;
        }
        this.updateButtons();
        return false;
    }

    /**
     * Finds the views of the inflated layout and routes all five buttons' clicks to onClick. The
     * controls start disabled until setConfigControlsEnabled(true) is called.
     */
    private void init() {
        this.mOptionsFrame = this.findViewById(R.id.story_configuration_options);
        this.mFrameHolder = this.findViewById(R.id.frame_holder);
        this.mEffectsFrame = this.findViewById(R.id.story_configuration_effects);
        this.mFiltersFrame = this.findViewById(R.id.story_configuration_filters);
        this.mAudioFrame = this.findViewById(R.id.story_configuration_audio);
        this.mOptionEditPrerollButton = this.findViewById(R.id.rt_title_button);
        this.mOptionEditScenesButton = this.findViewById(R.id.rt_content_button);
        this.mOptionFiltersButton = this.findViewById(R.id.rt_filters_button);
        this.mOptionEffectsButton = this.findViewById(R.id.rt_config_button);
        this.mOptionAudioButton = this.findViewById(R.id.rt_music_button);
        this.mOptionEditPrerollButtonText = (TextView) this.findViewById(R.id.rt_title_button_text);
        this.mOptionEditScenesButtonText = (TextView) this.findViewById(R.id.rt_content_button_text);
        this.mOptionFiltersButtonText = (TextView) this.findViewById(R.id.rt_filters_button_text);
        this.mOptionAudioButtonText = (TextView) this.findViewById(R.id.rt_music_button_text);
        this.mOptionEffectsButtonText = (TextView) this.findViewById(R.id.rt_config_button_text);
        this.mAudioList = (RecyclerView) this.mAudioFrame.findViewById(R.id.music_list);
        this.mEffectsTransitionsList = (RecyclerView) this.mEffectsFrame.findViewById(R.id.transitions_list);
        this.mEffectsFiltersList = (RecyclerView) this.mFiltersFrame.findViewById(R.id.filters_list);
        this.mOptionEditPrerollButton.setOnClickListener(this);
        this.mOptionAudioButton.setOnClickListener(this);
        this.mOptionEditScenesButton.setOnClickListener(this);
        this.mOptionFiltersButton.setOnClickListener(this);
        this.mOptionEffectsButton.setOnClickListener(this);
        this.setConfigControlsEnabled(false);
        // Orientation 0 is horizontal, so each list scrolls sideways. The fixed-size flag lets
        // RecyclerView skip relayout of the list itself when items change.
        this.mEffectsTransitionsList.setLayoutManager(new LinearLayoutManager(this.getContext(), 0, false));
        this.mEffectsTransitionsList.setHasFixedSize(true);
        this.mEffectsFiltersList.setLayoutManager(new LinearLayoutManager(this.getContext(), 0, false));
        this.mEffectsFiltersList.setHasFixedSize(true);
        this.mAudioList.setLayoutManager(new LinearLayoutManager(this.getContext(), 0, false));
        this.mAudioList.setHasFixedSize(true);
        this.updateButtons();
    }

    private void onCancelButton() {
        this.close();
    }

    /**
     * Tapping music while the music frame is open closes the panel. Otherwise the method reuses an
     * adapter that setAudioTracks already built, or builds one from the stored tracks and
     * selection id, then scrolls to the selected track.
     */
    private void onOptionAudioButton() {
        if (!this.beginEditing(this.mAudioFrame, this.mOptionAudioButton)) {
            this.onCancelButton();
            return;
        }
        if (this.mStoryMusicAdapter == null) {
            this.mStoryMusicAdapter = new StoryMusicAdapter(this.mAudioTracks, this.selectedTrackGpid, this);
        }
        this.mAudioList.setAdapter(this.mStoryMusicAdapter);
        this.showSelectedAudioTrack();
    }

    /**
     * Closes any open frame first, then hands control to the editor for title editing.
     */
    private void onOptionEditPrerollButton() {
        this.endEditing();
        this.mStoryEditor.onEditedPreroll();
    }

    /**
     * Same order as the title button: close first, then let the editor switch to scene editing.
     */
    private void onOptionEditScenesButton() {
        this.endEditing();
        this.mStoryEditor.onEditedScenes();
    }

    /**
     * Only user-selectable transitions are listed, so selectedIndex is a position in that filtered
     * list, not an enum ordinal. For example, if values() is A (selectable), B (not selectable), C
     * (selectable) and C is current, then selectedIndex is 1. If the current transition is not
     * listed, selectedIndex stays 0.
     */
    private void onOptionEffectsButton() {
        if (!this.beginEditing(this.mEffectsFrame, this.mOptionEffectsButton)) {
            this.onCancelButton();
            return;
        }
        this.mTransitions.clear();
        this.mSelectedTransition = this.mStoryEditor.getTheme().getRealTransitionType();
        // Collect the available transitions and remember the position of the selected one.
        int selectedIndex = 0;
        int n = 0;
        for (final RealTimesTransition realTimesTransition : RealTimesTransition.values()) {
            if (realTimesTransition.isUserSelectable()) {
                if (this.mSelectedTransition == realTimesTransition) {
                    selectedIndex = n;
                }
                n++;
                this.mTransitions.add(realTimesTransition);
            }
        }
        this.mStoryTransitionsAdapter = new StoryTransitionsAdapter(this.mTransitions, selectedIndex, this);
        this.mEffectsTransitionsList.setAdapter(this.mStoryTransitionsAdapter);
        ((LinearLayoutManager) this.mEffectsTransitionsList.getLayoutManager()).scrollToPosition(selectedIndex);
    }

    /**
     * Every filter value is listed, so selectedIndex equals the current filter's position in
     * values(), or 0 if none matches.
     */
    private void onOptionFiltersButton() {
        if (!this.beginEditing(this.mFiltersFrame, this.mOptionFiltersButton)) {
            this.onCancelButton();
            return;
        }
        this.mFilters.clear();
        this.mSelectedFilter = this.mStoryEditor.getTheme().getFilterType();
        int selectedIndex = 0;
        int n = 0;
        for (final RealTimesFilter realTimesFilter : RealTimesFilter.values()) {
            if (this.mSelectedFilter == realTimesFilter) {
                selectedIndex = n;
            }
            ++n;
            this.mFilters.add(realTimesFilter);
        }
        this.mStoryFilterAdapter = new StoryFiltersAdapter(this.mFilters, selectedIndex, this);
        this.mEffectsFiltersList.setAdapter(this.mStoryFilterAdapter);
        ((LinearLayoutManager) this.mEffectsFiltersList.getLayoutManager()).scrollToPosition(selectedIndex);
    }

    /**
     * Scrolls the music list to the position the adapter reports as selected. Callers must have
     * made mStoryMusicAdapter non-null first.
     */
    private void showSelectedAudioTrack() {
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) this.mAudioList.getLayoutManager();
        if (linearLayoutManager != null) {
            linearLayoutManager.scrollToPosition(this.mStoryMusicAdapter.getSelectedPosition());
        }
    }

    /**
     * With no active button, every button is selected and every label is opaque white (-1 is
     * 0xFFFFFFFF). With an active button, all buttons are deselected and their labels dimmed to
     * 40% white. Only the active button is then reselected and its label set back to white.
     */
    private void updateButtons() {
        final boolean b = this.mActiveButton == null;
        int color;
        if (b) {
            color = -1;
        } else {
            color = this.getResources().getColor(R.color.white_40_opacity);
        }
        this.mOptionEditPrerollButton.setSelected(b);
        this.mOptionEditPrerollButtonText.setTextColor(color);
        this.mOptionEditScenesButton.setSelected(b);
        this.mOptionEditScenesButtonText.setTextColor(color);
        this.mOptionFiltersButton.setSelected(b);
        this.mOptionFiltersButtonText.setTextColor(color);
        this.mOptionEffectsButton.setSelected(b);
        this.mOptionEffectsButtonText.setTextColor(color);
        this.mOptionAudioButton.setSelected(b);
        this.mOptionAudioButtonText.setTextColor(color);
        final View mActiveButton = this.mActiveButton;
        if (mActiveButton != null) {
            mActiveButton.setSelected(true);
            if (this.mOptionEditPrerollButton == this.mActiveButton) {
                this.mOptionEditPrerollButtonText.setTextColor(-1);
            } else if (this.mOptionEditScenesButton == this.mActiveButton) {
                this.mOptionEditScenesButtonText.setTextColor(-1);
            } else if (this.mOptionFiltersButton == this.mActiveButton) {
                this.mOptionFiltersButtonText.setTextColor(-1);
            } else if (this.mOptionEffectsButton == this.mActiveButton) {
                this.mOptionEffectsButtonText.setTextColor(-1);
            } else if (this.mOptionAudioButton == this.mActiveButton) {
                this.mOptionAudioButtonText.setTextColor(-1);
            }
        }
    }

    /**
     * Returns whether a panel was open and a close was started.
     */
    public boolean close() {
        return this.endEditing();
    }

    /**
     * Returns true only when a popover was held. In that case it is dismissed and released, and
     * the next showCoachMarkPopup creates a new one.
     */
    public boolean dismissCoachMarkPopup() {
        if (this.mCoachMarkPopover != null) {
            this.mCoachMarkPopover.dismiss();
            this.mCoachMarkPopover = null;
            return true;
        }
        return false;
    }

    /**
     * False when no popover exists or it has already been hidden.
     */
    public boolean isShowingCoachmarkPopup() {
        return this.mCoachMarkPopover != null && this.mCoachMarkPopover.isShowing();
    }

    public void onAddAudioCommandClick() {
        this.mStoryEditor.onAudioOptions();
    }

    /**
     * Only the left system inset is applied, as left padding. The other three paddings keep their
     * current values.
     */
    public void onApplyWindowInsets(final WindowInsetsCompat windowInsetsCompat) {
        this.setPadding(windowInsetsCompat.getSystemWindowInsetLeft(), this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
    }

    /**
     * The editor removes the track first. If the deleted track was the selected one, the selection
     * moves to the first entry of mAudioTracks and the editor is told about the new track.
     */
    public void onAudioDeleted(final MediaItem mediaItem) {
        this.mStoryEditor.removeAudioTrack(mediaItem);
        if (Objects.equals(this.selectedTrackGpid, mediaItem.getGlobalPersistentID())) {
            final MediaItem mediaItem2 = this.mAudioTracks.get(0);
            this.selectedTrackGpid = mediaItem2.getGlobalPersistentID();
            this.mStoryEditor.configAudioTrackDidChange(mediaItem2);
        }
    }

    /**
     * Picking a track records its id, tells the editor, and closes the panel.
     */
    public void onAudioSelected(final MediaItem mediaItem) {
        this.selectedTrackGpid = mediaItem.getGlobalPersistentID();
        this.mStoryEditor.configAudioTrackDidChange(mediaItem);
        this.close();
    }

    /**
     * Each click is counted on the broadcast event before it is dispatched to its handler.
     */
    public void onClick(final View view) {
        if (view == this.mOptionEditPrerollButton) {
            this.broadcastEvent.incrementNavigateToTitleCount();
            this.onOptionEditPrerollButton();
        } else if (view == this.mOptionEditScenesButton) {
            this.broadcastEvent.incrementNavigateToScenesCount();
            this.onOptionEditScenesButton();
        } else if (view == this.mOptionFiltersButton) {
            this.broadcastEvent.incrementNavigateToFiltersCount();
            this.onOptionFiltersButton();
        } else if (view == this.mOptionEffectsButton) {
            this.broadcastEvent.incrementNavigateToEffectsCount();
            this.onOptionEffectsButton();
        } else if (view == this.mOptionAudioButton) {
            this.broadcastEvent.incrementNavigateToMusicCount();
            this.onOptionAudioButton();
        }
    }

    /**
     * The track is reported as chosen before the editor is asked to open it for editing.
     */
    public void onEditAudio(final MediaItem mediaItem) {
        this.mStoryEditor.configAudioTrackDidChange(mediaItem);
        this.mStoryEditor.onEditAudioTrack(mediaItem);
    }

    /**
     * Clicking the filter that is already applied does nothing and leaves the panel open. Any
     * other filter is sent to the editor with false and 0, and then the panel closes.
     */
    public void onFilterItemClick(final RealTimesFilter realTimesFilter) {
        if (realTimesFilter != this.mSelectedFilter) {
            this.mStoryEditor.configFilterTypeDidChange(realTimesFilter, false, 0);
            this.close();
        }
    }

    /**
     * Same rule as filters: the current transition is ignored, and any other transition is applied
     * and the panel closes.
     */
    public void onTransitionItemClick(final RealTimesTransition realTimesTransition) {
        if (realTimesTransition != this.mSelectedTransition) {
            this.mStoryEditor.configTransitionTypeDidChange(realTimesTransition, false, 0);
            this.close();
        }
    }

    /**
     * When this view becomes VISIBLE, a holder left INVISIBLE (4) is switched to GONE (8), so it
     * takes no layout space until beginEditing animates it in.
     */
    protected void onVisibilityChanged(final View view, final int n) {
        super.onVisibilityChanged(view, n);
        if (n == View.VISIBLE && this.mFrameHolder != null && this.mFrameHolder.getVisibility() == 4) {
            this.mFrameHolder.setVisibility(8);
        }
    }

    /**
     * Keeps the current selection id, so the list scrolls only when a different id arrives through
     * the two-argument form.
     */
    public void setAudioTracks(final ArrayList<MediaItem> list) {
        this.setAudioTracks(list, this.selectedTrackGpid);
    }

    /**
     * Works on a copy of the caller's list. An existing adapter gets the new data and scrolls only
     * when the selection id changed. With no adapter yet, one is built here but stays unattached
     * until the music frame opens.
     */
    public void setAudioTracks(final ArrayList<MediaItem> list, final String selectedTrackGpid) {
        this.mAudioTracks = new ArrayList<>(list);
        final boolean b = !Objects.equals(selectedTrackGpid, this.selectedTrackGpid);
        this.selectedTrackGpid = selectedTrackGpid;
        if (this.mStoryMusicAdapter != null) {
            this.mStoryMusicAdapter.updateData(this.mAudioTracks, selectedTrackGpid);
            if (b) {
                this.showSelectedAudioTrack();
            }
        } else {
            this.mStoryMusicAdapter = new StoryMusicAdapter(this.mAudioTracks, selectedTrackGpid, this);
        }
    }

    public void setBroadcastEvent(final StoryEditorBroadcastEvent broadcastEvent) {
        this.broadcastEvent = broadcastEvent;
    }

    /**
     * The effective state is the requested flag ANDed with the app config's story-editing switch.
     * If the config switch is off, the four buttons stay disabled even when true is passed.
     */
    public void setConfigControlsEnabled(final boolean b) {
        boolean b2 = b && AppConfigProvider.getAppConfig().isStoryEditingEnabled();
        this.mOptionEditPrerollButton.setEnabled(b2);
        this.mOptionEffectsButton.setEnabled(b2);
        this.mOptionEditScenesButton.setEnabled(b2);
        this.mOptionAudioButton.setEnabled(b2);
    }

    /**
     * Recording mode hides the whole bar with GONE (8). Otherwise the bar is shown with VISIBLE
     * (0).
     */
    public void setRecordingMode(final boolean b) {
        int visibility = 0;
        if (b) {
            visibility = 8;
        }
        this.setVisibility(visibility);
    }

    public void setStoryEditor(final StoryEditor mStoryEditor) {
        this.mStoryEditor = mStoryEditor;
    }

    /**
     * Reuses an existing popover, resets its three texts on every call, and anchors it to the
     * options frame. completionHandler is passed to show along with the anchor.
     */
    public void showCoachMarkPopup(final CoachMarkPopover.CompletionHandler completionHandler) {
        if (this.mCoachMarkPopover == null) {
            this.mCoachMarkPopover = new CoachMarkPopover();
        }
        this.mCoachMarkPopover.setTitleResId(R.string.realtimes_coach_mark_popup_title);
        this.mCoachMarkPopover.setBodyResId(R.string.realtimes_coach_mark_popup_body_text);
        this.mCoachMarkPopover.setButtonResId(R.string.realtimes_coach_mark_popup_dismiss_button_text);
        this.mCoachMarkPopover.show(this.mOptionsFrame, completionHandler);
    }
}
