package org.welrito.cache.simple;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Base of the caches, holds the name of the cache
 */
@SuppressWarnings("serial")
public abstract class CacheBase
implements Serializable {

	// fixed makes test easier
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
	private static Category cLog4J = Category.getInstance(CacheBase.class.getName());

	// the name of the cache (optional)
	String iName = null;

	// ===============
	// Public Getters/Settings
	// ===============

	public String getName() {
		return iName;
	}
	/**
	 * Null is accepted because the name is optional; here it is only logged when debug is on.
	 */
	public void setName(String pName) {
		iName = pName;
		if (cLog4J.isDebugEnabled())
			cLog4J.debug("name='" + iName + "'");
	}
}
