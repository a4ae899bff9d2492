/*
 * Drives a media list screen by running asynchronous MediaContentQuery objects for query
 * descriptors, keeping the latest result and the descriptor that produced it, and drawing either a
 * TableView or a full-screen overlay from them. A request is parked in mScheduledQuery and becomes
 * mCurrentQuery once no other normal query is running. Its completion in onQueryDidEnd swaps in
 * the result, starts any waiting query or rate-limited refresh, decides the spinner and reloads
 * the table. Descriptors are saved per key together with the scroll position, so switching back to
 * a key restores both. Library and device notifications are handled on the UI thread and either
 * refresh the current result at once or defer the refresh until the screen is visible again.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaEntity2;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.view.OnActionListener;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.util.IntPair;
import com.altarel.util.NetworkStateReceiver;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.RtLogger;
import com.altarel.widget.FadingProgressBar;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must supply the default descriptor key and the descriptor for a key. The other
 * protected methods are hooks with working defaults.
 */
public abstract class MediaContentViewController extends ViewController implements TableView.DataSource, MediaContentQuery.MediaContentQueryListener, NotificationObserver {
    /**
     * Overlay type codes. -1 means no overlay. updateContentOverlayView itself only proposes -1,
     * 0, 1 or 3; other codes can arrive only through
     * getMediaContentOverlayTypeForProposedMediaContentOverlayType.
     */
    public static final int CONTENT_OVERLAY_TYPE_NO_CONTENT = 0;
    /**
     * Posted at most once per controller, with the controller as sender, after the first query of
     * its lifetime completes.
     */
    public static final String NOTIFICATION_DID_FINISH_INITIAL_CONTENT_QUERY = "didFinishInitialContentQuery";
    private static final int COLLAPSED_SECTION_MAX_ROWS = 3;
    private static final long LOADING_VIEW_FADE_IN_DURATION = 500L;
    private static final long LOADING_VIEW_FADE_OUT_DURATION = 330L;
    /**
     * Minimum gap in milliseconds between the starts of two refresh queries, enforced by
     * startRateLimitedRefreshQuery.
     */
    private static final long MIN_WAIT_TIME_FOR_ANOTHER_REFRESH_QUERY = 2000L;
    /**
     * Longest time the spinner stays up after an empty result while devices are still refreshing.
     */
    private static final long QUERY_PROGRESS_OVERLAY_TRACKING_DEVICE_REFRESH_TIMEOUT = 10000L;
    /**
     * A query that ends within this many milliseconds never shows the spinner.
     */
    private static final long QUERY_PROGRESS_OVERLAY_DISPLAY_DELAY = 500L;
    public static final int CONTENT_OVERLAY_TYPE_NONE = -1;
    public static final int CONTENT_OVERLAY_TYPE_NO_CONNECTED_DEVICES = 3;
    public static final int CONTENT_OVERLAY_TYPE_NO_NETWORK_CONNECTION = 1;
    public static final int CONTENT_OVERLAY_TYPE_NO_CONTENT_WITH_FILTER = 4;
    public static final int CONTENT_OVERLAY_TYPE_SIGNED_OUT = 2;
    /**
     * Keys of the options map read by updateContentOverlayView. A missing or empty text entry
     * hides the matching view, and the DefaultFocusable value must be a View.
     */
    public static final String CONTENT_OVERLAY_OPTION_INDICATOR_IMAGE_ID = "ImageId";
    public static final String CONTENT_OVERLAY_OPTION_TITLE = "Title";
    public static final String CONTENT_OVERLAY_OPTION_MESSAGE = "Message";
    public static final String CONTENT_OVERLAY_OPTION_ACTION_TEXT = "ActionText";
    public static final String CONTENT_OVERLAY_OPTION_ACTION_RUNNABLE = "ActionRunnable";
    public static final String CONTENT_OVERLAY_OPTION_AUX_ACTION_TEXT = "AuxiliaryActionText";
    public static final String CONTENT_OVERLAY_OPTION_AUX_ACTION_RUNNABLE = "AuxiliaryActionRunnable";
    public static final String CONTENT_OVERLAY_OPTION_DEFAULT_FOCUSABLE = "DefaultFocusable";
    /**
     * Cells allowed in a collapsed section: the column count times three, so 4 portrait tablet
     * columns give 12.
     */
    private int mCollapsedSectionSize;
    private Button mContentOverlayAuxButton;
    private Runnable mContentOverlayAuxButtonRunnable;
    private Button mContentOverlayButton;
    private Runnable mContentOverlayButtonRunnable;
    private ImageView mContentOverlayImageView;
    private TextView mContentOverlayMessageView;
    private TextView mContentOverlayTitleView;
    private ViewGroup mContentOverlayView;
    /**
     * The running normal query. It is set by startScheduledQuery and cleared when
     * mediaContentQueryDidEnd reports a query that is not active.
     */
    private MediaContentQuery mCurrentQuery;
    /**
     * These are set in queryDescriptorDidBecomeCurrent, so while a key switch is in progress they
     * still name the previous key. That lasts until the new query completes or the spinner delay
     * elapses.
     */
    private MediaContentQueryDescriptor mCurrentQueryDescriptor;
    private Object mCurrentQueryDescriptorKey;
    /**
     * The result the table shows and the descriptor that produced it. A failed refresh leaves both
     * unchanged.
     */
    private MediaContentQueryResult mCurrentQueryResult;
    private MediaContentQueryDescriptor mCurrentQueryResultDescriptor;
    /**
     * The background re-run of mCurrentQueryResultDescriptor. It is marked active so the
     * completion code can tell it apart from a normal query.
     */
    private MediaContentQuery mCurrentRefreshQuery;
    /**
     * Keys of the devices whose refresh the empty-result spinner waits for. It is null when
     * nothing is tracked.
     */
    private HashSet<String> mDevicesWhichAreaRefreshing;
    /**
     * Limits queryDescriptorDidBecomeCurrent to one run per call of
     * makeQueryDescriptorWithKeyCurrent.
     */
    private boolean mDidCallQueryDescriptorDidBecomeCurrent;
    private boolean mDidPostInitialContentQueryFinishedNotification;
    private boolean mIsBatchSelectionMode;
    private boolean mIsQueryProgressVisible;
    /**
     * Set when a refresh is requested while another refresh is running. onQueryDidEnd then starts
     * the pending one.
     */
    private boolean mIsRefreshQueryScheduled;
    /**
     * Only expanded sections are stored; an absent key means collapsed.
     */
    private HashMap<String, Boolean> mIsSectionExpanded;
    private boolean mIsSelectionMode;
    private FadingProgressBar mMediaLoadingView;
    /**
     * Wall-clock start time, in milliseconds, of the last refresh query.
     */
    private long mMostRecentRefreshQueryTime;
    private int mNumberOfDisplayedColumns;
    /**
     * Counts every completed query, normal or refresh, over the controller's life. onQueryDidEnd
     * receives it as queryId, so 1 marks the very first completion.
     */
    private int mQueryCompletedCount;
    /**
     * Reset to 0 on each key change. While it is 0, the new descriptor has produced no result yet.
     */
    private int mQueryCompletedCountSinceMostRecentCurrentDescriptorChange;
    private Handler mQueryProgressDelayedHideTimer;
    private Handler mQueryProgressDelayedShowTimer;
    /**
     * The next normal query. It waits here while a cancelled mCurrentQuery winds down, and a later
     * request overwrites it, so only the newest one runs.
     */
    private MediaContentQuery mScheduledQuery;
    private Handler mScheduledRefreshQueryTimer;
    /**
     * Maps a descriptor key to the QueryDescriptorState saved when the user left that key.
     */
    private HashMap mSavedQueryDescriptorStates = new HashMap();
    /**
     * Set when a change notification arrives while the screen is hidden; onVisible consumes it.
     */
    private boolean mShouldRefreshQueryResultsWhenBecomingVisible;
    private Selection mSelection = new Selection();
    private TableView mTableView;
    /**
     * Returns whether a normal query was running and has now been cancelled. The caller then does
     * not start the next query immediately.
     */
    private boolean cancelCurrentQuery() {
        if (this.mCurrentQuery != null) {
            this.mCurrentQuery.cancel();
            return true;
        }
        return false;
    }

    /**
     * Drops any pending rate-limited retry and the refresh-scheduled flag, then cancels a running
     * refresh. mCurrentRefreshQuery itself is cleared only when that query reports its end.
     */
    private void cancelCurrentRefreshQuery() {
        if (this.mScheduledRefreshQueryTimer != null) {
            this.mScheduledRefreshQueryTimer.removeCallbacksAndMessages(null);
            this.mScheduledRefreshQueryTimer = null;
        }
        this.mIsRefreshQueryScheduled = false;
        if (this.mCurrentRefreshQuery != null) {
            this.mCurrentRefreshQuery.cancel();
        }
    }

    /**
     * Stops the timeout that hides the device-refresh spinner.
     */
    private void cancelQueryProgressDelayedHideTimer() {
        if (this.mQueryProgressDelayedHideTimer != null) {
            this.mQueryProgressDelayedHideTimer.removeCallbacksAndMessages(null);
            this.mQueryProgressDelayedHideTimer = null;
        }
    }

    /**
     * Stops a pending delayed spinner, so a query that has already finished never shows it.
     */
    private void cancelQueryProgressDelayedShowTimer() {
        if (this.mQueryProgressDelayedShowTimer != null) {
            this.mQueryProgressDelayedShowTimer.removeCallbacksAndMessages(null);
            this.mQueryProgressDelayedShowTimer = null;
        }
    }

    /**
     * Maps a device-type mask to a display name. The exact test for 33803 must come first: 33803
     * is 0x840B, which shares bits with 0x8403, so the mask test below would otherwise catch it
     * and return the phone name.
     */
    private String getDeviceFilterNameForDeviceType(int filter) {
        if (filter == 33803) {
            return getString(R.string.dfn_all_videos);
        }
        // Any mask sharing a bit with 0x8403, for example 1, gets the phone name. The values 8 and
        // 512 share no bit with it, so they fall through to their own exact tests.
        if ((0x8403 & filter) != 0) {
            return getString(R.string.dfn_phone);
        }
        if (filter == 8) {
            return getString(R.string.dfn_cloud);
        }
        if (filter == 512) {
            return getString(R.string.dfn_facebook);
        }
        return "";
    }

    /**
     * The flag keeps this to a single post per controller instance.
     */
    private void postFinishedInitialContentQueryNotification() {
        if (!this.mDidPostInitialContentQueryFinishedNotification) {
            this.mDidPostInitialContentQueryFinishedNotification = true;
            NotificationCenter.getInstance().postNotification(NOTIFICATION_DID_FINISH_INITIAL_CONTENT_QUERY, null, this);
        }
    }

    /**
     * Records the descriptor as current, reads its key from the extra set by
     * makeQueryDescriptorWithKeyCurrent, and calls the hook, at most once per key change. It is
     * reached from the first completed query or from the spinner delay, whichever comes first.
     * Exceptions from the subclass hook are printed and swallowed.
     */
    private void queryDescriptorDidBecomeCurrent(MediaContentQueryDescriptor queryDescriptor) {
        if (!this.mDidCallQueryDescriptorDidBecomeCurrent) {
            try {
                Object newQueryDescriptorKey = queryDescriptor.getExtra();
                this.mCurrentQueryDescriptorKey = newQueryDescriptorKey;
                this.mCurrentQueryDescriptor = queryDescriptor;
                this.mDidCallQueryDescriptorDidBecomeCurrent = true;
                onQueryDescriptorDidBecomeCurrent(queryDescriptor, newQueryDescriptorKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the descriptor names a device in state 3, calls onTypeChanged(0) on that device alone.
     * Otherwise it calls it on every ready device matching the descriptor's device-type mask,
     * which also covers a named device that is not in state 3.
     */
    private void refreshDevicesForQueryDescriptor(MediaContentQueryDescriptor queryDescriptor) {
        Device queryDevice = queryDescriptor.getDevice();
        if (queryDevice == null || queryDevice.getState() != 3) {
            List<Device> readyDevices = DeviceManager.getInstance().getReadyDevices(queryDescriptor.getDeviceTypeMask());
            int len$ = readyDevices.size();
            for (int i$ = 0; i$ < len$; i$++) {
                readyDevices.get(i$).onTypeChanged(0);
            }
            return;
        }
        queryDevice.onTypeChanged(0);
    }

    /**
     * Starts a refresh of the displayed descriptor, at most one per
     * MIN_WAIT_TIME_FOR_ANOTHER_REFRESH_QUERY window.
     */
    private void startRateLimitedRefreshQuery() {
        long currentTime = System.currentTimeMillis();
        // Holds the time elapsed since the last refresh started. For example, a refresh 500 ms ago
        // gives 500, which is below 2000, so the window is still open.
        long remainingTimeUntilAnotherRefreshQueryCanBeIssued = currentTime - this.mMostRecentRefreshQueryTime;
        // This is null after onDestroy, and then no refresh starts.
        if (this.mCurrentQueryResultDescriptor == null) {
            return;
        }
        if (remainingTimeUntilAnotherRefreshQueryCanBeIssued < MIN_WAIT_TIME_FOR_ANOTHER_REFRESH_QUERY) {
            // While a retry is already posted, further calls inside the window are dropped, so a
            // burst of requests collapses into one later refresh.
            if (this.mScheduledRefreshQueryTimer == null) {
                this.mScheduledRefreshQueryTimer = new Handler();
                this.mScheduledRefreshQueryTimer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the field first lets the retried call post a fresh timer if it
                        // is still too early.
                        MediaContentViewController.this.mScheduledRefreshQueryTimer = null;
                        MediaContentViewController.this.startRateLimitedRefreshQuery();
                    }
                }, remainingTimeUntilAnotherRefreshQueryCanBeIssued);
                return;
            }
            return;
        }
        // Refresh queries are marked active, which is how mediaContentQueryDidEnd and
        // onQueryDidEnd tell them apart from normal queries.
        this.mMostRecentRefreshQueryTime = currentTime;
        this.mCurrentRefreshQuery = createContentQuery();
        this.mCurrentRefreshQuery.setListener(this, null);
        this.mCurrentRefreshQuery.setDescriptor(this.mCurrentQueryResultDescriptor);
        this.mCurrentRefreshQuery.setActive(true);
        // Cleared before the start, so a refresh requested during this run sets it again.
        this.mIsRefreshQueryScheduled = false;
        this.mCurrentRefreshQuery.start();
    }

    /**
     * Promotes the scheduled query to current and starts it, arming a delayed spinner first when
     * needed.
     */
    private void startScheduledQuery() {
        this.mCurrentQuery = this.mScheduledQuery;
        this.mScheduledQuery = null;
        if (this.mCurrentQuery != null) {
            // The spinner timer is armed when no spinner is showing. It is also armed when a
            // spinner is up but the new key has not produced any result yet.
            if (!isQueryProgressVisible() || this.mQueryCompletedCountSinceMostRecentCurrentDescriptorChange == 0) {
                if (this.mQueryProgressDelayedShowTimer == null) {
                    // Shows the progress indicator only if the query takes longer than the display delay
                    this.mQueryProgressDelayedShowTimer = new Handler();
                    this.mQueryProgressDelayedShowTimer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // If the new key still has no result when the delay ends, the
                                // table is emptied and the new descriptor is made current, so the
                                // old key's rows are not shown under the spinner. For example, a
                                // query taking 2 s after a key switch shows an empty table and the
                                // spinner at 500 ms. A query finished in 300 ms has this timer
                                // cancelled by onQueryDidEnd, unless another query is waiting.
                                if (MediaContentViewController.this.mQueryCompletedCountSinceMostRecentCurrentDescriptorChange == 0 && !MediaContentViewController.this.mDidCallQueryDescriptorDidBecomeCurrent) {
                                    MediaContentViewController.this.mCurrentQueryResult = new MediaContentQueryResult();
                                    MediaContentViewController.this.mCurrentQueryResultDescriptor = MediaContentViewController.this.mCurrentQuery.getDescriptor();
                                    MediaContentViewController.this.queryDescriptorDidBecomeCurrent(MediaContentViewController.this.mCurrentQuery.getDescriptor());
                                    MediaContentViewController.this.mTableView.setFastScrollingEnabled(false);
                                    MediaContentViewController.this.reloadData();
                                }
                                // Also runs when a result already exists, so any query lasting
                                // past the delay shows the spinner, and the overlay update then
                                // hides the overlay.
                                MediaContentViewController.this.setQueryProgressVisible(true);
                                MediaContentViewController.this.updateContentOverlayView();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, QUERY_PROGRESS_OVERLAY_DISPLAY_DELAY);
                }
            }
            this.mCurrentQuery.start();
        }
    }

    /**
     * Collects the keys of the devices behind the descriptor that are still refreshing. It returns
     * true when any were found, so an empty result can be treated as possibly incomplete.
     */
    private boolean startTrackingRefreshingDevicesForQueryDescriptor(MediaContentQueryDescriptor queryDescriptor) {
        Device queryDevice = queryDescriptor.getDevice();
        // A named device in state 3 that is refreshing is tracked alone. Otherwise every ready
        // device for the mask is scanned.
        if (queryDevice != null && queryDevice.getState() == 3 && queryDevice.isRefreshing()) {
            this.mDevicesWhichAreaRefreshing = new HashSet<>(1);
            this.mDevicesWhichAreaRefreshing.add(queryDevice.getKey());
        } else {
            List<Device> deviceList = DeviceManager.getInstance().getReadyDevices(queryDescriptor.getDeviceTypeMask());
            int len$ = deviceList.size();
            for (int i$ = 0; i$ < len$; i$++) {
                Device device = deviceList.get(i$);
                if (device.isRefreshing()) {
                    if (this.mDevicesWhichAreaRefreshing == null) {
                        this.mDevicesWhichAreaRefreshing = new HashSet<>(deviceList.size());
                    }
                    this.mDevicesWhichAreaRefreshing.add(device.getKey());
                }
            }
        }
        // The set exists only if a refreshing device was found, because queryWithQueryDescriptor
        // resets it to null before each normal query.
        if (this.mDevicesWhichAreaRefreshing != null) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the selection from the new result: each previously selected entity is replaced by
     * its match from findEntity, and entities with no match are dropped. The callback fires even
     * in batch selection mode.
     */
    private void synchronizeSelectionWithQueryResults() {
        Selection previousSelection = this.mSelection;
        this.mSelection = new Selection();
        for (MediaEntity previousSelectedEntity : previousSelection.getEntities()) {
            MediaEntity newSelectedEntity = this.mCurrentQueryResult.findEntity(previousSelectedEntity);
            if (newSelectedEntity != null) {
                this.mSelection.add(newSelectedEntity);
            }
        }
        onSelectionDidChange(this.mSelection);
    }

    /**
     * Removes a device from the tracked set once it reports it is no longer refreshing. When the
     * last tracked device finishes, the spinner and its timeout are dropped early and the overlay
     * is re-evaluated.
     */
    private void trackRefreshStateChangeForDevice(Device device) {
        if (this.mDevicesWhichAreaRefreshing != null && device != null && !device.isRefreshing()) {
            this.mDevicesWhichAreaRefreshing.remove(device.getKey());
            if (this.mDevicesWhichAreaRefreshing.isEmpty()) {
                cancelQueryProgressDelayedHideTimer();
                setQueryProgressVisible(false);
                updateContentOverlayView();
            }
        }
    }

    /**
     * Chooses between the table and the overlay. With getAscending false, no network and no ready
     * devices, it proposes 1. Otherwise an empty result proposes 0 when getAscending is true, or
     * when there are ready devices and the named device, if any, is in state 3; any other empty
     * result proposes 3. A non-empty result proposes -1. Example: network up, empty result, one
     * ready device and no named device gives 0.
     */
    private void updateContentOverlayView() {
        if (shouldEnableContentOverlay() && this.mContentOverlayView != null) {
            MediaContentQueryDescriptor noContentQueryDescriptor = this.mCurrentQueryResultDescriptor;
            int contentTypeFlags = noContentQueryDescriptor.getDeviceTypeMask();
            List<Device> readyDevices = DeviceManager.getInstance().getReadyDevices(contentTypeFlags);
            int proposedFinalContentOverlayViewType = -1;
            if (!noContentQueryDescriptor.getAscending() && !NetworkStateReceiver.isNetworkConnected(getContext()) && readyDevices.size() == 0) {
                proposedFinalContentOverlayViewType = CONTENT_OVERLAY_TYPE_NO_NETWORK_CONNECTION;
            } else if (this.mCurrentQueryResult.isEmpty()) {
                if (noContentQueryDescriptor.getAscending() || !(readyDevices.size() == 0 || (noContentQueryDescriptor.getDevice() != null && noContentQueryDescriptor.getDevice().getState() != 3))) {
                    proposedFinalContentOverlayViewType = 0;
                } else {
                    proposedFinalContentOverlayViewType = CONTENT_OVERLAY_TYPE_NO_CONNECTED_DEVICES;
                }
            }
            // Subclasses may remap or suppress the proposed type here; -1 keeps the table.
            int finalContentOverlayViewType = getMediaContentOverlayTypeForProposedMediaContentOverlayType(proposedFinalContentOverlayViewType);
            boolean shouldShowView = false;
            View viewToFocus = null;
            if (finalContentOverlayViewType != -1) {
                Map<String, Object> configDict = getConfigurationOptionsForMediaContentOverlayWithType(finalContentOverlayViewType);
                // A null or empty options map means this type has no overlay, so the table stays
                // visible.
                if (configDict != null && configDict.size() > 0) {
                    shouldShowView = true;
                    Integer indicatorImageResID = (Integer) configDict.get(CONTENT_OVERLAY_OPTION_INDICATOR_IMAGE_ID);
                    String title = (String) configDict.get(CONTENT_OVERLAY_OPTION_TITLE);
                    String message = (String) configDict.get(CONTENT_OVERLAY_OPTION_MESSAGE);
                    String actionText = (String) configDict.get(CONTENT_OVERLAY_OPTION_ACTION_TEXT);
                    Runnable actionRunnable = (Runnable) configDict.get(CONTENT_OVERLAY_OPTION_ACTION_RUNNABLE);
                    String auxiliaryActionText = (String) configDict.get(CONTENT_OVERLAY_OPTION_AUX_ACTION_TEXT);
                    Runnable auxiliaryActionRunnable = (Runnable) configDict.get(CONTENT_OVERLAY_OPTION_AUX_ACTION_RUNNABLE);
                    viewToFocus = (View) configDict.get(CONTENT_OVERLAY_OPTION_DEFAULT_FOCUSABLE);
                    if (indicatorImageResID != null) {
                        this.mContentOverlayImageView.setImageResource(indicatorImageResID.intValue());
                    } else {
                        this.mContentOverlayImageView.setImageDrawable(null);
                    }
                    // 0 and 8 are View.VISIBLE and View.GONE. Each part of the overlay is hidden
                    // when its option is absent or blank.
                    this.mContentOverlayImageView.setVisibility(indicatorImageResID != null ? 0 : 8);
                    this.mContentOverlayTitleView.setText(title);
                    this.mContentOverlayTitleView.setVisibility((title == null || title.length() <= 0) ? 8 : 0);
                    this.mContentOverlayMessageView.setText(message);
                    this.mContentOverlayMessageView.setVisibility((message == null || message.length() <= 0) ? 8 : 0);
                    this.mContentOverlayButton.setText(actionText);
                    this.mContentOverlayButton.setVisibility((actionText == null || actionText.length() <= 0) ? 8 : 0);
                    this.mContentOverlayButtonRunnable = actionRunnable;
                    this.mContentOverlayAuxButton.setText(auxiliaryActionText);
                    this.mContentOverlayAuxButton.setVisibility((auxiliaryActionText == null || auxiliaryActionText.length() <= 0) ? 8 : 0);
                    this.mContentOverlayAuxButtonRunnable = auxiliaryActionRunnable;
                }
            }
            // A visible spinner always takes precedence over the overlay. Clearing the texts and
            // runnables here means a stale button action cannot run once the overlay is hidden.
            if (!shouldShowView || this.mIsQueryProgressVisible) {
                this.mContentOverlayView.setVisibility(8);
                this.mContentOverlayImageView.setImageDrawable(null);
                this.mContentOverlayTitleView.setText("");
                this.mContentOverlayMessageView.setText("");
                this.mContentOverlayButton.setText("");
                this.mContentOverlayButtonRunnable = null;
                this.mContentOverlayAuxButton.setText("");
                this.mContentOverlayAuxButtonRunnable = null;
                this.mTableView.setVisibility(0);
                return;
            }
            this.mContentOverlayView.setVisibility(0);
            this.mTableView.setVisibility(8);
            // On TV the overlay takes focus so remote navigation lands on it: the configured view
            // first, otherwise the main button if it is shown.
            if (isTv()) {
                if (viewToFocus != null) {
                    viewToFocus.requestFocus();
                } else if (this.mContentOverlayButton.getVisibility() == 0) {
                    this.mContentOverlayButton.requestFocus();
                }
            }
        }
    }

    /**
     * Suppresses onSelectionDidChange from select, deselect and deselectAll until
     * endBatchSelection, which then sends a single callback.
     */
    public void beginBatchSelection() {
        this.mIsBatchSelectionMode = true;
    }

    /**
     * Cancels image loads only for the cells currently visible in the table.
     */
    protected void cancelImageLoading() {
        if (this.mTableView != null) {
            for (View cell : this.mTableView.getVisibleTableViewCells()) {
                cancelImageLoading(cell);
            }
        }
    }

    protected void cancelImageLoading(View view) {
        if (view instanceof OnActionListener) {
            ((OnActionListener) view).cancelImageLoading();
        }
    }

    /**
     * Example: a phone in landscape gets 5 columns, so a collapsed section holds 15 cells.
     */
    protected void computeListViewLayoutParametersFromScreenConfiguration(Configuration configuration) {
        this.mNumberOfDisplayedColumns = getNumberOfColumnsForScreenConfiguration(configuration);
        this.mCollapsedSectionSize = this.mNumberOfDisplayedColumns * 3;
    }

    /**
     * Factory for both normal and refresh queries. The callers set the listener, descriptor and
     * active flag.
     */
    protected MediaContentQuery createContentQuery() {
        return new MediaContentQuery();
    }

    /**
     * Does nothing, and sends no callback, when the selection is already empty.
     */
    public void deselectAll() {
        if (!this.mSelection.isEmpty()) {
            this.mSelection.clear();
            if (!this.mIsBatchSelectionMode) {
                onSelectionDidChange(this.mSelection);
            }
        }
    }

    public void deselectMediaEntity(MediaEntity mediaEntity) {
        if (mediaEntity != null) {
            this.mSelection.remove(mediaEntity);
            if (!this.mIsBatchSelectionMode) {
                onSelectionDidChange(this.mSelection);
            }
        }
    }

    public void endBatchSelection() {
        if (this.mIsBatchSelectionMode) {
            this.mIsBatchSelectionMode = false;
            onSelectionDidChange(this.mSelection);
        }
    }

    public final int getCollapsedSectionSize() {
        return this.mCollapsedSectionSize;
    }

    /**
     * Default overlay content. Type 1 gets the connection icon, a title naming the device filter,
     * and a message. Type 4 gets the filter icon and a title. Every other type returns an empty
     * map, so updateContentOverlayView shows no overlay for it. Requires
     * mCurrentQueryResultDescriptor to be non-null.
     */
    protected Map<String, Object> getConfigurationOptionsForMediaContentOverlayWithType(int type) {
        Map<String, Object> options = new HashMap<>(8);
        Integer indicatorImageId = null;
        String noContentCellBodyString = null;
        String networkConnectivityCellTitleString = null;
        int contentTypeFlags = this.mCurrentQueryResultDescriptor.getDeviceTypeMask();
        switch (type) {
            case 1:
                indicatorImageId = Integer.valueOf((int) R.drawable.icon_status_connection);
                noContentCellBodyString = getString(R.string.cv_co_disconnected_title, getDeviceFilterNameForDeviceType(contentTypeFlags));
                networkConnectivityCellTitleString = getString(R.string.cv_co_disconnected_message);
                break;
            case CONTENT_OVERLAY_TYPE_NO_CONTENT_WITH_FILTER /* 4 */:
                indicatorImageId = Integer.valueOf((int) R.drawable.icon_status_filter);
                noContentCellBodyString = getString(R.string.cv_co_nocontentwithfilter_title);
                break;
        }
        if (indicatorImageId != null || noContentCellBodyString != null || networkConnectivityCellTitleString != null) {
            if (indicatorImageId != null) {
                options.put(CONTENT_OVERLAY_OPTION_INDICATOR_IMAGE_ID, indicatorImageId);
            }
            if (noContentCellBodyString != null) {
                options.put("Title", noContentCellBodyString);
            }
            if (networkConnectivityCellTitleString != null) {
                options.put(CONTENT_OVERLAY_OPTION_MESSAGE, networkConnectivityCellTitleString);
            }
        }
        return options;
    }

    public MediaContentQueryDescriptor getCurrentQueryDescriptor() {
        return this.mCurrentQueryDescriptor;
    }

    public Object getCurrentQueryDescriptorKey() {
        return this.mCurrentQueryDescriptorKey;
    }

    public MediaContentQueryResult getCurrentQueryResults() {
        return this.mCurrentQueryResult;
    }

    public MediaContentQueryDescriptor getCurrentQueryResultsDescriptor() {
        return this.mCurrentQueryResultDescriptor;
    }

    /**
     * Must return a descriptor for every key it is given, because
     * makeQueryDescriptorWithKeyCurrent calls setExtra on the result without a null check.
     */
    protected abstract MediaContentQueryDescriptor getDefaultQueryDescriptorForKey(Object obj);

    protected abstract Object getDefaultQueryDescriptorKey();

    protected int getMediaContentOverlayTypeForProposedMediaContentOverlayType(int viewType) {
        return viewType;
    }

    /**
     * The data-source answers from here on describe an empty table with no sections, rows or
     * headers.
     */
    @Override
    public int getNumberOfSections() {
        return 0;
    }

    /**
     * Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. Phones get 5 columns there and 3
     * otherwise; other devices get 6 and 4.
     */
    protected int getNumberOfColumnsForScreenConfiguration(Configuration configuration) {
        if (configuration.orientation == 2) {
            if (isPhone()) {
                return 5;
            }
            return 6;
        } else if (isPhone()) {
            return 3;
        } else {
            return 4;
        }
    }

    public final int getNumberOfDisplayedColumns() {
        return this.mNumberOfDisplayedColumns;
    }

    /**
     * Prefers the descriptor saved for the key and falls back to the subclass default. A null key
     * raises NullPointerException.
     */
    protected MediaContentQueryDescriptor getQueryDescriptorForKey(Object queryDescriptorKey) {
        if (queryDescriptorKey != null) {
            MediaContentQueryDescriptor queryDescriptor = null;
            QueryDescriptorState state = (QueryDescriptorState) this.mSavedQueryDescriptorStates.get(queryDescriptorKey);
            if (state != null) {
                queryDescriptor = state.descriptor;
            }
            if (queryDescriptor != null) {
                return queryDescriptor;
            }
            return getDefaultQueryDescriptorForKey(queryDescriptorKey);
        }
        throw new NullPointerException();
    }

    @Override
    public int getNumberOfRowsForSection(int section) {
        return 0;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public int getRowViewType(int section, int row) {
        return 0;
    }

    @Override
    public int getRowViewTypeCount() {
        return 0;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return 0;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 0;
    }

    @Override
    public List<TableView.IndexEntry> getSectionIndexEntries() {
        return null;
    }

    @Override
    public boolean hasHeaderForSection(int section) {
        return false;
    }

    public TableView.ScrollPosition getScrollPosition() {
        return this.mTableView.getScrollPosition();
    }

    /**
     * Passes 0 as the fourth id, which turns off the unfiltered case in the overload below.
     */
    protected String getSelectedStringBasedOnCurrentFilter(int noFilterResId, int audioOnlyResId, int videoAndAudioFilteredResId) {
        return getSelectedStringBasedOnCurrentFilter(noFilterResId, audioOnlyResId, videoAndAudioFilteredResId, 0);
    }

    /**
     * Picks a string resource from the displayed descriptor's source type and extra flags. Source
     * type 2 with extra flags 2 and a positive fourth id returns that fourth id. Otherwise source
     * type 1 returns audioOnlyResId, source type 2 returns videoAndAudioFilteredResId, and any
     * other type returns noFilterResId.
     */
    protected String getSelectedStringBasedOnCurrentFilter(int noFilterResId, int audioOnlyResId, int videoAndAudioFilteredResId, int videoAndAudioUnfilteredResId) {
        int mediaTypeFilter = this.mCurrentQueryResultDescriptor.getSourceType();
        int subFilter = this.mCurrentQueryResultDescriptor.getFlagsExtra();
        if (videoAndAudioUnfilteredResId <= 0 || mediaTypeFilter != 2 || subFilter != 2) {
            if (mediaTypeFilter == 1) {
                noFilterResId = audioOnlyResId;
            } else if (mediaTypeFilter == 2) {
                noFilterResId = videoAndAudioFilteredResId;
            }
            return getString(noFilterResId);
        }
        noFilterResId = videoAndAudioUnfilteredResId;
        return getString(noFilterResId);
    }

    public final Selection getSelection() {
        return this.mSelection;
    }

    protected TableView getTableView() {
        return this.mTableView;
    }

    /**
     * The layout must contain list_view, plus the six content_overlay views when the overlay is
     * enabled. progress_view may be absent.
     */
    protected int getViewResourceID() {
        return R.layout.media_content_view_layout;
    }

    @Override
    public void handleNotification(final String name, final Object object, final Object sender) {
        if (name == "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" || name == "dev.state.change" || name == "dev.refreshingStateDidChange") {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String str = name;
                    if ("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" == str) {
                        MediaContentViewController.this.onMediaLibraryDidChangeNotification((MediaLibraryNotification) object);
                    } else if ("dev.state.change" == str) {
                        MediaContentViewController.this.onDeviceStateDidChangeNotification((Device) sender, ((Integer) object).intValue());
                    } else if ("dev.refreshingStateDidChange" == str) {
                        MediaContentViewController.this.onDeviceRefreshStateDidChangeNotification((Device) sender);
                    }
                }
            });
        }
    }

    /**
     * Null entities and custom-action entries cannot be selected.
     */
    protected boolean isMediaEntitySelectable(MediaEntity mediaEntity) {
        if (mediaEntity == null || mediaEntity.isCustomAction()) {
            return false;
        }
        return true;
    }

    public final boolean isMediaEntitySelected(MediaEntity mediaEntity) {
        return this.mSelection.contains(mediaEntity);
    }

    protected boolean isQueryProgressVisible() {
        return this.mIsQueryProgressVisible;
    }

    /**
     * Null sections, sections without a key, and sections never expanded all count as collapsed.
     */
    protected boolean isSectionExpanded(Section section) {
        String sectionKey = section != null ? section.getKey() : null;
        if (sectionKey == null || this.mIsSectionExpanded == null) {
            return false;
        }
        Boolean flag = this.mIsSectionExpanded.get(sectionKey);
        if (flag == null || !flag.booleanValue()) {
            return false;
        }
        return true;
    }

    public final boolean isSelectionMode() {
        return this.mIsSelectionMode;
    }

    /**
     * Switches to another descriptor key. Keys are compared by identity, so asking for the current
     * key does nothing. Before the switch, selection mode ends and the old key's descriptor and
     * scroll position are saved. The new key restores its saved pair, or gets its default
     * descriptor with no scroll position. The key is stored in the descriptor's extra, where
     * queryDescriptorDidBecomeCurrent reads it back.
     */
    public void makeQueryDescriptorWithKeyCurrent(Object queryDescriptorKey) {
        if (queryDescriptorKey == null) {
            throw new IllegalArgumentException();
        } else if (queryDescriptorKey != this.mCurrentQueryDescriptorKey) {
            setSelectionMode(false, true);
            if (this.mCurrentQueryDescriptorKey != null) {
                this.mSavedQueryDescriptorStates.put(this.mCurrentQueryDescriptorKey, new QueryDescriptorState(this.mCurrentQueryDescriptor, this.mTableView.getScrollPosition()));
            }
            MediaContentQueryDescriptor queryDescriptor;
            TableView.ScrollPosition scrollPositionForQuery;
            QueryDescriptorState state = (QueryDescriptorState) this.mSavedQueryDescriptorStates.get(queryDescriptorKey);
            if (state != null) {
                queryDescriptor = state.descriptor;
                scrollPositionForQuery = state.scrollPosition;
            } else {
                queryDescriptor = getQueryDescriptorForKey(queryDescriptorKey);
                scrollPositionForQuery = TableView.NO_SCROLL_POSITION;
            }
            queryDescriptor.setExtra(queryDescriptorKey);
            // Resetting these lets the next completed query, or the spinner delay, announce the
            // new descriptor as current.
            this.mQueryCompletedCountSinceMostRecentCurrentDescriptorChange = 0;
            this.mDidCallQueryDescriptorDidBecomeCurrent = false;
            onQueryDescriptorWillBecomeCurrent(queryDescriptor, queryDescriptorKey);
            queryWithQueryDescriptor(queryDescriptor, scrollPositionForQuery);
        }
    }

    protected void onDeviceRefreshStateDidChangeNotification(Device device) {
        trackRefreshStateChangeForDevice(device);
    }

    /**
     * Acts only when a device enters state 3 or leaves it; all other transitions are ignored.
     */
    protected void onDeviceStateDidChangeNotification(Device device, int oldState) {
        int newState = device.getState();
        if (newState == 3 || (newState != 3 && oldState == 3)) {
            // While the screen is hidden, the refresh is remembered for onVisible instead of being
            // run.
            if (shouldDeferRefreshQuery()) {
                this.mShouldRefreshQueryResultsWhenBecomingVisible = true;
            } else if (shouldRequeryForDeviceStateChange(device, this.mCurrentQueryResultDescriptor)) {
                refreshCurrentQueryResults();
            }
        }
    }

    @Override
    public final void mediaContentQueryDidEnd(MediaContentQuery mediaContentQuery, MediaContentQueryResult mediaContentQueryResult, Exception e) {
        if (isAdded()) {
            if (mediaContentQuery.isActive()) {
                this.mCurrentRefreshQuery = null;
            } else {
                this.mCurrentQuery = null;
            }
            this.mQueryCompletedCount++;
            this.mQueryCompletedCountSinceMostRecentCurrentDescriptorChange++;
            // Only the first completion after a key change announces the descriptor; later
            // completions, including refreshes, skip this step.
            if (this.mQueryCompletedCountSinceMostRecentCurrentDescriptorChange == 1) {
                queryDescriptorDidBecomeCurrent(mediaContentQuery.getDescriptor());
            }
            try {
                onQueryDidEnd(mediaContentQuery, mediaContentQueryResult, e, this.mQueryCompletedCount);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public final void mediaContentQueryWillBegin(MediaContentQuery mediaContentQuery) {
        onQueryWillBegin(mediaContentQuery);
    }

    /**
     * With the default shouldRequeryForMediaLibraryChange, library changes never trigger a refresh
     * here.
     */
    protected void onMediaLibraryDidChangeNotification(MediaLibraryNotification<MediaEntity2> notification) {
        if (shouldDeferRefreshQuery()) {
            this.mShouldRefreshQueryResultsWhenBecomingVisible = true;
        } else if (shouldRequeryForMediaLibraryChange(notification, this.mCurrentQueryResultDescriptor)) {
            refreshCurrentQueryResults();
        }
    }

    @Override
    public void prepareViewForReuse(View row) {
    }

    protected void onQueryDescriptorDidBecomeCurrent(MediaContentQueryDescriptor queryDescriptor, Object queryDescriptorKey) {
        RtLogger.debug("RP-Application", this + ".onQueryDescriptorDidBecomeCurrent(" + queryDescriptorKey + ")");
    }

    protected void onQueryDescriptorWillBecomeCurrent(MediaContentQueryDescriptor queryDescriptor, Object queryDescriptorKey) {
        RtLogger.debug("RP-Application", this + ".onQueryDescriptorWillBecomeCurrent(" + queryDescriptorKey + ")");
    }

    /**
     * Central completion step. A normal query's result always replaces the displayed one; a
     * refresh replaces it only when it succeeded. It then starts any waiting query and any pending
     * refresh, and decides the spinner. After a normal query it nudges the devices. It reloads the
     * table unless another query is about to replace the result.
     */
    protected void onQueryDidEnd(MediaContentQuery mediaContentQuery, MediaContentQueryResult mediaContentQueryResult, Exception e, int queryId) {
        boolean isRefreshQuery = mediaContentQuery.isActive();
        RtLogger.debug("RP-Application", this + ".onQueryDidEnd(" + mediaContentQuery.getDescriptor().getExtra() + ", " + mediaContentQueryResult + ", " + e + ", " + queryId + ", c: " + mediaContentQueryResult.getTotalCount() + ")");
        if (!isRefreshQuery || (isRefreshQuery && e == null)) {
            this.mCurrentQueryResult = mediaContentQueryResult;
            this.mCurrentQueryResultDescriptor = mediaContentQuery.getDescriptor();
        }
        boolean hasScheduledQuery = false;
        if (this.mScheduledQuery != null) {
            hasScheduledQuery = true;
            startScheduledQuery();
        }
        if (this.mIsRefreshQueryScheduled) {
            startRateLimitedRefreshQuery();
        }
        boolean isRefreshingDevicesForQueryDescriptor = false;
        // An empty, successful normal result with no newer query pending may only mean that
        // devices are still refreshing, so those devices are tracked.
        if (!isRefreshQuery && e == null && !hasScheduledQuery && this.mCurrentQueryResult.isEmpty()) {
            isRefreshingDevicesForQueryDescriptor = startTrackingRefreshingDevicesForQueryDescriptor(mediaContentQuery.getDescriptor());
        }
        if (!hasScheduledQuery && !isRefreshingDevicesForQueryDescriptor) {
            cancelQueryProgressDelayedShowTimer();
            setQueryProgressVisible(false);
        }
        // Example: an empty result while two devices refresh keeps the spinner up until both
        // report done or 10 s pass, whichever comes first.
        if (isRefreshingDevicesForQueryDescriptor) {
            cancelQueryProgressDelayedShowTimer();
            setQueryProgressVisible(true);
            this.mQueryProgressDelayedHideTimer = new Handler();
            this.mQueryProgressDelayedHideTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MediaContentViewController.this.setQueryProgressVisible(false);
                    MediaContentViewController.this.updateContentOverlayView();
                }
            }, QUERY_PROGRESS_OVERLAY_TRACKING_DEVICE_REFRESH_TIMEOUT);
        }
        if (!(hasScheduledQuery || isRefreshQuery)) {
            // Runs only after a normal query with no successor waiting.
            refreshDevicesForQueryDescriptor(this.mCurrentQueryResultDescriptor);
        }
        if (!hasScheduledQuery) {
            if (!this.mSelection.isEmpty()) {
                synchronizeSelectionWithQueryResults();
            }
            if (this.mTableView != null) {
                TableView.ScrollPosition scrollPosition = mediaContentQuery.getScrollPosition();
                // Fast scrolling is turned off during the reload, then restored according to
                // whether the result has sections.
                this.mTableView.setFastScrollingEnabled(false);
                reloadData(scrollPosition);
                this.mTableView.setFastScrollingEnabled(shouldEnableFastScrolling(this.mCurrentQueryResult));
            }
        }
        // queryId is mQueryCompletedCount, so this marks the first completion in the controller's
        // life.
        if (queryId == 1) {
            postFinishedInitialContentQueryNotification();
        }
    }

    protected void onQueryWillBegin(MediaContentQuery mediaContentQuery) {
        RtLogger.debug("RP-Application", this + ".onQueryWillBegin(" + mediaContentQuery.getDescriptor().getExtra() + ")");
    }

    protected void onSelectionDidChange(Selection selection) {
    }

    protected void onSelectionModeDidChange(boolean tf, boolean animate) {
    }

    @Override
    protected void onHidden() {
        cancelImageLoading();
        if (this.mTableView != null) {
            this.mTableView.stopScroll();
        }
        super.onHidden();
    }

    /**
     * Handles three cases. If nothing is shown yet, it runs the default key on first show or
     * re-runs the current descriptor otherwise. If a change was deferred, it runs a refresh.
     * Otherwise it nudges the devices and redraws the table from the stored result. Relies on
     * onCreate having set mCurrentQueryResult.
     */
    @Override
    protected void onVisible() {
        super.onVisible();
        if (this.mCurrentQueryResult.isEmpty()) {
            if (this.mQueryCompletedCount == 0) {
                makeQueryDescriptorWithKeyCurrent(getDefaultQueryDescriptorKey());
            } else {
                queryWithCurrentQueryDescriptor();
            }
        } else if (this.mShouldRefreshQueryResultsWhenBecomingVisible) {
            this.mShouldRefreshQueryResultsWhenBecomingVisible = false;
            refreshCurrentQueryResults();
        } else {
            if (this.mCurrentQueryResultDescriptor != null) {
                refreshDevicesForQueryDescriptor(this.mCurrentQueryResultDescriptor);
            }
            reloadData();
            if (this.mIsQueryProgressVisible) {
                setQueryProgressVisible(true);
            }
        }
    }

    protected void onWillQueryWithQueryDescriptor(MediaContentQueryDescriptor queryDescriptor) {
    }

    public void queryWithCurrentQueryDescriptor() {
        queryWithQueryDescriptor(this.mCurrentQueryDescriptor);
    }

    public void queryWithQueryDescriptor(MediaContentQueryDescriptor queryDescriptor) {
        queryWithQueryDescriptor(queryDescriptor, null);
    }

    /**
     * Replaces any running work with a new normal query for the descriptor. The refresh and the
     * running query are cancelled, and device tracking and its timeout are dropped. The new query
     * is parked in mScheduledQuery with a new MediaContentQueryDescriptor built from the given
     * one. Re-querying the same key does not reset mDidCallQueryDescriptorDidBecomeCurrent, so the
     * become-current hook does not fire again.
     */
    public void queryWithQueryDescriptor(MediaContentQueryDescriptor queryDescriptor, TableView.ScrollPosition scrollPosition) {
        RtLogger.debug("RP-Application", this + ".queryWithQueryDescriptor(" + queryDescriptor.getExtra() + ", " + scrollPosition + ")");
        onWillQueryWithQueryDescriptor(queryDescriptor);
        cancelCurrentRefreshQuery();
        boolean didCancelCurrentQuery = cancelCurrentQuery();
        this.mDevicesWhichAreaRefreshing = null;
        cancelQueryProgressDelayedHideTimer();
        this.mScheduledQuery = createContentQuery();
        this.mScheduledQuery.setListener(this, null);
        this.mScheduledQuery.setDescriptor(new MediaContentQueryDescriptor(queryDescriptor));
        this.mScheduledQuery.setScrollPosition(scrollPosition);
        this.mScheduledQuery.setActive(false);
        // A cancelled query starts the scheduled one when it ends
        if (!didCancelCurrentQuery) {
            startScheduledQuery();
        }
    }

    /**
     * Ignored while no result descriptor exists, or while a normal query is running whose result
     * will replace the displayed one anyway.
     */
    public void refreshCurrentQueryResults() {
        if (this.mCurrentQueryResultDescriptor != null && this.mCurrentQuery == null) {
            RtLogger.debug("RP-Application", this + ".refreshCurrentQueryResults()");
            // If a refresh is already running, this only flags that another one is wanted;
            // onQueryDidEnd starts it.
            this.mIsRefreshQueryScheduled = this.mCurrentRefreshQuery != null;
            if (!this.mIsRefreshQueryScheduled) {
                startRateLimitedRefreshQuery();
            }
        }
    }

    protected void reloadData() {
        reloadData(null);
    }

    /**
     * The overlay is updated before the table reloads, and the scroll position is applied
     * afterwards, so it refers to the new rows.
     */
    protected void reloadData(TableView.ScrollPosition scrollPosition) {
        if (this.mTableView != null) {
            updateContentOverlayView();
            this.mTableView.reloadData();
            this.mTableView.setScrollPosition(scrollPosition);
        }
    }

    protected boolean shouldEnableContentOverlay() {
        return true;
    }

    protected boolean shouldEnableFastScrolling(MediaContentQueryResult queryResult) {
        return queryResult.hasSections();
    }

    protected boolean shouldRecomputeTableLayoutOnConfigurationChange() {
        return isTablet();
    }

    /**
     * Defers while the fragment is not visible or is not the page the user is viewing.
     */
    protected boolean shouldDeferRefreshQuery() {
        return !isVisible() || !getUserVisibleHint();
    }

    protected boolean shouldRequeryForDeviceStateChange(Device device, MediaContentQueryDescriptor queryDescriptor) {
        return true;
    }

    protected boolean shouldRequeryForMediaLibraryChange(MediaLibraryNotification<MediaEntity2> mediaEntityMediaLibraryNotification, MediaContentQueryDescriptor queryDescriptor) {
        return false;
    }

    public final void scrollToBeginning() {
        if (this.mTableView != null) {
            this.mTableView.scrollToTop();
        }
    }

    /**
     * Scrolls to the section of the first matching item. Only the first value of the pair is used,
     * with -1 passed as the row to getFlatPosition. No match leaves the scroll position untouched.
     */
    public final void scrollToMediaItemWithReleaseDate(Date date) {
        if (this.mTableView != null) {
            IntPair retval = this.mCurrentQueryResult.findIndexPath(date);
            if (retval != null) {
                this.mTableView.scrollToOffset(this.mTableView.getFlatPosition(retval.first, -1), 0);
            }
        }
    }

    public void selectMediaEntity(MediaEntity mediaEntity) {
        if (mediaEntity != null) {
            this.mSelection.add(mediaEntity);
            if (!this.mIsBatchSelectionMode) {
                onSelectionDidChange(this.mSelection);
            }
        }
    }

    /**
     * The flag is stored even without a loading view, so updateContentOverlayView still hides the
     * overlay while a query is in progress. Setting the current value again does nothing.
     */
    protected void setQueryProgressVisible(boolean flag) {
        if (flag != this.mIsQueryProgressVisible) {
            this.mIsQueryProgressVisible = flag;
            if (this.mMediaLoadingView != null) {
                if (flag) {
                    this.mMediaLoadingView.show();
                } else {
                    this.mMediaLoadingView.hide();
                }
            }
        }
    }

    public void setScrollPosition(TableView.ScrollPosition position) {
        if (this.mTableView != null) {
            this.mTableView.setScrollPosition(position);
        }
    }

    /**
     * Collapsing removes the key rather than storing false. Either change reloads the table.
     */
    protected void setSectionExpanded(Section section, boolean expanded) {
        String sectionKey = section.getKey();
        if (expanded) {
            if (this.mIsSectionExpanded == null) {
                this.mIsSectionExpanded = new HashMap<>();
            }
            this.mIsSectionExpanded.put(sectionKey, Boolean.TRUE);
        } else if (this.mIsSectionExpanded != null) {
            this.mIsSectionExpanded.remove(sectionKey);
        }
        reloadData();
    }

    /**
     * Adds the given entities to the current selection without clearing it, and sends one callback
     * if any were added, regardless of batch mode. A null selection clears the current one
     * instead.
     */
    public void setSelection(Selection selection) {
        if (selection == null) {
            deselectAll();
            return;
        }
        int i = 0;
        for (MediaEntity mediaEntity : selection.getEntities()) {
            this.mSelection.add(mediaEntity);
            i++;
        }
        if (i > 0) {
            onSelectionDidChange(this.mSelection);
        }
    }

    public final void setSelectionMode(boolean tf) {
        setSelectionMode(tf, true);
    }

    /**
     * Only a real change calls the hook and reloads the table, so the hook sees each switch once.
     */
    public final void setSelectionMode(boolean tf, boolean animate) {
        if (this.mIsSelectionMode != tf) {
            this.mIsSelectionMode = tf;
            onSelectionModeDidChange(tf, animate);
            reloadData();
        }
    }

    /**
     * Delegates to select and deselect, so their batch-mode rule applies here too.
     */
    public void toggleSelectMediaEntity(MediaEntity mediaEntity) {
        if (this.mSelection.contains(mediaEntity)) {
            deselectMediaEntity(mediaEntity);
        } else {
            selectMediaEntity(mediaEntity);
        }
    }

    /**
     * Inflates the layout, sizes the grid for the current configuration, binds the table to this
     * data source, and wires up the overlay and the loading view.
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources resources = getResources();
        View rootView = inflater.inflate(getViewResourceID(), null);
        computeListViewLayoutParametersFromScreenConfiguration(resources.getConfiguration());
        this.mTableView = (TableView) rootView.findViewById(R.id.list_view);
        this.mTableView.setFastScrollingEnabled(shouldEnableFastScrolling(this.mCurrentQueryResult));
        this.mTableView.setDataSource(this);
        if (shouldEnableContentOverlay()) {
            this.mContentOverlayView = (ViewGroup) rootView.findViewById(R.id.content_overlay);
            this.mContentOverlayImageView = (ImageView) rootView.findViewById(R.id.content_overlay_image);
            this.mContentOverlayTitleView = (TextView) rootView.findViewById(R.id.content_overlay_title);
            this.mContentOverlayMessageView = (TextView) rootView.findViewById(R.id.content_overlay_message);
            this.mContentOverlayButton = (Button) rootView.findViewById(R.id.content_overlay_button);
            this.mContentOverlayAuxButton = (Button) rootView.findViewById(R.id.content_overlay_auxiliary_button);
            // On TV the image, title and message all get the same vertical margin, taken from
            // resources.
            if (isTv()) {
                int tvNoContentOverlayViewVerticalMargin = (int) resources.getDimension(R.dimen.mcv_tv_no_content_overlay_vertical_margin);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.mContentOverlayImageView.getLayoutParams();
                params.setMargins(params.leftMargin, tvNoContentOverlayViewVerticalMargin, params.rightMargin, tvNoContentOverlayViewVerticalMargin);
                this.mContentOverlayImageView.setLayoutParams(params);
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) this.mContentOverlayTitleView.getLayoutParams();
                params2.setMargins(params2.leftMargin, tvNoContentOverlayViewVerticalMargin, params2.rightMargin, tvNoContentOverlayViewVerticalMargin);
                this.mContentOverlayTitleView.setLayoutParams(params2);
                LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) this.mContentOverlayMessageView.getLayoutParams();
                params3.setMargins(params3.leftMargin, tvNoContentOverlayViewVerticalMargin, params3.rightMargin, tvNoContentOverlayViewVerticalMargin);
                this.mContentOverlayMessageView.setLayoutParams(params3);
            }
            // The click listeners read the runnable fields at click time, so each overlay update
            // can change the action without rewiring the buttons.
            this.mContentOverlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MediaContentViewController.this.mContentOverlayButtonRunnable != null) {
                        MediaContentViewController.this.mContentOverlayButtonRunnable.run();
                    }
                }
            });
            this.mContentOverlayAuxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MediaContentViewController.this.mContentOverlayAuxButtonRunnable != null) {
                        MediaContentViewController.this.mContentOverlayAuxButtonRunnable.run();
                    }
                }
            });
        }
        // The loading view is optional; when present, it gets the fade-in and fade-out durations
        // defined above.
        this.mMediaLoadingView = (FadingProgressBar) rootView.findViewById(R.id.progress_view);
        if (this.mMediaLoadingView != null) {
            this.mMediaLoadingView.setShowAnimationDuration(LOADING_VIEW_FADE_IN_DURATION);
            this.mMediaLoadingView.setHideAnimationDuration(LOADING_VIEW_FADE_OUT_DURATION);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with removeObserver in onDestroyView. handleNotification acts only on these three
        // names.
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        NotificationCenter.getInstance().addObserver(this, "dev.state.change");
        NotificationCenter.getInstance().addObserver(this, "dev.refreshingStateDidChange");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (shouldRecomputeTableLayoutOnConfigurationChange()) {
            TableView.ScrollPosition scrollPosition = null;
            if (this.mTableView != null) {
                scrollPosition = this.mTableView.getScrollPosition();
                this.mTableView.setDataSource(null);
            }
            computeListViewLayoutParametersFromScreenConfiguration(newConfig);
            if (this.mTableView != null) {
                this.mTableView.setDataSource(this);
                this.mTableView.setScrollPosition(scrollPosition);
                reloadData();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only while no result exists, so a result that is still held is kept. It builds an
        // empty result and a default descriptor so that onVisible and the overlay can read them
        // before any query ends. mCurrentQueryDescriptorKey stays null, so the first
        // makeQueryDescriptorWithKeyCurrent saves no state.
        if (this.mCurrentQueryResult == null) {
            if (this.mCurrentQueryDescriptor == null) {
                this.mCurrentQueryDescriptor = getDefaultQueryDescriptorForKey(getDefaultQueryDescriptorKey());
            }
            this.mCurrentQueryResult = new MediaContentQueryResult();
            this.mCurrentQueryResultDescriptor = new MediaContentQueryDescriptor(this.mCurrentQueryDescriptor);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels both queries and both spinner timers so that no posted work touches the
        // controller after destruction; the results are then cleared.
        cancelCurrentQuery();
        cancelCurrentRefreshQuery();
        cancelQueryProgressDelayedHideTimer();
        cancelQueryProgressDelayedShowTimer();
        this.mCurrentQueryResult = null;
        this.mCurrentQueryResultDescriptor = null;
        this.mShouldRefreshQueryResultsWhenBecomingVisible = false;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        NotificationCenter.getInstance().removeObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        NotificationCenter.getInstance().removeObserver(this, "dev.state.change");
        NotificationCenter.getInstance().removeObserver(this, "dev.refreshingStateDidChange");
        cancelImageLoading();
        this.mTableView = null;
        this.mMediaLoadingView = null;
        this.mContentOverlayView = null;
        this.mContentOverlayImageView = null;
        this.mContentOverlayTitleView = null;
        this.mContentOverlayMessageView = null;
        this.mContentOverlayButton = null;
        this.mContentOverlayAuxButton = null;
        super.onDestroyView();
    }

    /**
     * Pairs a descriptor with the table's scroll position, saved per key when the user leaves that
     * key.
     */
    private class QueryDescriptorState {
        MediaContentQueryDescriptor descriptor;
        TableView.ScrollPosition scrollPosition;

        public QueryDescriptorState(MediaContentQueryDescriptor queryDescriptor, TableView.ScrollPosition position) {
            this.descriptor = queryDescriptor;
            this.scrollPosition = position;
        }
    }
}
