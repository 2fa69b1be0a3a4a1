package com.welralio.secondfrep;

import android.util.LruCache;

/**
 * A least-recently-used cache bounded by the total size its subclass gives each entry.
 */
public abstract class SizedCache extends LruCache<Object, Object> {

	public SizedCache(int maxSize) {
		super(maxSize);
	}

	@Override
	public abstract int sizeOf(Object key, Object value);

	/** Evicts the oldest entries down to size; -1 empties the cache. */
	public final void trim(int size) {
		trimToSize(size);
	}
}
