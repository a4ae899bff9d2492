package app.curation.core;

import com.altarel.util.URL;

import app.curation.HostResolver;

/**
 * Tells whether the host of a device endpoint can be reached, by resolving its name within a
 * time limit.
 */
public class ReachabilityChecker {

	/**
	 * An endpoint without a host has nothing to probe and counts as reachable.
	 */
	public static boolean isReachable(URL endpoint, int timeoutMS) {
		if (endpoint == null || endpoint.getHost() == null || endpoint.getHost().length() == 0) {
			return true;
		}
		return HostResolver.resolve(endpoint.getHost(), timeoutMS);
	}
}
