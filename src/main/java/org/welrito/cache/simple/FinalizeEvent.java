package org.welrito.cache.simple;

import java.util.EventObject;

import org.apache.log4j.Category;

@SuppressWarnings("serial")
public class FinalizeEvent 
extends EventObject {

	// fixed makes test easier
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
	private static Category cLog4J = Category.getInstance(FinalizeEvent.class.getName());

	// the key of the entry being finalized
	Object iKey = null;
	// the value being finalized
	Object iValue = null;
	
	/**
	 * Key and value are kept in fields, so listeners can still read what was lost after the GC
	 * dropped the entry.
	 */
	public FinalizeEvent(Object pSource, Object pKey, Object pValue) {
		super(pSource);
		iKey = pKey;
		iValue = pValue;
	}

	// =================================================
	// Public Getters
	// =================================================
	
	// the key of the entry being finalized
	public Object getKey() {
		return iKey;
	}

	// the value being finalized
	public Object getValue() {
		return iValue;
	}
}
