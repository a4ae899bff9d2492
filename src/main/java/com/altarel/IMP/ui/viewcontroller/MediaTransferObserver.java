/*
 * Keeps a pluggable Display in step with the transfers of one media entity. Setting the entity or
 * the display calls syncProgressDisplay, which subscribes to the two transfer notification topics
 * when both are set, unsubscribes otherwise, and shows or hides the bar. Notifications can arrive
 * on any thread; those whose source item matches the entity are posted to the main looper. There
 * the current transfer list is fetched from TransferManager and reduced to one status code, an
 * average progress, a bar color, a status text and a remaining-time text, which are pushed into
 * the Display. mWaitCycle persists across updates to animate the waiting text.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import bd.com.robi.mydrive.R;
import app.curation.TransferManager;

import java.util.List;

/**
 * Observes transfer notifications for a single MediaEntity and renders them through the Display
 * interface. All rendering happens on the main thread through mHandler.
 */
public class MediaTransferObserver implements NotificationObserver
{
    /**
     * Bit flags for Display.getTransferDisplayOptions; updateProgressBarForTransfers tests the
     * long-text bit with a bitwise AND.
     */
    public static final int TRANSFER_DISPLAY_OPTION_NONE             = 0;
    public static final int TRANSFER_DISPLAY_OPTION_LONG_STATUS_TEXT = 1;
    private static final int IMPERATIVE_LEVEL_NONE = 0;
    private static final int IMPERATIVE_LEVEL_SOME = 1;
    private static final int IMPERATIVE_LEVEL_ALL  = 2;
    /**
     * Internal status codes produced by getStatusForTransfers. They are not the raw
     * Transfer.getState values (2 running, 7 waiting), which that method maps onto these codes.
     */
    private static final int TRANSFER_STATUS_RUNNING        = 0;
    private static final int TRANSFER_STATUS_SLOW           = 1;
    private static final int TRANSFER_STATUS_PAUSED_NO_CONNECTION = 2;
    private static final int TRANSFER_STATUS_PAUSED_WIFI          = 3;
    private static final int TRANSFER_STATUS_PAUSED_STREAMING     = 4;
    private static final int TRANSFER_STATUS_PAUSED_QUEUED        = 5;
    private static final int TRANSFER_STATUS_QUEUED               = 6;
    private static final int TRANSFER_STATUS_WAITING              = 7;
    private static final int TRANSFER_STATUS_TRANSCODING              = 8;
    /**
     * Compared against the average long-term rate: 20.0 * 1024 = 20480, so an average of 20000
     * counts as slow.
     */
    private static final float SLOW_TRANSFER_RATE_THRESHOLD  = (20.0f * 1024.0f); //20 KB/s
    /**
     * Compared against the average short-term rate; an average below 1 makes the status fall
     * through to PAUSED_NO_CONNECTION.
     */
    private static final float STALLING_TRANSFER_RATE_THRESHOLD  = (1.0f); //1 B/s
    private static final float SLOW_TRANSFER_REMAINING_TIME_LIMIT = 5.0f;
    /**
     * Number of frames in the dot animation of the WAITING text; mWaitCycle runs from 0 to
     * WAIT_CYCLE_LENGTH - 1 and then wraps.
     */
    private static final int WAIT_CYCLE_LENGTH = 4;

    private Display     mDisplay;
    /**
     * Volatile because handleNotification reads it on the notifying thread while setMediaEntity
     * writes it.
     */
    private volatile MediaEntity mMediaEntity;
    /**
     * Guards registration so each topic is added or removed only once per observing period.
     */
    private boolean     mIsObserving;
    private Handler     mHandler;
    /**
     * Animation frame index; it advances once per WAITING render, not once per notification.
     */
    private int mWaitCycle = 0;

    private void deregisterFromNotifications()
    {
        // Only undoes a registration made by registerForNotifications; repeated calls do nothing.
        if (mIsObserving)
        {
            NotificationCenter center = NotificationCenter.getInstance();

            if (center != null)
            {
                center.removeObserver(this, "transfer.progress");
                center.removeObserver(this, "transfer.state.change");
            }

            mIsObserving = false;
        }
    }

    /**
     * Matches by global persistent ID only. An item with a null ID never matches, and group items
     * with null IDs are skipped.
     */
    private boolean doesGroupContainsMediaItem(MediaItemGroup group, MediaItem mediaItem)
    {
        boolean retval = false;

        String globalPersistentId = mediaItem.getGlobalPersistentID();
        if (globalPersistentId != null)
        {
            List<MediaItem> items = group.getItems();
            for (MediaItem item : items)
            {
                String id = item.getGlobalPersistentID();
                if (id != null && id.equals(globalPersistentId))
                {
                    retval = true;
                    break;
                }
            }
        }

        return retval;
    }

    /**
     * Averages getShortTermRate when isBPSNumberRequested is true and getLongTermRate otherwise,
     * counting only active transfers whose chosen rate is ready. For example, ready rates 10000
     * and 30000 average to 20000. If no transfer qualifies, it returns 0 and sets
     * outBPSNumberFound[0] to false, so callers must check the flag before trusting the 0.
     */
    private float getAverageTransferRateForTransfers(List<Transfer> transfers, boolean isBPSNumberRequested,
                                                     boolean[] outBPSNumberFound)
    {
        float ratesSum  = 0.0f;
        int ratesCount  = 0;

        for (Transfer transfer : transfers)
        {
            boolean addRateValue = (isBPSNumberRequested ? transfer.isShortTermRateReady() : transfer.isLongTermRateReady());

            if (transfer.isActive() && addRateValue)
            {
                float rate = (isBPSNumberRequested)? transfer.getShortTermRate(): transfer.getLongTermRate();
                ratesSum += rate;

                ++ratesCount;
            }
        }

        if (ratesCount > 0)
        {
            if (outBPSNumberFound != null)
                outBPSNumberFound[0] = true;

            return (ratesSum / ratesCount);
        }
        else
        {
            if (outBPSNumberFound != null)
                outBPSNumberFound[0] = false;

            return 0.0f;
        }
    }

    /**
     * Takes the largest getTimeRemaining over transfers whose long-term rate is ready, whether or
     * not they are active. The longest transfer sets the ETA: 30 s and 400 s give 400.
     */
    private int getMaxTimeRemainingForTransfers(List<Transfer> transfers, boolean[] outSecondsNumberFound)
    {
        int  maxSeconds                 = 0;
        boolean atLeastOneSecondsNumber = false;

        for (Transfer transfer : transfers)
        {

            boolean addTimeValue = transfer.isLongTermRateReady();

            if (addTimeValue)
            {
                atLeastOneSecondsNumber = true;
                maxSeconds = Math.max(maxSeconds, transfer.getTimeRemaining());
            }
        }

        // The flag separates "no estimate" from a real maximum of 0 seconds.
        if (outSecondsNumberFound != null)
            outSecondsNumberFound[0] = atLeastOneSecondsNumber;

        return maxSeconds;
    }

    /**
     * Plain mean of the per-transfer progress fractions. The caller checks for an empty list
     * first, because a count of 0 would divide by zero.
     */
    private float getOverallProgressForTransfers(List<Transfer> transfers)
    {
        float progressSum = 0.0f;
        int transfersCount = transfers.size();

        for (Transfer transfer : transfers)
            progressSum += transfer.getOverallProgress();

        return (progressSum / (float)transfersCount);
    }

    private String getProgressPercent(float progress)
    {
        // Rounds up, so any started transfer shows at least 1%. For example, 0.423 * 100 = 42.3
        // rounds up to 43, giving "43%", while 0.0 gives "0%".
        return ((int)Math.ceil(progress * 100.0f)) + "%";
    }

    /**
     * Maps a status code to a themed color. Every code not listed here, including WAITING,
     * TRANSCODING and -1, falls to the normal color.
     */
    private int getStatusBarColorWithProgress(int status, Context _context)
    {
        int color;

        switch (status)
        {
            case TRANSFER_STATUS_RUNNING:
            case TRANSFER_STATUS_PAUSED_STREAMING:
            case TRANSFER_STATUS_QUEUED:
                color = ResourcesCompat.getColor(_context.getResources(), R.color.transfer_progress_normal, _context.getTheme());
                break;
            case TRANSFER_STATUS_SLOW:
                color = ResourcesCompat.getColor(_context.getResources(), R.color.transfer_progress_slow, _context.getTheme());
                break;
            case TRANSFER_STATUS_PAUSED_NO_CONNECTION:
            case TRANSFER_STATUS_PAUSED_WIFI:
            case TRANSFER_STATUS_PAUSED_QUEUED:
                color = ResourcesCompat.getColor(_context.getResources(), R.color.transfer_progress_suspended, _context.getTheme());
                break;
            default:
                color = ResourcesCompat.getColor(_context.getResources(), R.color.transfer_progress_normal, _context.getTheme());
                break;
        }

        return color;
    }

    /**
     * Folds all transfers into one status code. Media and target flags are OR-combined, while
     * source flags and display state keep the last transfer's value. Precedence: if any transfer
     * is running, a display state of 9 selects WAITING for source 1, TRANSCODING for source 2 and
     * -1 otherwise. Otherwise, when not stalling, it picks SLOW or RUNNING. If none is running but
     * all are waiting, it picks PAUSED_QUEUED when some progress exceeds 0.1 and QUEUED otherwise.
     * Every other case, including a stalling transfer, yields PAUSED_NO_CONNECTION.
     */
    private int getStatusForTransfers(List<Transfer> transfers, int[] outPurpose, int[] outTransferCount, int[] outTargetObjType)
    {
        int     purpose                     = 0;
        int     sourceObjType               = 0;
        int     targetObjType               = 0;
        int     errorCode                   = 0;
        int     status                      = 0;
        boolean isSomeTransferRunning       = false;
        boolean allTransfersWaitingForOther = true;
        boolean isSomeTransferProgressing   = false;

        for (Transfer transfer : transfers)
        {
            status = transfer.getState();
            sourceObjType = transfer.getSourceDeviceFlags();
            float transferProgress = transfer.getOverallProgress();
            // transfer state 7 is waiting, state 2 is running
            allTransfersWaitingForOther = allTransfersWaitingForOther && (status == 7);
            // Progress is a fraction, so 0.1 means more than 10% done; this separates a queue that
            // was interrupted from one that never started.
            isSomeTransferProgressing = isSomeTransferProgressing || (transferProgress > 0.1f) ;
            isSomeTransferRunning = isSomeTransferRunning || (status == 2);
            purpose |= transfer.getMediaFlags();
            errorCode = transfer.getDisplayState();
            targetObjType |= transfer.getTargetDeviceFlags();
        }

        if (outPurpose != null)
            outPurpose[0] = purpose;

        if (outTransferCount != null)
            outTransferCount[0] = 0;

        if (outTargetObjType != null)
            outTargetObjType[0] = targetObjType;

        if (isSomeTransferRunning)
        {
            //slow check
            boolean[] outBPSNumberFound = new boolean[]{false};
            float transferRate = getAverageTransferRateForTransfers(transfers, false, outBPSNumberFound);
            // Slow uses the long-term average, so brief dips do not flip the color.
            boolean isSlowTransfer = outBPSNumberFound[0] && transferRate < SLOW_TRANSFER_RATE_THRESHOLD;

            //stalling check
            boolean[] outTransferRateNumberFound = new boolean[]{false};
            float trackerTransferRate = getAverageTransferRateForTransfers(transfers, true, outTransferRateNumberFound);
            // Stalling uses the short-term average so that a sudden stop is noticed quickly.
            boolean isStallingTransfer = outTransferRateNumberFound[0] && trackerTransferRate < STALLING_TRANSFER_RATE_THRESHOLD;

            //transcoding check
            boolean isTranscodingTransfer = (errorCode == 9);

            if (isTranscodingTransfer)
            {
                if (sourceObjType == 1)
                    return TRANSFER_STATUS_WAITING;
                else if (sourceObjType == 2)
                    return TRANSFER_STATUS_TRANSCODING;
                else
                    return -1;
            }
            else if (!isStallingTransfer)
            {
                if (isSlowTransfer)
                    return TRANSFER_STATUS_SLOW;
                else
                    return TRANSFER_STATUS_RUNNING;
            }
        }
        else if (allTransfersWaitingForOther)
        {
            if (isSomeTransferProgressing)
                return TRANSFER_STATUS_PAUSED_QUEUED;
            else
                return TRANSFER_STATUS_QUEUED;

        }

        return TRANSFER_STATUS_PAUSED_NO_CONNECTION;
    }

    /**
     * The switch matches exact flag values only. A purpose formed by OR-ing several flags, such as
     * 1 | 2 = 3, falls to the generic transfer text. A forCount above 0 selects the base verb form
     * and 0 selects the "-ing" form. Case 16 instead uses the "-ing" form for counts below 2, and
     * the long variants mention the album.
     */
    private String getStatusMessageForTransferPurpose(int purpose, boolean isLongText, int forCount, int sourceObjType)
    {
        Resources resources = AppSession.getInstance().getResources();

        int messageRes;

        switch (purpose)
        {
            case 1:
                if (sourceObjType == 8)
                {
                    messageRes = (forCount > 0 ? R.string.mto_upload : R.string.mto_uploading);
                }
                else
                {
                    messageRes = (forCount > 0 ? R.string.mto_send : R.string.mto_sending);
                }
                break;
            case 2:
                messageRes = (forCount > 0 ? R.string.mto_download : R.string.mto_downloading);
                break;
            case 4:
                if (sourceObjType == 8)
                {
                    messageRes = (forCount > 0 ? R.string.mto_upload : R.string.mto_uploading);
                }
                else
                {
                    messageRes = (forCount > 0 ? R.string.mto_send : R.string.mto_sending);
                }
                break;
            case 16:
                if (forCount < 2)
                {
                    messageRes = (isLongText ?
                                  R.string.mto_adding_to_album :
                                  R.string.mto_adding);
                }
                else
                {
                    messageRes = (isLongText ?
                                  R.string.mto_add_to_album :
                                  R.string.mto_add);
                }
                break;
            case 8:
            case 32:
            case 256:
                messageRes = R.string.mto_sharing;
                break;
            case 128:
                if (isLongText)
                {
                    messageRes = forCount > 0 ?
                                 R.string.mto_upload_higher_quality :
                                 R.string.mto_uploading_higher_quality;
                }
                else
                {
                    messageRes = (forCount > 0 ? R.string.mto_upload : R.string.mto_uploading);
                }
                break;
            default:
                messageRes = (forCount > 0 ? R.string.mto_transfer : R.string.mto_transferring);
                break;
        }

        return resources.getString(messageRes);
    }

    /**
     * Builds the visible status line. RUNNING and TRANSCODING show the "-ing" purpose text plus
     * the percent. SLOW appends a slow-connection suffix. Paused states show a reason, which with
     * long details is prefixed by the base-form purpose text and two spaces. QUEUED fills the
     * purpose into a "waiting to" format string. WAITING shows animated dots, and any other code,
     * such as -1, returns null.
     */
    private String getStatusMessageWithProgress(float progress, int purpose, int transferCount, int status, int sourceObjType,
                                                boolean showLongDetails)
    {
        Resources   resources = AppSession.getInstance().getResources();
        String      progressPercent = " " + getProgressPercent(progress);
        String      statusMessage = null;
        int         messageRes;

        switch (status)
        {

            case TRANSFER_STATUS_TRANSCODING:
            case TRANSFER_STATUS_RUNNING:
                statusMessage = getStatusMessageForTransferPurpose(purpose, showLongDetails, 0, sourceObjType) + progressPercent;
                break;
            case TRANSFER_STATUS_SLOW:
                messageRes = (showLongDetails ? R.string.mto_slow_connection : R.string.mto_slow);
                statusMessage = getStatusMessageForTransferPurpose(purpose, showLongDetails, 0, sourceObjType)
                        + progressPercent + ": " + resources.getString(messageRes);
                break;
            case TRANSFER_STATUS_PAUSED_STREAMING:
            case TRANSFER_STATUS_PAUSED_NO_CONNECTION:
            case TRANSFER_STATUS_PAUSED_WIFI:
            case TRANSFER_STATUS_PAUSED_QUEUED:
                // The short form omits the purpose and shows only the reason.
                if (showLongDetails)
                    statusMessage = getStatusMessageForTransferPurpose(purpose, false, 1, sourceObjType);

                if (status == TRANSFER_STATUS_PAUSED_NO_CONNECTION)
                    messageRes = R.string.mto_no_connection;
                else if (status == TRANSFER_STATUS_PAUSED_WIFI)
                    messageRes = R.string.mto_no_wifi;
                else if (status == TRANSFER_STATUS_PAUSED_STREAMING && showLongDetails)
                    messageRes = R.string.mto_waiting_playback_finished;
                else
                    messageRes = R.string.mto_waiting;

                if (statusMessage != null)
                    statusMessage += "  " + resources.getString(messageRes);
                else
                    statusMessage = resources.getString(messageRes);
                break;
            case TRANSFER_STATUS_QUEUED:
                messageRes = R.string.mto_waiting_to;
                statusMessage = String.format(resources.getString(messageRes),
                                              getStatusMessageForTransferPurpose(purpose, showLongDetails, 2, sourceObjType));
                break;
            case TRANSFER_STATUS_WAITING:
                statusMessage = resources.getString(R.string.mto_uploading_animated);
                // Dots are offset by one frame from the counter. mWaitCycle values 0, 1, 2 and 3
                // give 3, 0, 1 and 2 dots, so the first frame shows a full row.
                int waitCycle = (mWaitCycle + WAIT_CYCLE_LENGTH - 1) % WAIT_CYCLE_LENGTH;

                for (int i = 0; i < waitCycle; ++i)
                {
                    statusMessage += " .";
                }
                // Pads each missing dot with two spaces, matching the width of " .", so the text
                // keeps a constant length of 3 * 2 characters after the base string.
                for (int i = 0; i < WAIT_CYCLE_LENGTH - waitCycle - 1; ++i)
                {
                    statusMessage += "  ";
                }

                ++mWaitCycle;
                if (mWaitCycle >= WAIT_CYCLE_LENGTH)
                    mWaitCycle = 0;

                break;
            default:
                break;
        }

        return statusMessage;
    }

    /**
     * Formats the longest remaining time, or returns null when no transfer has an estimate.
     * Seconds are shown below 60, whole minutes below 3600, and hours and minutes beyond that. For
     * example, 125 s gives "2m" and 3725 s gives 62 min, shown as "1h, 2m".
     */
    private String getTimeRemainingTextForTransfers(List<Transfer> transfers)
    {
        String         timeRemaining;
        boolean[]      outSecondsNumberFound = new boolean[] {false};
        int            totalRemainingSeconds = getMaxTimeRemainingForTransfers(transfers, outSecondsNumberFound);

        if (outSecondsNumberFound[0])
        {
            if (totalRemainingSeconds < 60)
            {
                timeRemaining = Integer.toString(totalRemainingSeconds) + "s";
            }
            else if (totalRemainingSeconds < 3600)
            {
                timeRemaining = Integer.toString(totalRemainingSeconds / 60) + "m";
            }
            else
            {
                int totalRemainingMinutes = totalRemainingSeconds / 60;
                timeRemaining = Integer.toString(totalRemainingMinutes / 60) + "h, "
                                + Integer.toString(totalRemainingMinutes % 60) + "m";
            }
        }
        else
        {
            timeRemaining = null;
        }

        return timeRemaining;
    }

    private boolean isTransferManagerPaused() { return TransferManager.getInstance().isPaused(); }

    private void onFbUploadFinished() { updateProgressBarVisibility(true, true); }

    private void registerForNotifications()
    {
        if (!mIsObserving)
        {
            NotificationCenter.getInstance().addObserver(this, "transfer.progress");
            NotificationCenter.getInstance().addObserver(this, "transfer.state.change");

            mIsObserving = true;
        }
    }

    /**
     * Entities are treated as the same if they are identical, or if they share an object ID where
     * 0 means no ID. They also match on an equal non-null global persistent ID, or when a video
     * story's persistent ID is a prefix of the other's global persistent ID. A group and an item
     * also match when the group contains that item.
     */
    private boolean sameMediaEntities(MediaEntity obj1, MediaEntity obj2)
    {
        if (obj1 == obj2)
            return true;

        if (obj1 == null || obj2 == null)
            return false;

        long    objectID1               = obj1.getObjectID();
        long    objectID2               = obj2.getObjectID();

        if (objectID1 != 0 && objectID2 != 0 && objectID1 == objectID2)
            return true;

        String obj1GlobalPersistentID   = obj1.getGlobalPersistentID();
        String obj2GlobalPersistentID   = obj2.getGlobalPersistentID();

        if (obj1GlobalPersistentID != null && obj1GlobalPersistentID.equals(obj2GlobalPersistentID))
            return true;

        String obj1AlbumGuid            = obj1.getPersistentID();
        String obj2AlbumGuid            = obj2.getPersistentID();

        // Both prefix checks are needed because the video story may be either argument.
        if (obj1.isVideoStory() && obj2GlobalPersistentID != null && obj1AlbumGuid != null)
            if (obj2GlobalPersistentID.startsWith(obj1AlbumGuid))
                return true;

        if (obj2.isVideoStory() && obj1GlobalPersistentID != null && obj2AlbumGuid != null)
            if (obj1GlobalPersistentID.startsWith(obj2AlbumGuid))
                return true;

        if (obj1 instanceof MediaItemGroup && obj2 instanceof MediaItem)
        {
            MediaItemGroup itemGroup1 = (MediaItemGroup) obj1;
            MediaItem mediaItem2 = (MediaItem) obj2;

            if (doesGroupContainsMediaItem(itemGroup1, mediaItem2))
                return true;
        }

        if (obj1 instanceof MediaItem && obj2 instanceof MediaItemGroup)
        {
            MediaItemGroup itemGroup2 = (MediaItemGroup) obj2;
            MediaItem mediaItem1 = (MediaItem) obj1;

            if (doesGroupContainsMediaItem(itemGroup2, mediaItem1))
                return true;
        }

        return false;
    }

    /**
     * Called whenever the entity or the display changes. Without both, it unsubscribes and hides
     * the bar; with both, it subscribes and shows the bar only when at least one transfer exists.
     */
    private void syncProgressDisplay()
    {
        boolean     shouldHideProgressBar = true;
        boolean     skipTransitionAnimation = false;

        if (mMediaEntity != null && mDisplay != null)
        {
            registerForNotifications();

            //search for transfers of this mediaEntity
            List<Transfer> transfers = TransferManager.getInstance().transfersFor(mMediaEntity);

            if (transfers.size() > 0)
            {
                updateProgressBarForTransfers(transfers);
                shouldHideProgressBar = false;
            }
        }
        else
        {
            deregisterFromNotifications();
        }

        updateProgressBarVisibility(shouldHideProgressBar, skipTransitionAnimation);
    }

    /**
     * Ignores the argument and re-reads every transfer of the entity, so the bar reflects the
     * combined progress.
     */
    private void transferDidChangeProgress(Transfer transfer)
    {
        if (TransferManager.getInstance() != null)
        {
            List<Transfer> transfers = TransferManager.getInstance().transfersFor(mMediaEntity);

            updateProgressBarForTransfers(transfers);
        }
    }

    /**
     * States 0, 2 and 7 make the bar visible before it is refreshed. States 4, 5 and 6 hide it and
     * skip the refresh when the list contains nothing but this transfer, which includes the case
     * where the list is empty. Other states only refresh.
     */
    private void transferStateDidChange(Transfer transfer)
    {
        boolean isSingleTransfer;
        boolean updateProgressBar = true;
        int     status = transfer.getState();
        List<Transfer> transfers = TransferManager.getInstance().transfersFor(mMediaEntity);

        switch (status)
        {
            case 0:
            case 2:
            case 7:
                updateProgressBarVisibility(false, true);
                break;
            case 4:
            case 5:
            case 6:
                // hide the bar only when this is the entity's only transfer
                isSingleTransfer = true;
                for (Transfer other : transfers)
                {
                    if (other != transfer)
                        isSingleTransfer = false;
                }

                if (isSingleTransfer)
                {
                    updateProgressBarVisibility(true, true);
                    updateProgressBar = false;
                }
                break;
            default:
                break;
        }

        if (updateProgressBar)
            updateProgressBarForTransfers(transfers);
    }

    /**
     * Renders a transfer list into the display. It does nothing without a display or when the
     * display's filter leaves no transfers, which also keeps getOverallProgressForTransfers away
     * from an empty list.
     */
    private void updateProgressBarForTransfers(List<Transfer> transfers)
    {
        if (mDisplay == null)
        return;

        transfers = mDisplay.filterTransfers(transfers);
        if (transfers.isEmpty())
        return;

        int         purpose         = 0;
        int         sourceObjType   = 0;
        int         targetObjType   = 0;
        int         forCount        = 1;
        boolean     showLongDetails = (mDisplay.getTransferDisplayOptions()
                & TRANSFER_DISPLAY_OPTION_LONG_STATUS_TEXT) != 0;

        int[]       outPurpose = new int[1];
        int[]       outTransferCount = new int[1];
        int[]       outSourceObjType = new int[1];
        int status = getStatusForTransfers(transfers, outPurpose, outTransferCount, outSourceObjType);
        purpose = outPurpose[0];
        forCount = outTransferCount[0];
        sourceObjType = outSourceObjType[0];
        float progress = getOverallProgressForTransfers(transfers);
        int statusBarColor = getStatusBarColorWithProgress(status, AppSession.getInstance().getContext());

        // No ETA is shown while the bar animates waiting dots or has no connection.
        String timeRemainingText = ((status != TRANSFER_STATUS_WAITING && status != TRANSFER_STATUS_PAUSED_NO_CONNECTION) ?
            getTimeRemainingTextForTransfers(transfers) :
            null);

        String statusText = (showLongDetails ?
                             getStatusMessageWithProgress(progress, purpose, forCount, status, sourceObjType, true) :
                             getStatusMessageWithProgress(progress, purpose, forCount, status, sourceObjType, false));

        // Only WAITING shows a separate percent, because its animated status text carries none.
        String percentText = (status == TRANSFER_STATUS_WAITING ? getProgressPercent(progress) : null);

        mDisplay.setTransferProgressBarColor(statusBarColor);
        mDisplay.setTransferStatusText(statusText);
        mDisplay.setTransferInfoText(timeRemainingText);
        mDisplay.setTransferPercentText(percentText);
        mDisplay.setOverallProgress(progress, false);
    }

    private void updateProgressBarVisibility(boolean shouldHideProgressBar, boolean skipTransitionAnimation)
    {
        if (mDisplay != null)
            mDisplay.setProgressBarVisibility(shouldHideProgressBar, true);
    }

    public MediaTransferObserver()
    {
        // Bound to the main looper so handleNotification can post UI work from whatever thread
        // sends the notification.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public Display getDisplay() { return mDisplay; }

    public MediaEntity getMediaEntity() { return mMediaEntity; }

    @Override
    public void handleNotification(String id, Object sender, Object args)
    {
        // The fields are copied once so that the null checks and the entity match all use the same
        // values even if a setter runs concurrently.
        final MediaEntity mediaEntity = mMediaEntity;
        final Display display = mDisplay;

        if (mediaEntity == null || display == null || TransferManager.getInstance() == null)
            return;

        // Both branches filter by source item before posting, so transfers of unrelated entities
        // cost no main-thread work.
        if ("transfer.state.change" == id)
        {
            final Transfer transfer = (Transfer)args;

            if (sameMediaEntities(mediaEntity, transfer.getSourceItem()))
            {
                // the UI is only updated from the main thread
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        transferStateDidChange(transfer);
                    }
                });
            }
        }
        else if ("transfer.progress" == id)
        {
            final Transfer transfer = (Transfer)args;

            if (sameMediaEntities(mediaEntity, transfer.getSourceItem()))
            {
                // the UI is only updated from the main thread
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        transferDidChangeProgress(transfer);
                    }
                });
            }
        }
    }

    /**
     * Resyncs only when a different display instance is set; passing null unsubscribes through
     * syncProgressDisplay.
     */
    public void setDisplay(Display display)
    {
        if (mDisplay != display)
        {
            mDisplay = display;
            syncProgressDisplay();
        }
    }

    /**
     * Same identity rule as setDisplay: re-setting the current entity does nothing.
     */
    public void setMediaEntity(MediaEntity mediaEntity)
    {
        if (mediaEntity == mMediaEntity)
            return;

        mMediaEntity = mediaEntity;
        syncProgressDisplay();
    }

    /**
     * Rendering target supplied by the view. filterTransfers may narrow the list, and an empty
     * result leaves the display unchanged.
     */
    public interface Display
    {
        int getTransferDisplayOptions();
        List<Transfer> filterTransfers(List<Transfer> transfers);
        void setTransferProgressBarColor(int progressBarTintColor);
        void setTransferStatusText(String text);
        void setTransferInfoText(String text);
        void setTransferPercentText(String text);
        void setProgressBarVisibility(boolean hidden, boolean skipTransitionAnimation);
        void setOverallProgress(float progress, boolean animated);
    }
}
