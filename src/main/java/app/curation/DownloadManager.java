/*
 * Runs queued DownloadTransfer jobs, keeping at most maxConcurrent active at once. enqueue inserts
 * jobs in queuedDownloads by descending priority. A single worker thread loops in run, taking the
 * first queued job whose canDownload is true when a slot is free. It moves that job to
 * activeDownloads and hands it to a thread pool whose hooks call onStart before each job and pause
 * after it. Both lists are guarded by lock. close stops the worker, marks every job finished and
 * clears the singleton, so the next getInstance builds a fresh manager.
 */
package app.curation;

import com.altarel.util.RtLogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager implements Runnable, Closeable {

	/**
	 * Synchronized on the class, the same monitor close uses when it clears instance.
	 */
	public static synchronized DownloadManager getInstance() {
		if (instance == null)
			instance = new DownloadManager();
		return instance;
	}

	// output ordering for iteration, so that higher priority entries are higher on the list
	private ArrayList<DownloadTransfer> queuedDownloads;
	private  ArrayList<DownloadTransfer> activeDownloads;

	private final Object lock = new Object();

	private static DownloadManager instance;

	/**
	 * No core threads plus a SynchronousQueue means each execute hands the job straight to an idle
	 * thread or starts a new one, and idle threads exit after 60 seconds; with no pool cap,
	 * maxConcurrent is the only concurrency limit.
	 */
	private ThreadPoolExecutor executor;
	private Thread workerThread;
	private volatile boolean running;

	private int maxConcurrent = 5;

	private DownloadManager() {
		queuedDownloads = new ArrayList<DownloadTransfer>();
		activeDownloads = new ArrayList<DownloadTransfer>();

		executor = new TransferExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		executor.setThreadFactory(new DownloadThreadFactory());
		workerThread = new Thread(this, "DownloadManager");
		// running is set to true before the worker thread starts, so takeNextDownload sees it.
		running = true;
		workerThread.start();
	}

	// get the highest priority download operation 
	// that can be started
	private DownloadTransfer takeNextDownload() {
		synchronized (lock) {
			while (running) {
				// Because enqueue keeps the list sorted, the first job that can download is the
				// highest-priority eligible one. The loop returns right after removing it, so
				// iteration never continues over the changed list.
				if (queuedDownloads.isEmpty() == false && activeDownloads.size() < maxConcurrent)
					for (DownloadTransfer transfer : queuedDownloads) {
						if (transfer.canDownload()) {
							queuedDownloads.remove(transfer);
							return transfer;
						}
					}
				try {
					// The wait releases lock and times out every 500 ms, so jobs whose canDownload
					// turns true later are found even without a notify.
					lock.wait(500);
				} catch (InterruptedException e) {
					// Carry on...
				}
			}
		}
		return null;
	}

	public void removeDownload(DownloadTransfer transfer) {
		synchronized (lock) {
			queuedDownloads.remove(transfer);
			// Only freeing an active slot wakes the worker; removing a still-queued job does not
			// change the slot count.
			if (activeDownloads.remove(transfer))
				lock.notifyAll();
		}
	}

	@Override
	public void close() throws IOException {
		RtLogger.debug("RP-Transfer", "closing Download Manager");
		// Cleared first so the worker's while loop fails its next check and takeNextDownload
		// returns null, ending run.
		running = false;
		cancelAll();

		synchronized (lock) {
			queuedDownloads.clear();
			activeDownloads.clear();
			lock.notifyAll();
		}
		// shutdownNow interrupts the pool threads; with executor and workerThread nulled this
		// manager cannot be reused, which is why instance is cleared below.
		executor.shutdownNow();
		executor = null;
		try {
			// The interrupt wakes the worker from its timed wait, and join blocks until run has
			// returned.
			workerThread.interrupt();
			workerThread.join();
		} catch (InterruptedException e) {
			// Carry on
		}
		workerThread = null; 
		synchronized (DownloadManager.class) {
			instance = null;
		}
	}

	@Override
	public void run() {
		for (;;) {
			DownloadTransfer d = takeNextDownload();
			if (d == null) {
				break;
			}

			// Marks the job as taken off the queue; enqueue set it to 0.
			d.setState(1);
			// This add happens under the lock, as removeDownload and close modify the list
			// under it.
			synchronized (lock) {
				activeDownloads.add(d);
				RtLogger.debug("RP-Transfer", "active download queue size = " + activeDownloads.size());
			}

			// Running the job does not remove it from activeDownloads; since that list is private,
			// its slot is freed only by removeDownload or close.
			executor.execute(d);
			RtLogger.debug("RP-Transfer", "starting download: " + d);
		}
	}

	public void enqueue(DownloadTransfer download) {
		RtLogger.debug("RP-Transfer", "queuing download: " + download);
		synchronized (lock) {

			boolean enqueued = false;
			for (int i = 0; i < queuedDownloads.size(); i++) {
				DownloadTransfer transfer = queuedDownloads.get(i);

				// only consider the priority field, the rest don't matter much
				if (download.priority > transfer.priority) {
					queuedDownloads.add(i, download);
					enqueued = true;
					break;
				}
			}
			if (!enqueued) {
				queuedDownloads.add(download);
			}

			download.setState(0);
			lock.notifyAll();
		}
	}

	public void cancelDownload(DownloadTransfer d, boolean delete) {
		removeDownload(d);
	}

	private void cancelAll() {
		synchronized (lock) {
			for (DownloadTransfer d : queuedDownloads) {
				d.markFinished();
			}
			for (DownloadTransfer d : activeDownloads) {
				d.markFinished();
			}
		}		
	}

	private class TransferExecutor extends ThreadPoolExecutor {
		TransferExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime, TimeUnit timeUnit, BlockingQueue<Runnable> workQueue) {
			super(corePoolSize, maxPoolSize, keepAliveTime, timeUnit, workQueue);
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);
			// Both hooks cast the Runnable to DownloadTask, so anything else submitted to this
			// pool would throw ClassCastException.
			DownloadTask dt = (DownloadTask) r;
			dt.pause();
		}

		@Override
		protected void beforeExecute(Thread t, Runnable r) {
			super.beforeExecute(t, r);
			DownloadTask dt = (DownloadTask) r;
			dt.onStart();
		}
	}

	private static class DownloadThreadFactory implements ThreadFactory {
		private static int threadCount = 1;
		@Override
		public Thread newThread(Runnable r) {
			// threadCount is static, so thread names keep counting up across manager instances.
			String name = "Download-" + threadCount++;
			Thread t = new Thread(r, name);
			return t;
		}
	};

}
