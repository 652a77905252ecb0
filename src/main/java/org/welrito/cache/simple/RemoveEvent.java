package org.welrito.cache.simple;

import java.util.EventObject;

import org.apache.log4j.Category;

@SuppressWarnings("serial")
public class RemoveEvent 
extends EventObject {

	// fixed makes test easier
	public static final String SOURCECODE_VERSION = "$Revision: 1.3 $";
	private static Category cLog4J = Category.getInstance(RemoveEvent.class.getName());

	// the key being removed
	Object iKey = null;
	// the value being removed (for possible reuse)
	Object iValue = null;
	
	/**
	 * The source is the map firing the event. Key and value may be null, for example when removing
	 * an absent key.
	 */
	public RemoveEvent(Object pSource, Object pKey, Object pValue) {
		super(pSource);
		iKey = pKey;
		iValue = pValue;
	}

	// =================================================
	// Public Getters
	// =================================================
	
	// the key being removed
	public Object getKey() {
		return iKey;
	}

	// the value being removed (for possible reuse)
	public Object getValue() {
		return iValue;
	}
}
