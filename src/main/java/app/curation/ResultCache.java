/*
 * Keeps curation results in a process-wide in-memory map keyed by string. Lists are copied on both
 * save and load, so later changes by a caller never reach the cache. reset drops the singleton, so
 * the next getInstance starts empty, while code still holding the old instance keeps using it.
 */
package app.curation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultCache implements CurationStore {

	private static ResultCache instance;

	private Map<String, List<CurationItem>> cache;

	private ResultCache() {
		cache = new HashMap<String, List<CurationItem>>();
	}

	public static synchronized void reset() {
		instance  = null;
	}

	public static synchronized ResultCache getInstance() {
		if (instance == null) {
			instance = new ResultCache();
		}
		return instance;
	}

	@Override
	public List<CurationItem> loadItems(String key) {
		List<CurationItem> list = cache.get(key);
		if (list != null) {
			return new ArrayList<CurationItem>(list);
		}
		// An unknown key returns null rather than an empty list.
		return list;
	}

	@Override
	public void saveItems(String key, List<CurationItem> list) {
		cache.put(key, new ArrayList<CurationItem>(list));
	}

	public boolean contains(String key) {
		return cache.containsKey(key);
	}
}
