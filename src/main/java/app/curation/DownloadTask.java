/*
 * Holds the state, URLs, headers and byte counts of one download and keeps an optional Transfer in
 * step with them. DownloadManager sets its state codes as the job moves through the queue. The
 * pool calls onStart before run and pause after run, both on the pool thread. Subclasses supply
 * run and can copy headers collected by putHeader onto a connection with applyHeaders.
 */
package app.curation;

import android.os.SystemClock;

import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.util.RtLogger;
import com.altarel.util.SignalMonitor;
import com.altarel.util.URL;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public abstract class DownloadTask implements Runnable {

	protected Transfer transfer;
	protected TransferListener listener = null;
	protected URL url;
	protected URL finalUrl;
	protected String name;
	protected float progress;
	protected long contentLength;
	protected long size;
	protected long bytesReceived;
	protected HashMap<String, String> headers;
	protected int priority = 1; 
	protected String localPath;

	protected int errorCode;
	/**
	 * Codes used here: 5 means finished and 2 means running, while DownloadManager sets 0 on
	 * enqueue and 1 when the job leaves the queue; -1 until something sets it.
	 */
	protected int state = -1;

	protected DownloadTask() {
		// setDefaultState has an empty body in this class, so state stays -1 unless a subclass
		// overrides it; such an override runs before the subclass's own field initializers.
		setDefaultState(5);
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Called from the executor's afterExecute once run has returned or thrown, so the attached
	 * transfer is reset after every run.
	 */
	public void pause() {
		if (transfer != null)
			transfer.onReset();
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getTotalBytes() {
		// When a transfer is attached, it owns the byte count. contentLength is used only without one.
		if (transfer != null)
			return transfer.getTotalBytes();
		return contentLength;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public long getBytesReceived() {
		return bytesReceived;
	}

	public float getProgress() {
		return progress;
	}

	public long getSize() {
		return size;
	}

	public URL getFinalUrl() {
		return finalUrl;
	}

	public String getName() {
		return name;
	}

	public boolean isFinished() {
		return state == 5;
	}

	public boolean isRunning() {
		return state == 2;
	}

	/** Run on download thread just before download thread starts */
	public void onStart() {
		// The return value is discarded, so no start time is recorded here.
		SystemClock.elapsedRealtime();
		RtLogger.verbose("RP-Transfer", SignalMonitor.describeNetwork());
		// Called from beforeExecute on the pool thread that is about to run this task.
		if (transfer != null) {
			transfer.onIdle();
		}
	}

	public void markFinished() {
		this.state = 5;
	}

	/**
	 * With a total of 1000 and bytesReceived 250 this returns 750; the result is not clamped, so
	 * more received than total gives a negative value.
	 */
	public long getRemainingBytes() {
		// The total byte count minus the bytes received so far.
		return getTotalBytes() - bytesReceived;
	}

	/* ======= "setters" ======= */

	public void setUrl(URL url) {
		this.url = url;
	}

	public void setFinalUrl(URL finalUrl) {
		this.finalUrl = finalUrl;
	}

	protected void setDefaultState(int state) {
	}

	public void setTransfer(Transfer transfer) {
		this.transfer = transfer;
	}

	public void setBytesReceived(long bytesReceived) {
		this.bytesReceived = bytesReceived;
	}

	public void setListener(TransferListener listener) {
		this.listener = listener;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
		// Keeps the transfer's byte count in sync with contentLength.
		if (transfer != null)
			transfer.setTotalBytes(contentLength);
	}

	/**
	 * The map is created on first use; a repeated key replaces the earlier value.
	 */
	public void putHeader(String key, String value) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		headers.put(key, value);
	}

	/**
	 * Works on the map passed in, not the field; a null map adds nothing. addRequestProperty adds
	 * to any value already on the connection.
	 */
	protected void applyHeaders(HashMap<String, String> headers, URLConnection urlConnection) {
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				urlConnection.addRequestProperty(entry.getKey(), entry.getValue());
			}
		}	
	}

	protected String describe(String message) {
		return getName() + ": " + message;
	}

}
