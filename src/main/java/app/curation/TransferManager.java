/*
 * Queues media transfers and runs them from one worker thread, as a reference-counted singleton
 * whose initialize and release calls must pair. enqueue, requeue and removeTransfer change
 * queuedTransfers and runningTransfers under queueLock and call notifyAll to wake the worker. In
 * nextTransfer the worker takes the first inactive queued transfer that canStart admits under
 * per-device-type limits, and run then starts it. App suspend and resume notifications switch
 * background mode, the wake and Wi-Fi locks and an optional shutdown timer. Listeners receive a
 * queue snapshot, active transfers first, on the main thread.
 */
package app.curation;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import com.altarel.IMP.configuration.PreferenceStore;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.transfermanager.transfer.TransferMonitor;
import com.altarel.IMP.ui.action.TransferProgressNotifier;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.RtLogger;
import com.altarel.util.SignalMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TransferManager implements Runnable, NotificationObserver {
  private static TransferManager instance;
  /**
   * Counts initialize calls not yet matched by release; both static fields change only under the
   * class lock.
   */
  private static int refCount;
  private int maxActiveTransfers;
  private int maxPerDevice;
  private int maxPerNetwork;
  private Context context;
  /**
   * Guards both transfer lists and is the monitor the worker waits on; every change to the queue
   * calls notifyAll on it.
   */
  private Object queueLock;
  /**
   * Holds every transfer until it is removed or stopped, including running ones, since run adds to
   * runningTransfers without removing from this list.
   */
  private ArrayList<Transfer> queuedTransfers;
  private ArrayList<Transfer> runningTransfers;
  /**
   * Lookup by TransferProgressNotifier key, filled by registerTransfer, cleared by forgetTransfer
   * and not guarded by queueLock.
   */
  private HashMap<String, Transfer> transfersByKey;
  private String deviceKey;
  private boolean running;
  private boolean paused;
  /**
   * While set, requeue, enqueue and removeTransfer skip listener updates; unsuspend sends one
   * update to catch up.
   */
  private boolean suspended;
  private boolean transferActive;
  /**
   * Set on app suspend when transfers are queued; while it is set, the worker exits as soon as the
   * queue is empty.
   */
  private boolean inBackground;
  private boolean backgroundTransfersEnabled;
  private Timer shutdownTimer;
  private TransferProgressListener listener;
  private Thread thread;
  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;

  /**
   * Cancels and removes an existing transfer when the new request's type has any bit of 0x120 set
   * and the old transfer's priority is above 1, so createTransfer builds a fresh one; otherwise
   * the old transfer stays in place.
   */
  private boolean dropIfStale(final Transfer t, final int transferType) {
    if ((transferType & 0x120) != 0x0 && t.getPriority() > 1) {
      this.removeTransfer(t);
      return true;
    }
    return false;
  }

  private Transfer findQueued(final Device device, final MediaItem entity) {
    synchronized (this.queueLock) {
      for (Transfer t : queuedTransfers) {
        if (t.getTargetDeviceId().equals(device.getKey()) && this.matchesEntity(t.getSourceItem(), entity)) {
          RtLogger.debug("RP-Transfer", "transfer is already queued");
          return t;
        }
      }
      return null;
    }
  }


  private void setSuspended(final boolean suspended) {
    this.suspended = suspended;
  }

  // A transfer that is already running may always continue; otherwise the per-device limits apply.
  private boolean canStart(final Transfer transfer) {
    // A creation time later than the elapsed-realtime clock holds the transfer back; nextTransfer
    // skips it and retries on a later pass.
    if (SystemClock.elapsedRealtime() < transfer.getCreationTime()) {
      return false;
    }
    final int targetRole = transfer.getTargetDeviceFlags();
    final int sourceRole = transfer.getSourceDeviceFlags();
    int runningFromSource = 0;
    int runningToTarget = 0;
    synchronized (this.queueLock) {
    // Counts running transfers whose source device type equals this transfer's source flags
    // (states 1 or 3) and those whose target type equals its target flags (states 2 or 3); with
    // both limits at 1, one such transfer from the same source type blocks the start.
    for (final Transfer t : runningTransfers) {
      if (transfer == t) {
        return true;
      }
      if (t.getSourceDevice().getType() == sourceRole) {
        final int status = t.getState();
        if (status == 1 || status == 3) {
          ++runningFromSource;
        }
      }
      if (t.getTargetDevice().getType() == targetRole) {
        final int status = t.getState();
        if (status != 2 && status != 3) {
          continue;
        }
        ++runningToTarget;
      }
    }
    }
    boolean b = runningFromSource < this.maxPerDevice && runningToTarget < this.maxPerNetwork;
    if (b) {
      b = transfer.isNetworkReady();
    }
    return b;
  }

  private TransferManager(final Context context) {
    this.queueLock = new Object();
    this.running = false;
    this.paused = false;
    this.inBackground = false;
    RtLogger.debug("RP-Transfer", "starting TransferManager");
    this.context = context;
    this.queuedTransfers = new ArrayList<Transfer>();
    this.runningTransfers = new ArrayList<Transfer>();
    this.transfersByKey = new HashMap<String, Transfer>();
    this.deviceKey = "000000000000000";
    // Subscribes to app suspend and resume and to network connect and disconnect; close removes
    // all four.
    NotificationCenter.getInstance().addObserver(this, "app.suspending");
    NotificationCenter.getInstance().addObserver(this, "app.resumed");
    NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didConnect");
    NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didDisconnect");
    // Both locks are only created here; acquireLocks takes them on app suspend and releaseLocks
    // drops them.
    this.wakeLock = ((PowerManager) this.context.getSystemService("power")).newWakeLock(1, "TMWakeLock");
    this.wifiLock = ((WifiManager) this.context.getSystemService("wifi")).createWifiLock(3, "TMWifiLock");
    this.backgroundTransfersEnabled = PreferenceStore.getBoolean("transfer_manager_background_transfers_setting", true);
    PreferenceStore.getBoolean("transfer_manager_prompt_on_cellular_setting", false);
    SignalMonitor.getInstance();
  }

  private void markActive() {
    if (!this.transferActive) {
      this.transferActive = true;
      NotificationCenter.getInstance().postNotification("transfer_manager.transfer.active", null, this);
    }
  }

  private void markInactive() {
    if (this.transferActive) {
      this.transferActive = false;
      NotificationCenter.getInstance().postNotification("transfer_manager.transfer.inactive", null, this);
    }
  }

  /**
   * Does nothing while a worker exists; run clears the field on exit, so a later enqueue, requeue,
   * resume or network connect starts a new one.
   */
  private void startThread() {
    if (this.thread == null) {
      this.running = true;
      (this.thread = new Thread(this, "TransferManager")).start();
    }
  }

  private void scheduleShutdown() {
    if (this.shutdownTimer == null) {
      (this.shutdownTimer = new Timer("TMShutdownTimer")).schedule(new TimerTask() {
        @Override
        public void run() {
          TransferManager.this.onShutdownTimer();
        }
      }, 600000L);
    }
  }

  private void acquireLocks() {
    if (this.wakeLock != null) {
      this.wakeLock.acquire();
    }
    if (this.wifiLock != null) {
      this.wifiLock.acquire();
    }
  }

  private void releaseLocks() {
    if (this.wakeLock != null && this.wakeLock.isHeld()) {
      this.wakeLock.release();
    }
    if (this.wifiLock != null && this.wifiLock.isHeld()) {
      this.wifiLock.release();
    }
  }

  private void onShutdownTimer() {
    RtLogger.debug("RP-Transfer", "shutdown timer fired");
    // Acts only if the app is still in the background; app.resumed cancels the timer and clears
    // the flag.
    if (this.inBackground) {
      // Pausing and clearing running make the worker's nextTransfer return null, after which the
      // join waits for run to finish.
      this.pause();
      this.shutdownTimer = null;
      this.inBackground = false;
      this.running = false;
      // Copied first because run's finally block clears the thread field.
      final Thread worker = this.thread;
      try {
        if (worker != null) {
          worker.join();
        }
      } catch (InterruptedException ex) {
      }
      this.thread = null;
      this.releaseLocks();
    }
  }

  private void cancelShutdownTimer() {
    if (this.shutdownTimer != null) {
      this.shutdownTimer.cancel();
      this.shutdownTimer = null;
    }
  }

  /**
   * Only the first call builds the instance, from the application context, and starts its worker;
   * later calls just count, and each one needs a matching release.
   */
  public static synchronized void initialize(final Context context) {
    if (refCount == 0) {
      instance = new TransferManager(context.getApplicationContext());
      instance.startUp();
    }
    ++refCount;
  }

  /**
   * Sets the same limits as startUp: five running transfers, one per source device type and one
   * per target device type.
   */
  public void init() {
    RtLogger.debug("RP-Transfer", "init()");
    this.maxActiveTransfers = 5;
    this.maxPerDevice = 1;
    this.maxPerNetwork = 1;
    this.startThread();
  }

  public static synchronized TransferManager getInstance() {
    return TransferManager.instance;
  }

  public synchronized boolean hasTransfers() {
    return this.queuedTransfers.size() > 0;
  }

  private void startUp() {
    RtLogger.debug("RP-Transfer", "onOpen()");
    this.maxActiveTransfers = 5;
    this.maxPerDevice = 1;
    this.maxPerNetwork = 1;
    this.startThread();
  }

  /**
   * At zero the instance is detached under the class lock but closed outside it, so the thread
   * join inside close does not block initialize or getInstance; extra releases leave the count at
   * 0, and exceptions from close are ignored.
   */
  public static void release() {
    TransferManager mgr = null;
    synchronized (TransferManager.class) {
      refCount--;
      if (refCount <= 0) {
        mgr = instance == null ? null : instance;
        instance = null;
        refCount = 0;
      }
    }
    if (mgr != null) {
      try {
        mgr.close();
      } catch (Exception e) {
      }
    }
  }

  public void close() {
    RtLogger.debug("RP-Transfer", "closing TransferManager");
    // Observers are removed first, so no notification can restart the worker during shutdown.
    NotificationCenter.getInstance().removeObserver(this, "app.resumed");
    NotificationCenter.getInstance().removeObserver(this, "app.suspending");
    NotificationCenter.getInstance().removeObserver(this, "com.altarel.nm.didConnect");
    NotificationCenter.getInstance().removeObserver(this, "com.altarel.nm.didDisconnect");
    this.releaseLocks();
    this.wakeLock = null;
    this.wifiLock = null;
    this.running = false;
    this.paused = false;
    this.inBackground = false;
    this.notifyListeners(this.deviceKey);
    stopAllTransfers();
    HostResolver.shutdownExecutor();
    ExecutorHolder.shutdown();
    TransferMonitor.shutdownExecutor();
    SignalMonitor.getInstance().close();
    synchronized (this.queueLock) {
      this.queuedTransfers.clear();
      this.runningTransfers.clear();
      // Wakes a worker waiting in nextTransfer so that it sees running cleared and returns.
      this.queueLock.notifyAll();
    }
    try {
      if (this.thread != null) {
        this.thread.interrupt();
        this.thread.join();
      }
    } catch (InterruptedException ex) {
    }
    this.thread = null;
    try {
      UploadManager.getInstance().close();
    } catch (IOException ex2) {
    }
    try {
      DownloadManager.getInstance().close();
    } catch (IOException ex3) {
    }
  }

  public synchronized boolean isPaused() {
    return this.paused;
  }

  public synchronized boolean isInBackground() {
    return this.inBackground;
  }

  /**
   * Because nextTransfer returns null while paused, pausing also ends the worker thread; resume
   * starts a new one.
   */
  public synchronized void pause() {
    if (!this.paused) {
      this.paused = true;
      synchronized (this.queueLock) {
        for (Transfer tx : this.queuedTransfers) {
          RtLogger.debug("RP-Transfer", "pausing transfer: " + tx);
          tx.pause();
        }
        this.queueLock.notifyAll();
      }
    }
  }

  public synchronized void resume() {
    // Once a pause or a background finish has ended the worker, running is false and a new thread
    // is started.
    if (!this.running) {
      this.startThread();
    }
    if (this.paused) {
      this.paused = false;
      // Iterated under queueLock, like pause().
      synchronized (this.queueLock) {
        for (Transfer t : queuedTransfers) {
          t.resume();
        }
      }
    }
  }

  public void stopAllTransfers() {
    synchronized (this.queueLock) {
      RtLogger.debug("RP-Transfer", "stopping transfers for shutdown");
      for (Transfer tx : queuedTransfers) {
        tx.stop();
      }
      this.queuedTransfers.clear();
      this.runningTransfers.clear();
    }
  }

  /**
   * Takes a running transfer back into the queue without duplicating it, marks it waiting when
   * retry is set, and wakes the worker.
   */
  public void requeue(final Transfer transfer, final boolean retry) {
    this.startThread();
    synchronized (this.queueLock) {
      this.runningTransfers.remove(transfer);
      if (!this.queuedTransfers.contains(transfer)) {
        this.queuedTransfers.add(transfer);
      }
      if (retry) {
        transfer.markWaiting();
      }
      this.queueLock.notifyAll();
    }
    if (!this.suspended) {
      this.notifyListeners(this.deviceKey);
    }
  }

  // Waits for a queued transfer that may start; returns null once the queue is empty in the background.
  private Transfer nextTransfer() {
    // Continuing the outer loop resets i and transfer, so each pass scans the queue from the start.
    outer:
    while (true) {
      int i = 0;
      Transfer transfer = null;
      while (this.running && !this.paused) {
        boolean isQueueEmpty;
        synchronized (this.queueLock) {
          if (this.queuedTransfers.isEmpty()) {
            // In the background an empty queue ends the worker, and run then releases the locks.
            if (this.inBackground) {
              return null;
            }
            isQueueEmpty = true;
          } else {
            isQueueEmpty = false;
          }
          // Searches only while fewer than maxActiveTransfers are running, resuming at i so that a
          // candidate canStart rejected is not picked again on this pass.
          if (this.runningTransfers.size() < this.maxActiveTransfers && !this.queuedTransfers.isEmpty() && this.runningTransfers.size() < this.maxActiveTransfers) {
            for (; i < this.queuedTransfers.size(); ++i) {
              final Transfer t = this.queuedTransfers.get(i);
              if (t != null && !t.isActive()) {
                transfer = t;
                break;
              }
            }
          }
        }
        if (transfer != null) {
          // canStart runs outside the lock, so the transfer is checked again under it: if it was
          // removed, or the manager stopped or paused, the scan restarts from the head.
          if (this.canStart(transfer)) {
            synchronized (this.queueLock) {
              if (this.running && !this.paused && this.queuedTransfers.contains(transfer)) {
                return transfer;
              }
              continue outer;
            }
          }
          // For a queue of A (active), B (blocked) and C, B is found at i = 1 and rejected, and
          // the next pass picks C at i = 2.
          ++i;
          transfer = null;
          continue;
        }
        if (isQueueEmpty) {
          this.markInactive();
        }
        synchronized (this.queueLock) {
          try {
            // Waits 20 s on an empty queue and 2 s when queued transfers could not start, so
            // transfers held back by time or limits are retried; any notifyAll ends the wait
            // earlier.
            long timeout = 20000L;
            if (!this.queuedTransfers.isEmpty()) {
              timeout = 2000L;
            }
            this.queueLock.wait(timeout);
          } catch (InterruptedException ex) {
          }
          continue outer;
        }
      }
      // Reached when stopped or paused; returning null ends run().
      return null;
    }
  }

  @Override
  public void run() {
    try {
      while (true) {
        final Transfer t = this.nextTransfer();
        if (t == null) {
          break;
        }
        try {
          // Guarded by queueLock.
          synchronized (this.queueLock) {
            if (!this.runningTransfers.contains(t)) {
              this.runningTransfers.add(t);
            }
          }
          this.markActive();
          RtLogger.verbose("RP-Transfer", "Bearer: " + NetworkMonitor.getInstance().getNetworkType());
          // A paused transfer gets start, one that has retried gets resume, and any other gets
          // restart.
          if (t.isPaused()) {
            RtLogger.debug("RP-Transfer", "restarting transfer: " + t);
            t.start();
          } else if (t.hasRetried()) {
            RtLogger.debug("RP-Transfer", "resuming transfer: " + t);
            t.resume();
          } else {
            RtLogger.debug("RP-Transfer", "starting new transfer: " + t);
            t.restart();
          }
        } catch (Exception e) {
          RtLogger.errorWithThrowable("RP-Transfer", "Error starting transfer: ", e);
          // A failure to start fails only this transfer, with code 5, and the loop moves on to the
          // next one.
          t.failWithCode(5);
        }
      }
      // Finishing in the background means the queue emptied, so the pending shutdown timer and
      // both locks are no longer needed.
      if (this.inBackground) {
        RtLogger.debug("RP-Transfer", "TM finished in background");
        this.cancelShutdownTimer();
        this.releaseLocks();
      }
      this.markInactive();
    } finally {
      this.running = false;
      this.thread = null;
    }
  }

  @Override
  public void handleNotification(final String type, final Object sender, final Object params) {
    if ("app.suspending".equals(type)) {
      RtLogger.debug("RP-Transfer", "preparing to suspend");
      // With nothing queued, the app suspends without taking locks or entering background mode.
      if (!this.queuedTransfers.isEmpty()) {
        RtLogger.debug("RP-Transfer", "TM running in background");
        this.acquireLocks();
        this.inBackground = true;
        // With background transfers turned off, a ten-minute timer pauses and stops the worker.
        if (!this.backgroundTransfersEnabled) {
          this.scheduleShutdown();
        }
      }
    } else if ("app.resumed".equals(type)) {
      RtLogger.debug("RP-Transfer", "resuming");
      this.releaseLocks();
      this.cancelShutdownTimer();
      // Both branches clear the flag; coming back from the background always resumes, otherwise
      // resume runs only when transfers are queued.
      if (!this.inBackground) {
        this.inBackground = false;
        if (this.hasTransfers()) {
          this.resume();
        }
      } else {
        this.inBackground = false;
        this.resume();
      }
    } else if ("com.altarel.nm.didConnect".equals(type)) {
      RtLogger.debug("RP-Transfer", "Network connected: " + NetworkMonitor.getInstance().getNetworkType());
      // A new connection restarts an ended worker, so transfers that canStart held back for the
      // network are tried again.
      this.startThread();
    } else if ("com.altarel.nm.didDisconnect".equals(type)) {
      RtLogger.debug("RP-Transfer", "Network disconnected");
    }
  }

  public void suspend() {
    this.setSuspended(true);
  }

  public void unsuspend() {
    this.setSuspended(false);
    this.notifyListeners(this.deviceKey);
  }

  public void notifyListeners(final String deviceKey) {
    if (this.listener != null) {
      final List<Transfer> transfers = this.sortedTransfers();
      new Handler(this.context.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          TransferManager.this.listener.onTransfersChanged(transfers, deviceKey);
        }
      });
    }
  }

  private List<Transfer> sortedTransfers() {
    final ArrayList<Transfer> transfers = new ArrayList<Transfer>();
    synchronized (this.queueLock) {
      for (int i = 0; i < this.queuedTransfers.size(); ++i) {
        final Transfer t = this.queuedTransfers.get(i);
        if (t.isActive()) {
          transfers.add(t);
        }
      }
      for (int i = 0; i < this.queuedTransfers.size(); ++i) {
        final Transfer t = this.queuedTransfers.get(i);
        if (!t.isActive()) {
          transfers.add(t);
        }
      }
    }
    return transfers;
  }

  public void enqueue(final Transfer transfer) {
    this.startThread();
    synchronized (this.queueLock) {
      // A priority below 2 goes to the head of the queue and sends running transfers of priority 2
      // or more back to waiting; other priorities are appended.
      if (transfer.getPriority() < 2) {
        this.queuedTransfers.add(0, transfer);
        this.preemptRunningTransfers();
      } else {
        this.queuedTransfers.add(transfer);
      }
      transfer.markWaiting();
      this.queueLock.notifyAll();
    }
    if (!this.suspended) {
      this.notifyListeners(this.deviceKey);
    }
  }

  private void preemptRunningTransfers() {
    if (!this.runningTransfers.isEmpty()) {
      // Iterates a clone, so changes to runningTransfers made while requeueing do not disturb the
      // loop.
      for (Transfer t : (ArrayList<Transfer>) this.runningTransfers.clone()) {
        if (t.getPriority() >= 2) {
          t.requeueWith(false);
        }
      }
    }
  }

  public void removeTransfer(final Transfer transfer) {
    synchronized (this.queueLock) {
      transfer.cancel();
      this.queuedTransfers.remove(transfer);
      this.runningTransfers.remove(transfer);
      this.queueLock.notifyAll();
    }
    if (!this.suspended) {
      this.notifyListeners(this.deviceKey);
    }
  }

  public Transfer findOrCreateTransfer(final Device device, final MediaItem item) {
    // Type 0 has no bit of 0x120, so an already queued transfer for the same device and item is
    // always returned.
    return this.createTransfer(device, item, 0, null, null);
  }

  public Transfer createTransfer(final Device device, final MediaItem item, final int transferType, final HelixVideoTranscoder.Profile vidOut, final List<String> groupIds) {
    // A queued match is returned unless dropIfStale removed it; otherwise Transfer.create builds a
    // new transfer, which gets its group IDs and is enqueued, and null is returned when create
    // yields null.
    Transfer transfer = this.findQueued(device, item);
    if (transfer == null || !this.dropIfStale(transfer, transferType)) {
      transfer = this.findQueued(device, item);
      if (transfer != null) {
        return transfer;
      }
    }
    transfer = Transfer.create(device, item, vidOut, transferType);
    if (transfer != null) {
      transfer.setGroupIds(groupIds);
      this.enqueue(transfer);
    }
    return transfer;
  }

  public void forgetTransfer(final Transfer transfer) {
    final String key = TransferProgressNotifier.transferKey(transfer);
    this.transfersByKey.remove(key);
  }

  public List<Transfer> transfersFor(final MediaEntity entity) {
    final ArrayList<Transfer> transfers = new ArrayList<Transfer>();
    synchronized (this.queueLock) {
      for (int i = 0; i < this.queuedTransfers.size(); ++i) {
        final Transfer t = this.queuedTransfers.get(i);
        // Collects unfinished transfers whose source matches the entity, active ones first.
        if (!t.isFinished() && t.isActive() && this.matchesEntity(t.getSourceItem(), entity)) {
          transfers.add(t);
        }
      }
      for (int i = 0; i < this.queuedTransfers.size(); ++i) {
        final Transfer t = this.queuedTransfers.get(i);
        if (!t.isFinished() && !t.isActive() && this.matchesEntity(t.getSourceItem(), entity)) {
          transfers.add(t);
        }
      }
    }
    return transfers;
  }

  public List<Transfer> transfersForDevices(final List<Device> devices) {
    final ArrayList<Transfer> transfers = new ArrayList<Transfer>();
    synchronized (this.queueLock) {
      for (int i = 0; i < this.queuedTransfers.size(); ++i) {
        final Transfer t = this.queuedTransfers.get(i);
        if (!t.isFinished() && t.isActive()) {
          for (final Device device : devices) {
            if (t.getTargetDevice() == device) {
              transfers.add(t);
              break;
            }
          }
        }
      }
      for (int i = 0; i < this.queuedTransfers.size(); ++i) {
        final Transfer t = this.queuedTransfers.get(i);
        if (!t.isFinished() && !t.isActive()) {
          for (final Device device : devices) {
            if (t.getTargetDevice() == device) {
              transfers.add(t);
              break;
            }
          }
        }
      }
    }
    return transfers;
  }

  public void registerTransfer(final Transfer t) {
    final String key = TransferProgressNotifier.transferKey(t);
    this.transfersByKey.put(key, t);
  }

  public Transfer findByKey(final String key) {
    return this.transfersByKey.get(key);
  }

  /**
   * Checks in order: the same object, nonzero equal object IDs, equal global IDs, a video story
   * whose persistent ID prefixes the other's global ID, and a group holding the item; a null on
   * either side never matches.
   */
  private boolean matchesEntity(final MediaEntity theOne, final MediaEntity theOther) {
    if (theOne == theOther) {
      return true;
    }
    if (theOne == null || theOther == null) {
      return false;
    }
    final long o1Id = theOne.getObjectID();
    final long o2Id = theOther.getObjectID();
    // An object ID of 0 on either side is ignored, so two items without IDs are not matched by
    // this test.
    if (o1Id != 0L && o2Id != 0L && o1Id == o2Id) {
      return true;
    }
    final String o1Guid = theOne.getGlobalPersistentID();
    final String o2Guid = theOther.getGlobalPersistentID();
    if (o1Guid != null && o1Guid.equals(o2Guid)) {
      return true;
    }
    final String o1Pid = theOne.getPersistentID();
    final String o2Pid = theOther.getPersistentID();
    if (theOne.isVideoStory() && o2Guid != null && o1Pid != null && o2Guid.startsWith(o1Pid)) {
      return true;
    }
    if (theOther.isVideoStory() && o1Guid != null && o2Pid != null && o1Guid.startsWith(o2Pid)) {
      return true;
    }
    if (theOne instanceof MediaItemGroup && theOther instanceof MediaItem) {
      final MediaItemGroup g = (MediaItemGroup) theOne;
      final MediaItem i = (MediaItem) theOther;
      if (this.containsItem(g, i)) {
        return true;
      }
    }
    if (theOne instanceof MediaItem && theOther instanceof MediaItemGroup) {
      final MediaItemGroup g = (MediaItemGroup) theOther;
      final MediaItem i = (MediaItem) theOne;
      return this.containsItem(g, i);
    }
    return false;
  }

  private boolean containsItem(final MediaItemGroup group, final MediaItem item) {
    // An item without a global ID never matches, and group members without one are skipped.
    final String guid = item.getGlobalPersistentID();
    if (guid != null) {
      for (final MediaItem mi : group.getItems()) {
        final String miGuid = mi.getGlobalPersistentID();
        if (miGuid != null && miGuid.equals(guid)) {
          return true;
        }
      }
    }
    return false;
  }
}
