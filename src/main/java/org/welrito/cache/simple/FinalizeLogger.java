package org.welrito.cache.simple;

import org.apache.log4j.Category;

/**
 * Wrapper of a value that the LossyHashMap refers to by a weak- or soft-reference.
 * It holds the value strongly, so when the GC finalizes this wrapper
 * the map can tell its Finalize listeners which entry was lost.
 */
public class FinalizeLogger {

	// fixed makes test easier
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
	private static Category cLog4J = Category.getInstance(FinalizeLogger.class.getName());

	// the map to notify
	LossyHashMap iMap = null;
	// the key of the entry
	Object iKey = null;
	// the value of the entry
	Object iValue = null;
	
	/**
	 * pMap must not be null, or finalize throws, the JVM ignores the exception and no listener is
	 * told.
	 */
	public FinalizeLogger(LossyHashMap pMap, Object pKey, Object pValue) {
		iMap = pMap;
		iKey = pKey;
		iValue = pValue;
	}

	// =================================================
	// Public Getters
	// =================================================
	
	// the referred value
	public Object get() {
		return iValue;
	}

	// the key of the entry
	public Object getKey() {
		return iKey;
	}

	// the value of the entry
	public Object getValue() {
		return iValue;
	}

	// the GC is about to drop the entry, tell the map
	protected void finalize() throws Throwable {
		if (cLog4J.isDebugEnabled())
			cLog4J.debug("finalize '" + iKey + "'");
		// Listeners are told before super.finalize, while this wrapper still holds the key and
		// value they receive.
		iMap.callFinalizeListener(this);
		super.finalize();
	}
}
