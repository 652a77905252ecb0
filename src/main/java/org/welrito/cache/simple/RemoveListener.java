package org.welrito.cache.simple;

/**
 * Listener that is notified if a cache entry is removed
 */
public interface RemoveListener {
	
	/**
	 * Called once per affected key. The event value is null when none was held.
	 */
	public void entryIsBeingRemoved(RemoveEvent pEvent);
	
}
