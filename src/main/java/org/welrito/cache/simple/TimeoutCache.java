/*
 * Keeps cached values in a LossyHashMap and, beside it, a map from each key to the time in
 * milliseconds it was last put or read. Before most operations, synchronize first drops
 * garbage-collected entries, then evicts every key whose timestamp is older than iLifespan. put
 * stamps a key, get re-stamps a key that is already tracked, and entrySet re-stamps every key.
 * Cache listeners are registered on the inner map, so they receive both its finalize events and
 * its remove events, evictions included.
 */
package org.welrito.cache.simple;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Cache whose entries expire when they have not been accessed within the lifespan (in milliseconds).
 */
@SuppressWarnings("serial")
public class TimeoutCache
extends CacheBase
implements Cache {

	// fixed makes test easier
	public static final String SOURCECODE_VERSION = "$Revision: 1.4 $";
	private static Category cLog4J = Category.getInstance(TimeoutCache.class.getName());

	// mode value, taken from the LossyHashMap implementation
	public static char MODE_STRONG = LossyHashMap.MODE_STRONG;
	public static char MODE_SOFT = LossyHashMap.MODE_SOFT;
	public static char MODE_WEAK = LossyHashMap.MODE_WEAK;

	// lifespan
	int iLifespan = 0;
	Map iLifespans = new HashMap();
	
	// the map holding the cached entries
	LossyHashMap iMap = null;
	
	// ===============
	// Construction
	// ===============

	// This Cache uses the following optional Java Property:
	//   <class name>.defaultLifespan (defaults to 60000)
	public TimeoutCache() {
		this(MODE_STRONG);
	}
	public TimeoutCache(char pMode) {

		// get properties
		String lPropertyValue = System.getProperty(getClass().getName() + ".defaultLifespan");
		if (lPropertyValue != null) {
			// A non-numeric property value makes parseInt throw NumberFormatException, so
			// construction fails.
			iLifespan = Integer.parseInt(lPropertyValue);
		} else {
			iLifespan = 60000;
		}
		
		iMap = new LossyHashMap(pMode); 
	}
	public TimeoutCache(char pMode, int pLifespan) {
		// The chained constructor reads the property first and its result is then overwritten, so
		// an explicit lifespan always wins.
		this(pMode);
		iLifespan = pLifespan;
	}
	public TimeoutCache(int pLifespan) {
		this(MODE_STRONG, pLifespan);
	}

	// ===============
	// Listeners
	// ===============

	public synchronized void addCacheListener(CacheListener pCacheListener) {
		// The same listener goes into both lists of the inner map, so removeCacheListener must
		// take it out of both.
		iMap.addFinalizeListener(pCacheListener);
		iMap.addRemoveListener(pCacheListener);
	}
	public synchronized void removeCacheListener(CacheListener pCacheListener) {
		iMap.removeFinalizeListener(pCacheListener);
		iMap.removeRemoveListener(pCacheListener);
	}	
	
	// ===============
	// Implements Map
	// ===============

	public synchronized void clear() {
		iMap.clear();
		iLifespans.clear();
	}
	public synchronized Object clone() {
		// The copy is a bare LossyHashMap without timestamps, so entries in the copy never expire.
		return iMap.clone();
	}
	public synchronized boolean containsKey(Object key) {
		this.synchronize();
		return iMap.containsKey(key);
	}
	public synchronized boolean containsValue(Object value) {
		this.synchronize();
		return iMap.containsValue(value);
	}
	public synchronized Set entrySet() {
		this.synchronize();

		// indicate introduction to all objects should be reset
		Iterator lIter = iLifespans.keySet().iterator();
		while (lIter.hasNext()) {
			Object lKey = lIter.next();
			// Values read through the returned set bypass get, so every tracked key counts as
			// accessed now.
			iLifespans.put(lKey, new Long(System.currentTimeMillis()));
		}
		
		return iMap.entrySet();
	}
	public synchronized Object get(Object key) {
		this.synchronize();

		// indicate introduction to the object should be reset
		if (iLifespans.containsKey(key)) {
			// Only keys already stamped are refreshed; a get on an unknown key creates no
			// timestamp.
			iLifespans.put(key, new Long(System.currentTimeMillis()));
		}

		return iMap.get(key);
	}
	public synchronized boolean isEmpty() {
		this.synchronize();
		return iMap.isEmpty();
	}
	public synchronized Set keySet() {
		this.synchronize();
		return iMap.keySet();
	}
	public synchronized Object put(Object key, Object value) {
		this.synchronize();
		// Stamping before the put means re-putting an existing key restarts its lifespan.
		iLifespans.put(key, new Long(System.currentTimeMillis()));
		return iMap.put(key, value);
	}
	public synchronized void putAll(Map t) {
		Iterator lIter = t.entrySet().iterator();
		while (lIter.hasNext()) {
			Map.Entry lEntry = (Map.Entry) lIter.next();
			put(lEntry.getKey(), lEntry.getValue());
		}
	}
	public synchronized Object remove(Object key) {
		return iMap.remove(key);
	}
	public synchronized void removeValue(Object value) {
		iMap.removeValue(value);
	}
	public synchronized int size() {
		this.synchronize();
		return iMap.size();
	}
	private void synchronize() {
		iMap.clean();
		long lNow = System.currentTimeMillis();

		Iterator lIter = iLifespans.keySet().iterator();
		while (lIter.hasNext()) {
			Object lKey = lIter.next();
			
			// remove timestamp
			if (!iMap.containsKey(lKey)) {
				// Removing through the iterator avoids a ConcurrentModificationException on
				// iLifespans; a timestamp left over from remove or removeValue is dropped here.
				lIter.remove();
				// The key is already gone, but this call still notifies remove listeners, with a
				// null value.
				iMap.remove(lKey);
				continue;
			}
			
			// remove also entry
			long lAddedTime = ((Long) iLifespans.get(lKey)).longValue();
			// With iLifespan 60000 and a stamp at 1000, a key survives at 61000 and is evicted at
			// 61001.
			if (lNow - lAddedTime > iLifespan) {
				lIter.remove();
				iMap.remove(lKey);
			}
		}
	}
	public synchronized String toString() {
		if (super.getName() != null)
			return super.getName() + (iMap == null?"":iMap.toString());
		return iMap == null?"":iMap.toString();
	}
	public synchronized Collection values() {
		this.synchronize();
		return iMap.values();
	}
}
