/*
 * Shows audio tracks plus one 'add audio' command row, and turns taps and long presses into
 * callbacks on a StoryAudioItemClickListener. The constructor wraps each MediaItem in an
 * AudioSelectionItem, inserts the command row, and turns a selected track id into
 * selectedPosition; updateData repeats that for new data. A long press on a track enters deletion
 * mode by storing its row in deletePosition. onBindViewHolder then shows a remove button on that
 * row and hides edit buttons. A later tap or a removal leaves that mode. Row views carry their
 * AudioSelectionItem as a tag, which the shared click handlers read.
 */
package com.altarel.IMP.activity.gallery;

import android.graphics.Color;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.ThemeUtils;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.PlaceholderCache;

import bd.com.robi.mydrive.R;

import java.util.ArrayList;

public class StoryMusicAdapter extends RecyclerView.Adapter {

  /**
   * Index into audioItems of the highlighted track, counting the command row. It is set only in
   * the constructor and in updateData from a global persistent id, and is 0 when nothing matches;
   * taps do not change it.
   */
  private int selectedPosition = 0;

  /**
   * Row that shows a remove button; -1 means deletion mode is off, and every check in the class
   * compares against -1 to tell the two states apart.
   */
  private int deletePosition = -1;

  /**
   * Interface for listeners of config item (ie Audio: choose, edit) clicks.
   */
  public interface StoryAudioItemClickListener {
    /**
     * On audio item click.
     * @param item audio item that was clicked.
     */
    void onAudioSelected(MediaItem item);

    /**
     * On item to delete selected
     * @param item indicate the music track to delete
     */
    void onAudioDeleted(MediaItem item);

    /**
     * On add audio command
     */
    void onAddAudioCommandClick();

    /**
     * Perform edit on this audio item.
     */
    void onEditAudio(MediaItem item);
  }

  /**
   * Separates real track rows from the command row; isCommand is simply the negation of isAudio.
   */
  public enum AudioItemType {
    AUDIO,
    COMMAND_ADD_AUDIO;

    public boolean isAudio() {
      return this == AUDIO;
    }

    public boolean isCommand() {
      return this != AUDIO;
    }
  }

  /**
   * Data for one row: either a track with type AUDIO, or a null mediaItem with type
   * COMMAND_ADD_AUDIO made through createAddAudioCommand. It does not override equals, so indexOf
   * on audioItems finds the exact instance.
   */
  private static class AudioSelectionItem {

    private final AudioItemType itemType;
    private final MediaItem mediaItem;

    public AudioSelectionItem(MediaItem mediaItem) {
      this(mediaItem, AudioItemType.AUDIO);
    }

    public static AudioSelectionItem createAddAudioCommand() {
      return new AudioSelectionItem(null, AudioItemType.COMMAND_ADD_AUDIO);
    }

    public AudioItemType getItemType() {
      return itemType;
    }

    public MediaItem getMediaItem() {
      return mediaItem;
    }

    private AudioSelectionItem(MediaItem mediaItem, AudioItemType itemType) {
      this.mediaItem = mediaItem;
      this.itemType = itemType;
    }
  }

  /**
   * Callback from a row's remove button back to the adapter, so the adapter can leave deletion
   * mode before telling the outer listener.
   */
  private interface DeleteAudioTrackListener {
    void onDeleteAudioItem(AudioSelectionItem audioItem);
  }

  /**
   * Filled in the constructor and later cleared and refilled in place by updateData, so the same
   * list object lasts for the adapter's lifetime.
   */
  private final ArrayList<AudioSelectionItem> audioItems;

  private final View.OnClickListener mOnItemClickedListener;
  private final View.OnLongClickListener longClickListener;

  private final StoryAudioItemClickListener audioTrackListener;
  private final DeleteAudioTrackListener deleteAudioTrackListener;

  public StoryMusicAdapter(final ArrayList<MediaItem> audioItems,
                           String selectedItemID,
                           final StoryAudioItemClickListener listener) {
    this.audioTrackListener = listener;

    this.deleteAudioTrackListener = new DeleteAudioTrackListener() {
      @Override
      public void onDeleteAudioItem(AudioSelectionItem audioItem) {
        // Passing false resets deletePosition without the adapter refreshing the list at this
        // point; the remove button disappears on the next bind.
        exitTrackDeletionMode(false);

        // tell the listener about deletion
        listener.onAudioDeleted(audioItem.getMediaItem());
      }
    };

    // single tap behavior
    mOnItemClickedListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (null != listener) {
          // The tag was set in onBindViewHolder, so this is the item currently bound to the tapped
          // row.
          AudioSelectionItem audioSelectionItem = (AudioSelectionItem) view.getTag();
          AudioItemType itemType = audioSelectionItem.getItemType();

          // The order of checks matters. The command row is tested first, so it fires
          // onAddAudioCommandClick even in deletion mode. While deletion mode is on, a tap on any
          // track only leaves that mode and never selects. Only with deletion mode off can a tap
          // select a track.
          if (itemType.isCommand()) {
            // notify the listener about the add audio command
            listener.onAddAudioCommandClick();

            // exit deletion mode if active
            exitTrackDeletionMode(true);

          } else if ((deletePosition != -1) &&
              (StoryMusicAdapter.this.audioItems.indexOf(audioSelectionItem) == deletePosition)) {
            // Single tap on the item in deletion mode simply exits deletion mode.
            exitTrackDeletionMode(true);

          } else if (deletePosition != -1) {
            // exit deletion mode if active, a single tap
            // wipes out deletion mode if active
            exitTrackDeletionMode(true);

          } else {
            // just select music track if it is different from existing track selection
            if ((getSelectedItem() != audioSelectionItem) &&
                audioSelectionItem.getItemType().isAudio()) {
              // Fires only when the tapped item is not the instance at selectedPosition. The
              // highlight itself stays put until updateData supplies a new selection id.
              listener.onAudioSelected(audioSelectionItem.getMediaItem());
            }
          }
        }
      }
    };

    longClickListener = new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        // With no listener the long press is left unconsumed.
        if (null == listener) {
          return false;
        }

        AudioSelectionItem selectionItem = (AudioSelectionItem) view.getTag();
        // Command rows cannot enter deletion mode, though the press is still consumed below.
        if (selectionItem.getItemType().isAudio()) {
          // find and store the position of track to delete
          deletePosition = StoryMusicAdapter.this.audioItems.indexOf(selectionItem);

          // update the UI
          notifyDataSetChanged();
        }

        // Returning true consumes the long press, so the view does not also deliver a click for
        // it.
        return true;
      }
    };

    // build the data
    this.audioItems = createItems(audioItems);

    // select item that matches the selectedItem Global Persistent ID
    // NOTE: this needs to happen after `this.audioItems` is set
    selectedPosition = getIndexForGpid(selectedItemID);
  }

  /**
   * Wraps each MediaItem in order, then places one command row: at index 1 when there are two or
   * more tracks, at the end otherwise. Tracks A, B, C give A, Add, B, C; one track A gives A, Add;
   * an empty list gives just Add. A null list throws at the loop.
   */
  private ArrayList<AudioSelectionItem> createItems(ArrayList<MediaItem> audioItems) {
    ArrayList<AudioSelectionItem> items = new ArrayList<>();

    for (MediaItem audioMediaItem : audioItems) {
      items.add(new AudioSelectionItem(audioMediaItem));
    }

    if (items.size() > 1) {
      // add 'Add Audio' command as second item
      items.add(1, AudioSelectionItem.createAddAudioCommand());
    } else {
      // otherwise append the 'Add Audio' command at the end
      items.add(AudioSelectionItem.createAddAudioCommand());
    }

    return items;
  }

  /**
   * Does nothing when deletion mode is already off, so callers may call it unconditionally;
   * updateView decides whether every row is redrawn.
   */
  private void exitTrackDeletionMode(boolean updateView) {
    if (deletePosition != -1) {
      // reset delete position
      deletePosition = -1;

      // update the UI
      if (updateView) {
        notifyDataSetChanged();
      }
    }
  }

    /**
     * Returns null when the list is missing or selectedPosition is past its end.
     */
    private AudioSelectionItem getSelectedItem() {
      if ((null != audioItems) && (audioItems.size() > selectedPosition)) {
          return audioItems.get(selectedPosition);
        }

        return null;
    }

    /**
     * A linear search that skips the command row, whose mediaItem is null, and returns the first
     * track whose global persistent id equals gpid. It returns 0 when gpid is null or nothing
     * matches. For rows A, Add, B and B's id it returns 2. With no tracks, 0 is the command row.
     */
    public int getIndexForGpid(String gpid) {
        int position = 0;

        // find track with same GPID
        if (null != gpid) {
            for (int itemIndex = 0; itemIndex < audioItems.size(); ++itemIndex) {
                AudioSelectionItem audioSelectionItem = audioItems.get(itemIndex);
                if (!audioSelectionItem.getItemType().isCommand() &&
                    gpid.equals(audioSelectionItem.getMediaItem().getGlobalPersistentID())) {
                  // found matching, break here
                    position = itemIndex;
                    break;
                }
            }
        }

        return position;
    }

    @Override
    public int getItemCount() {
        return audioItems.size();
    }

    /**
     * Counts the command row, so with tracks A, B, C and B selected this returns 2, not 1.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AudioItemHolder itemHolder = (AudioItemHolder) holder;
        AudioSelectionItem audioItem = audioItems.get(position);
        itemHolder.itemView.setTag(audioItem);

        // Set before binding because bind reads mShowRemoveButton from the holder. It is true only
        // on the long-pressed track whose id ThemeUtils.isNoAudio rejects. The type test comes
        // before getMediaItem, so the command row's null mediaItem is never dereferenced.
        itemHolder.mShowRemoveButton = ((deletePosition == position) &&
            (audioItem.getItemType() == AudioItemType.AUDIO) &&
            !ThemeUtils.isNoAudio(audioItem.getMediaItem().getGlobalPersistentID()));

        // Configure and bind the view
        if (audioItem.getItemType().isCommand()) {
            // The command row gets the add-music icon and the add-tracks title, and never shows
            // selection or buttons.
            itemHolder.bindCommand(
                audioItem,
                R.drawable.icn_add_music,
                R.string.realtimes_add_tracks_dialog_title
            );
        } else {
            // The last argument is true whenever any row is in deletion mode, which hides the edit
            // button on every row, not only the one being deleted.
            itemHolder.bind(audioItem, selectedPosition == position, deletePosition != -1);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View itemView = inflater.inflate(R.layout.story_config_music_item, parent, false);
        itemView.setOnClickListener(mOnItemClickedListener);
        // Both handlers are created once in the constructor and shared by all rows, which they
        // identify by tag.
        itemView.setOnLongClickListener(longClickListener);

        return new AudioItemHolder(itemView, audioTrackListener, deleteAudioTrackListener);
    }

    /**
     * Rebuilds the rows with the same placement of the command row as the constructor, recomputes
     * selectedPosition from selectedElementID, and redraws every row.
     */
    public void updateData(ArrayList<MediaItem> newAudioList, String selectedElementID) {
        audioItems.clear();
        audioItems.addAll(createItems(newAudioList));
        selectedPosition = getIndexForGpid(selectedElementID);

        notifyDataSetChanged();
    }

    /**
     * Holds a row's child views and the item last bound to it, which the edit and remove buttons
     * report to the listeners.
     */
    public static final class AudioItemHolder extends RecyclerView.ViewHolder {

        private final TextView mTextView;
        private final ImageView mImageView;
        private final ImageView mImageArtwork;
        private final View mSelectedOverlay;

        private final StoryAudioItemClickListener audioTrackListener;
        private final DeleteAudioTrackListener deleteAudioTrackListener;

        private final ImageButton mRemoveAudioItem;
        private final ImageButton mEditAudioItem;

        private boolean mShowRemoveButton;

        /**
         * Null until the first bind or bindCommand; both button handlers check it before use.
         */
        private AudioSelectionItem item;

        public AudioItemHolder(View itemView,
                               StoryAudioItemClickListener audioTrackListener,
                               DeleteAudioTrackListener deleteAudioTrackListener) {
            super(itemView);

            // haptic feedback
            itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            this.audioTrackListener = audioTrackListener;
            this.deleteAudioTrackListener = deleteAudioTrackListener;

            mTextView = (TextView) itemView.findViewById(R.id.title);
            mImageView = (ImageView) itemView.findViewById(R.id.image_default);
            mImageArtwork = (ImageView) itemView.findViewById(R.id.image_artwork);
            mSelectedOverlay = itemView.findViewById(R.id.selected_image_highlight);

            mRemoveAudioItem = (ImageButton) itemView.findViewById(R.id.remove_audio_item);
            mEditAudioItem = (ImageButton) itemView.findViewById(R.id.edit_audio_item);

            mImageView.setContentMode(3);
            mEditAudioItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Edit is reported only for track rows, never for the command row.
                    if ((item != null) && item.getItemType().isAudio()) {
                        // notify the listener about edit on this audio item
                        audioTrackListener.onEditAudio(item.getMediaItem());
                    }
                }
            });

            mRemoveAudioItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(item != null) {
                        // Goes through the adapter's internal listener, which leaves deletion mode
                        // before reporting the removal to the outer listener.
                        deleteAudioTrackListener.onDeleteAudioItem(item);
                    }
                }
            });
        }

        /**
         * Dereferences getMediaItem() without a check, so it takes track items only; the command
         * row goes through bindCommand.
         */
        public void bind(AudioSelectionItem audioItem, boolean isSelected,
                         boolean isDeleteModeActive) {
            this.item = audioItem;

            MediaItem audioMediaItem = audioItem.getMediaItem();
            String storyId = audioMediaItem.getGlobalPersistentID();
            // For the no-audio entry, clears the artwork URL and shows a black background with a
            // fixed icon, so a recycled row keeps no other track's image.
            boolean isUnavailable = ThemeUtils.isNoAudio(storyId);
            if (isUnavailable) {
                mImageView.setPlaceholderImage(null);
                mImageView.setBackgroundColor(Color.BLACK);
                mImageArtwork.setImageURL(null);
                mImageArtwork.setImageResource(R.drawable.icn_no_music);
            } else {
                mImageView.setPlaceholderImage(PlaceholderCache.getNoteIcon());
                // The colour is derived from the current time, so it may differ each time the row
                // is rebound.
                mImageView.setBackgroundColor(PlaceholderCache.getAvatarColor(System.currentTimeMillis()));
                mImageArtwork.setImageURL(audioMediaItem.getArtworkURL());
            }
            mTextView.setText(audioMediaItem.getTitle());
            mSelectedOverlay.setVisibility(isSelected ? View.VISIBLE : View.GONE);

            mRemoveAudioItem.setVisibility(mShowRemoveButton ? View.VISIBLE : View.GONE);

            // Edit shows only on the selected track when no row is in deletion mode and the track
            // is not the no-audio entry. For example, a selected track shows no edit button while
            // another row has been long-pressed.
            boolean showEditButton = isSelected && !mShowRemoveButton && !isUnavailable &&
                !isDeleteModeActive;
            mEditAudioItem.setVisibility(showEditButton ? View.VISIBLE : View.GONE);
        }

        /**
         * Resets every view that bind may have changed, because recycled views can come from track
         * rows.
         */
        public void bindCommand(AudioSelectionItem audioItem, int drawable, int text) {
            this.item = audioItem;

            mImageView.setPlaceholderImage(null);
            mImageView.setBackgroundColor(Color.BLACK);
            mImageArtwork.setImageURL(null);
            mImageArtwork.setImageResource(drawable);
            mTextView.setText(text);
            mSelectedOverlay.setVisibility(View.GONE);

            mRemoveAudioItem.setVisibility(View.GONE);
            mEditAudioItem.setVisibility(View.GONE);
        }
    }
}
