package com.wm.app.prt.storage.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the storage caches. Each cache keeps its entries in a map that it registers here under
 * its name; a cache is available while its map is the one registered under that name.
 */
public class BaseCache {

	/** The maps of the caches registered since the last init, by cache name. */
	private static final Map<String, Map<?, ?>> caches = new ConcurrentHashMap<String, Map<?, ?>>();

	protected BaseCache() {
	}

	/**
	 * Empties and forgets every cache registered so far. Static state outlives a stop of the
	 * package in a running server, so this runs first when the package starts, before the caches'
	 * own init, and a new start finds none of the old entries. A cache that must keep its entries
	 * across a restart unregisters its map when it is destroyed.
	 */
	public static void init() {
		for (Map<?, ?> cache : caches.values()) {
			cache.clear();
		}
		caches.clear();
	}

	/**
	 * Registers the map of the named cache, replacing any earlier one, and returns it.
	 */
	protected static <M extends Map<?, ?>> M register(String name, M cache) {
		caches.put(name, cache);
		return cache;
	}

	/**
	 * True when this very map is the one registered under the name.
	 */
	protected static boolean isRegistered(String name, Map<?, ?> cache) {
		return cache != null && caches.get(name) == cache;
	}

	/**
	 * Forgets the named cache if this map is the one registered; its entries are kept.
	 */
	protected static void unregister(String name, Map<?, ?> cache) {
		caches.remove(name, cache);
	}
}
