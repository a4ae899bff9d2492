/*
 * Resolves a host name on a pooled background thread and reports, within a time limit, whether the
 * lookup produced an address. resolve creates the shared static executor on first use, submits a
 * new instance and waits on its future. That instance's run stores the result through the
 * synchronized setter. shutdownExecutor tears the pool down, so the next resolve builds a fresh
 * one.
 */
package app.curation;

import android.os.SystemClock;

import com.altarel.util.RtLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class HostResolver implements Runnable {
	private static ExecutorService executor;

	private String host;
	private InetAddress address;
	private long startTime; 
	
	public HostResolver(String host) {
		this.host = host;
	}
	
	public static void shutdownExecutor() {
	    if (executor != null) {
	        executor.shutdownNow();
	        executor = null;
	    }
	}

	/**
	 * This is synchronized with getAddress because the pool thread writes the field and the thread
	 * calling resolve reads it.
	 */
	public synchronized void setAddress(InetAddress address) {
		this.address = address;
	}
	
	@Override
	public void run() {
		try {
		    startTime = SystemClock.elapsedRealtime();
			InetAddress address = InetAddress.getByName(host);
			RtLogger.debug("RP-Transfer", 
			    "DNS resolve succeeded; elapsed time = " + (SystemClock.elapsedRealtime() - startTime));
			setAddress(address);
		}
		catch (UnknownHostException e) {
		    RtLogger.debug("RP-Transfer",
		        "DNS resolve failed; elapsed time = " + (SystemClock.elapsedRealtime() - startTime));
		}
	}
	
	public synchronized InetAddress getAddress() {
		return address;
	}

	public static boolean resolve(String hostName, int timeoutMS) {
		RtLogger.debug("RP-Transfer", "Resolving " + hostName);

		if (executor == null) {
			executor = Executors.newCachedThreadPool(new ResolverThreadFactory());
		}
		
		try {
			HostResolver r = new HostResolver(hostName);
			Future<?> fut = executor.submit(r);
			// If the lookup is still running at timeoutMS, get throws TimeoutException and resolve
			// returns false while the task keeps running on its pool thread. A failed lookup
			// leaves address null, which also yields false.
			fut.get(timeoutMS, TimeUnit.MILLISECONDS);
			return (r.getAddress() != null); 
		}
		catch (Exception e) {
			RtLogger.error("RP-Transfer", "DNS Failure: " + e.getMessage());
			return false;
		}

	}

	private static class ResolverThreadFactory implements ThreadFactory {
		private static int threadCount = 1;

		@Override
		public Thread newThread(Runnable runnable) {
			// Threads are named Resolver-1, Resolver-2 and so on, from a counter shared by all
			// factory instances.
			String name = "Resolver-" + threadCount++;
			Thread t = new Thread(runnable, name);
			return t;
		}
	}
}
