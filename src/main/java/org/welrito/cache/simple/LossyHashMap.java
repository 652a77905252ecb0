package org.welrito.cache.simple;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * This class behaves like a WeakHashMap as the values referred are weak-
 * or soft-references, with the extra you can add Finalize listeners to be notified
 * when a value is GC-ed.
 * Also, this map will possible be much faster as the Map object uses Strong references.
 * It also has the possibility to turn off the 'weakness', again this should optimize 
 * performance.
 * The difference is, the keySet can return keys while via that keySet the corresponding value
 * can already be GC-ed
 */
public class LossyHashMap
<K, V>
implements Map<K, V> {
	
	// fixed makes test easier
	public static final String SOURCECODE_VERSION = "$Revision: 1.5 $";
	private static Category cLog4J = Category.getInstance(LossyHashMap.class.getName());
	
	/**
	 * Wraps an entry of the backing map so that callers see the stored value itself instead of the
	 * Reference and FinalizeLogger around it. It is only handed out in soft or weak mode.
	 */
	private class MapEntry
	implements Map.Entry {
		
		private Map.Entry iEntry;
		
		public MapEntry(Map.Entry pEntry) {
			iEntry = pEntry;
		}
		
		// is identical to only objects of this class if the original entry is equal
		public boolean equals(Object o) {
			LossyHashMap.MapEntry lMapEntry = (LossyHashMap.MapEntry) o;
			return iEntry.equals(lMapEntry.iEntry);
		}
		
		public Object getKey() {
			return iEntry.getKey();
		}
		
		public Object getValue() {
			// A null Reference means null was put as the value. A cleared Reference also reads as
			// null.
			Reference<V> lReference = (Reference) iEntry.getValue();
			if (lReference == null)
				return null;
			if (lReference.get() == null)
				return null;
			FinalizeLogger lLogger = (FinalizeLogger) lReference.get();
			return lLogger.get();
		}
		
		public int hashCode() {
			return iEntry.hashCode();
		}
		
		public Object setValue(Object pValue) {
			// The new value is wrapped the same way put wraps it, so the backing map keeps holding
			// only References or null.
			if (pValue != null && iMode == LossyHashMap.MODE_SOFT) {
				pValue = new SoftReference(new FinalizeLogger(LossyHashMap.this, getKey(), pValue));
			}
			if (pValue != null && iMode == LossyHashMap.MODE_WEAK) {
				pValue = new WeakReference(new FinalizeLogger(LossyHashMap.this, getKey(), pValue));
			}
			// The previous value comes back unwrapped. It is null if that value was already
			// cleared.
			Reference lReference = (Reference) iEntry.setValue(pValue);
			
			// that was easy, just get the return value
			if (lReference == null)
				return null;
			if (lReference.get() == null)
				return null;
			FinalizeLogger lLogger = (FinalizeLogger) lReference.get();
			return lLogger.get();
		}
		
	}
	
	// =================================
	// EntrySet
	// =================================
	
	// not really a Set, must encapsulate the HashMap
	private class EntrySet
	extends AbstractSet {
		
		/**
		 * The size includes entries whose referent is already cleared, so it can be larger than
		 * the number of values the iterator yields.
		 */
		private Map iMap = null;
		
		public EntrySet(Map pMap) {
			iMap = pMap;
		}
		
		public Iterator iterator() {
			return new EntrySetIterator(iMap);
		}
		
		public int size() {
			return iMap.size();
		}
	}
	
	// =================================
	// EntrySetIterator
	// =================================
	
	// not really a Set, must encapsulate the HashMap
	private class EntrySetIterator
	implements Iterator {
		
		/**
		 * This is a snapshot taken at construction. Later changes to the map are not seen, and
		 * iterating never walks the backing map's own iterator.
		 */
		private Vector iVector = new Vector();
		private int iIdx = -1;
		Map iMap = null;
		
		// handle the fact that the values can be gone already
		// therefore do not iterate over HashMap, but replace it with a Vector
		public EntrySetIterator(Map pMap) {
			iMap = pMap;
			
			// iterate over all entries of the HashMap
			Iterator lIter = pMap.entrySet().iterator();
			while (lIter.hasNext()) {
				Map.Entry lOriEntry = (Map.Entry) lIter.next();
				Map.Entry lEntry = new LossyHashMap.MapEntry(lOriEntry);
				
				// add the new LossyMap.MapEntry Map.Entry
				iVector.add(lEntry);
			}
		}
		
		public boolean hasNext() {
			// iIdx starts at -1 and is the index of the last entry returned.
			return iIdx < (iVector.size() - 1);
		}
		
		public Object next() {
			iIdx++;
			return iVector.get(iIdx);
		}
		
		/**
		 * Removes the key straight from the backing map, so no remove listeners are called. The
		 * snapshot itself keeps the entry.
		 */
		public void remove() {
			Map.Entry lEntry = (Map.Entry) iVector.get(iIdx);
			if (lEntry != null) {
				iMap.remove(lEntry.getKey());
			}
		}
		
	}
	
	// ===============
	// Fields
	// ===============
	
	private HashMap iHashMap = null;
	
	/**
	 * Listeners are kept in insertion order. Both lists are only modified through the add and
	 * remove methods below.
	 */
	Vector iFinalizeListeners = new Vector();
	Vector iRemoveListeners = new Vector();
	
	// ===============
	// Public Construction Methods
	// ===============
	
	public LossyHashMap() {
		this(MODE_STRONG);
	}
	
	public LossyHashMap(char pMode) {
		setMode(pMode);
		iHashMap = new HashMap();
	}
	
	public LossyHashMap(char pMode, int initialCapacity) {
		setMode(pMode);
		iHashMap = new HashMap(initialCapacity);
	}
	
	public LossyHashMap(char pMode, int initialCapacity, float loadFactor) {
		setMode(pMode);
		iHashMap = new HashMap(initialCapacity, loadFactor);
	}
	
	/**
	 * HashMap(t) first copies plain values. They are then replaced in place. A put on a key that
	 * already exists is not a structural change, so the iteration stays valid. In strong mode
	 * nothing is wrapped. Null values stay unwrapped.
	 */
	public LossyHashMap(char pMode, Map t) {
		setMode(pMode);
		iHashMap = new HashMap(t);
		
		// now the map is filled with real references, 
		// we need to change these to weak/soft
		Iterator lIter = iHashMap.entrySet().iterator();
		while (lIter.hasNext()) {
			Map.Entry lEntry = (Map.Entry) lIter.next();
			if (lEntry.getValue() != null) {
				if (iMode == MODE_SOFT)
					iHashMap.put(lEntry.getKey(), new SoftReference(new FinalizeLogger(this, lEntry.getKey(), lEntry.getValue())));
				if (iMode == MODE_WEAK)
					iHashMap.put(lEntry.getKey(), new WeakReference(new FinalizeLogger(this, lEntry.getKey(), lEntry.getValue())));
			}
		}		
	}
	
	public LossyHashMap(int initialCapacity) {
		this(MODE_STRONG, initialCapacity);
	}
	
	public LossyHashMap(int initialCapacity, float loadFactor) {
		this(MODE_STRONG, initialCapacity, loadFactor);
	}
	
	public LossyHashMap(Map t) {
		this(MODE_STRONG, t);
	}
	
	// ===============
	// Public Getters/Settings
	// ===============
	
	private void setMode(char pMode) {
		iMode = pMode;
		if (cLog4J.isDebugEnabled())
			cLog4J.debug("mode='" + iMode + "'");
	}
	
	// mode value indicating the weakness of this map, 
	// for an explanation of soft en weak references, 
	// take a look at the documentation of the java.lang.ref.package
	public char getMode() {
		return iMode;
	}
	/**
	 * Modes are compared with == on the char.
	 */
	public static char MODE_STRONG = ' ';
	public static char MODE_SOFT = 'S';
	public static char MODE_WEAK = 'W';
	private char iMode = LossyHashMap.MODE_STRONG;
	
	// ===============
	// Public Methods
	// ===============
	
	public void addFinalizeListener(FinalizeListener pFinalizeListener) {
		// Duplicates are allowed. A listener added twice is called twice.
		iFinalizeListeners.add(pFinalizeListener);
		if (cLog4J.isDebugEnabled())
			cLog4J.debug("finalize listener '" + pFinalizeListener + "' added");
	}
	/**
	 * Removes every occurrence that is the identical instance; equals is not used.
	 */
	public void removeFinalizeListener(FinalizeListener pFinalizeListener) {
		Iterator lIter = iFinalizeListeners.iterator();
		while (lIter.hasNext()) {
			FinalizeListener lFinalizeListener = (FinalizeListener) lIter.next();
			if (pFinalizeListener == lFinalizeListener)
				lIter.remove();
		}
		if (cLog4J.isDebugEnabled())
			cLog4J.debug("finalize listener '" + pFinalizeListener + "' removed");
	}
	public void callFinalizeListener(FinalizeLogger pFinalizeLogger) {
		if (cLog4J.isDebugEnabled())
			cLog4J.debug("call finalize listeners for '" + pFinalizeLogger.iKey + "'");
		// The event carries the key and value that the FinalizeLogger holds.
		FinalizeEvent lEvent = new FinalizeEvent(this, pFinalizeLogger.getKey(), pFinalizeLogger.getValue());
		Iterator lIter = iFinalizeListeners.iterator();
		while (lIter.hasNext()) {
			FinalizeListener lFinalizeListener = (FinalizeListener) lIter.next();
			lFinalizeListener.entryIsBeingFinalized(lEvent);
		}
	}
	
	public void addRemoveListener(RemoveListener pRemoveListener) {
		iRemoveListeners.add(pRemoveListener);
		if (cLog4J.isDebugEnabled())
			cLog4J.debug("remove listener '" + pRemoveListener + "' added");
	}
	public void callRemoveListener(Object pKey, Object pValue) {
		if (cLog4J.isDebugEnabled())
			cLog4J.debug("call remove listeners for '" + pKey + "'");
		RemoveEvent lEvent = new RemoveEvent(this, pKey, pValue);
		Iterator lIter = iRemoveListeners.iterator();
		while (lIter.hasNext()) {
			RemoveListener lRemoveListener = (RemoveListener) lIter.next();
			lRemoveListener.entryIsBeingRemoved(lEvent);
		}
	}
	public void removeRemoveListener(RemoveListener pRemoveListener) {
		Iterator lIter = iRemoveListeners.iterator();
		while (lIter.hasNext()) {
			RemoveListener lRemoveListener = (RemoveListener) lIter.next();
			if (pRemoveListener == lRemoveListener)
				lIter.remove();
		}
		if (cLog4J.isDebugEnabled())
			cLog4J.debug("remove listener '" + pRemoveListener + "' removed");
	}
	
	// remove any GC-ed entries
	public synchronized void clean() {
		// Strong mode holds plain values, so there is nothing that can be cleared.
		if (iMode == MODE_STRONG) return;
		
		// the contains method already calls this on every call
		// so calling depends on the interval
		Iterator lIter = iHashMap.entrySet().iterator();
		while (lIter.hasNext()) {
			Map.Entry lEntry = (Map.Entry) lIter.next();
			Reference lReference = (Reference) lEntry.getValue();
			// A null value was stored as is and stays. Only cleared References are dropped.
			if (lReference == null) continue;
			if (lReference.get() != null) continue;
			// Cleared entries are dropped without calling remove listeners.
			lIter.remove();
		}
	}
	
	// ===============
	// Implements Map
	// ===============
	
	public synchronized void clear() {
		if (cLog4J.isDebugEnabled())
			cLog4J.debug("clear");
		// Listeners run before the backing map is cleared, once per null or live entry. Cleared
		// entries are skipped. In strong mode no remove listener is called.
		if (iMode != MODE_STRONG) {
			Iterator lIter = iHashMap.entrySet().iterator();
			while (lIter.hasNext()) {
				Map.Entry lEntry = (Map.Entry) lIter.next();
				Reference lReference = (Reference) lEntry.getValue();
				if (lReference == null) {
					callRemoveListener(lEntry.getKey(), null);
					continue;
				}
				
				FinalizeLogger lLogger = (FinalizeLogger) lReference.get();
				if (lLogger != null) {
					callRemoveListener(lEntry.getKey(), lLogger.get());
				}
			}
		}

		iHashMap.clear();
	}
	public synchronized Object clone() {
		clean();
		// Cleaning first keeps cleared entries from turning into null values in the copy. The copy
		// has the same mode but no listeners.
		return new LossyHashMap(iMode, this);
	}
	public synchronized boolean containsKey(Object key) {
		
		// the contains method also cleans the entries that are GC-ed
		clean();
		// Cleaning first stops a key whose value was cleared from being reported as present.
		return iHashMap.containsKey(key);
	}
	public synchronized boolean containsValue(Object value) {
		if (iMode == MODE_STRONG)
			return iHashMap.containsValue(value);
		
		// check for the value where the FinalizeLogger object is equal...
		Iterator lIter = iHashMap.entrySet().iterator();
		while (lIter.hasNext()) {
			Map.Entry lEntry = (Map.Entry) lIter.next();
			Reference lReference = (Reference) lEntry.getValue();
			// An entry holding null matches a search for null.
			if (lReference == null) { if (value == null) return true; continue; }
			FinalizeLogger lLogger = (FinalizeLogger) lReference.get();
			// A cleared entry is removed while scanning.
			if (lLogger == null) { lIter.remove(); continue; }
			if (lLogger.get().equals(value)) return true;
		}
		
		return false;
	}
	public synchronized Set entrySet() {
		// Strong mode returns the live view of the backing map. The other modes return a snapshot
		// that unwraps values.
		if (iMode == MODE_STRONG)
			return iHashMap.entrySet();
		
		// the entryset also includes entries that are GC-ed
		// to undo this, a seperate entrySet implementation is required
		return new LossyHashMap.EntrySet(iHashMap);
	}
	public synchronized V get(Object key) {
		if (iMode == MODE_STRONG)
			return (V) iHashMap.get(key);
		
		// if the entry is absent
		Reference lReference = (Reference) iHashMap.get(key);
		if (lReference == null) return null;
		
		// you can never be sure that the value is still there...
		if (lReference.get() == null) {
			// A cleared entry is removed on lookup, so the next containsKey also reports it
			// absent.
			iHashMap.remove(key);
			return null;
		}
		
		FinalizeLogger lFinalizeLogger = (FinalizeLogger) lReference.get();
		return (V) lFinalizeLogger.get();
	}
	public synchronized boolean isEmpty() {
		clean();
		return iHashMap.isEmpty();
	}
	public synchronized Set<K> keySet() {
		clean();
		// This is the backing map's live key set. Removing through it calls no listeners, and keys
		// may lose their value after this returns.
		return iHashMap.keySet();
	}
	public synchronized Object put(Object key, Object value) {
		if (cLog4J.isDebugEnabled())
			cLog4J.debug("put '" + key + "'");
		if (iMode == MODE_STRONG)
			return iHashMap.put(key, value);
		
		Reference lPreviousReference = null;
		// Null is stored unwrapped, so the key survives clean and containsKey stays true.
		if (value == null) {
			lPreviousReference = (Reference) iHashMap.put(key, value);

		} else {
			// save a weak/soft reference that is put
			Reference lReference = null;
			if (iMode == MODE_SOFT)
				lReference = new SoftReference(new FinalizeLogger(this, key, value));
			if (iMode == MODE_WEAK)
				lReference = new WeakReference(new FinalizeLogger(this, key, value));
			lPreviousReference = (Reference) iHashMap.put(key, lReference);
		}
		
		// but return a 'normal' object
		if (lPreviousReference == null)  return null;
		// If the previous value was already cleared, null is returned.
		if (lPreviousReference.get() == null)  return null;
		return ((FinalizeLogger) lPreviousReference.get()).get();
	}
	/**
	 * Each value goes through put so it gets wrapped according to the mode.
	 */
	public synchronized void putAll(Map t) {
		Iterator lIter = t.entrySet().iterator();
		while (lIter.hasNext()) {
			Map.Entry lEntry = (Map.Entry) lIter.next();
			put(lEntry.getKey(), lEntry.getValue());
		}
	}
	public synchronized V remove(Object key) {
		if (cLog4J.isDebugEnabled())
			cLog4J.debug("remove '" + key + "'");
		
		// garbage collect while we are at it
		clean();
		
		// Remove listeners are called in every mode, even for an absent key. In that case the
		// event value is null.
		if (iMode == MODE_STRONG) {
			Object lValue = iHashMap.remove(key);
			callRemoveListener(key, lValue);
			return (V) lValue;
		}
		
		// get a weak/soft reference
		Reference lReference = (Reference) iHashMap.remove(key);
		if (lReference == null) {
			callRemoveListener(key, null);  // not sure if this is needed, ....
			return null;
		}
		
		// but return a 'normal' object
		FinalizeLogger lFinalizeLogger = (FinalizeLogger) lReference.get();
		Object lValue = lFinalizeLogger.get();
		callRemoveListener(key, lValue);
		return (V) lValue;
	}
	/**
	 * Matches by identity (==), unlike containsValue, which uses equals. Every matching entry is
	 * removed and a listener call is made for each.
	 */
	public synchronized void removeValue(Object value) {
		if (cLog4J.isDebugEnabled())
			cLog4J.debug("remove value '" + value + "'");
		
		// garbage collect while we are at it
		clean();
		
		// remove the value where the FinalizeLogger object is equal...
		Iterator lIter = iHashMap.entrySet().iterator();
		while (lIter.hasNext()) {
			Map.Entry lEntry = (Map.Entry) lIter.next();
			if (iMode == MODE_STRONG) {
				Object lObject = lEntry.getValue();
				if (lObject != null)
					if (lObject == value) { lIter.remove(); callRemoveListener(lEntry.getKey(), lObject); }
				
			// check for weak/soft..
			} else {
				Reference lReference = (Reference) lEntry.getValue();
				if (lReference == null) { if (value == null) { lIter.remove(); callRemoveListener(lEntry.getKey(), null); } continue; }
				if (lReference.get() == null) { 
					// A cleared entry is dropped without a listener call.
					lIter.remove(); 
				}
				if (lReference.get() != null && ((FinalizeLogger) lReference.get()).get() == value) { lIter.remove(); callRemoveListener(lEntry.getKey(), value); }
			}
		}
	}
	public synchronized int size() {
		clean();
		return iHashMap.size();
	}
	public String toString() {
		// The suffix names the mode, for example "{a=1}STRONG" or "{a=1}WEAK".
		if (iMode == MODE_STRONG)
			return iHashMap.toString() + "STRONG";
		
		// check for weak & soft
		StringBuffer lStringBuffer = new StringBuffer();
 		lStringBuffer.append('{');
		Iterator lIter = iHashMap.entrySet().iterator();
		while (lIter.hasNext()) {
			Map.Entry lEntry = (Map.Entry) lIter.next();
			Reference lReference = (Reference) lEntry.getValue();
			if (lReference == null) {
				// The separator is only added once something follows the opening brace.
				if (lStringBuffer.length() > 1) lStringBuffer.append(", ");
				lStringBuffer.append(lEntry.getKey()); 
				lStringBuffer.append("=null"); 
				continue;
			}

			FinalizeLogger lLogger = (FinalizeLogger) lReference.get();
			// A cleared entry is removed while printing.
			if (lLogger == null) { lIter.remove(); continue; }
			if (lStringBuffer.length() > 1) lStringBuffer.append(", ");
			lStringBuffer.append(lEntry.getKey());
			lStringBuffer.append("=");
			lStringBuffer.append(lLogger.get());
		}
 		lStringBuffer.append('}');
 		
 		if (iMode == MODE_SOFT)
			lStringBuffer.append("SOFT");
 		if (iMode == MODE_WEAK)
			lStringBuffer.append("WEAK");
 		
 		return lStringBuffer.toString();
	}
	public synchronized Collection values() {
		// Strong mode returns the live view. Otherwise this is a copy that keeps null values and
		// skips cleared ones.
		if (iMode == MODE_STRONG)
			return iHashMap.values();
		
		// check for weak & soft, collect the referred values in a separate collection
		Collection lCollection = new ArrayList();
		Iterator lIter = iHashMap.values().iterator();
		while (lIter.hasNext()) {
			Reference lReference = (Reference) lIter.next();
			if (lReference == null) { lCollection.add(null); continue; }
			if (lReference.get() != null)
				lCollection.add(((FinalizeLogger) lReference.get()).get());
		}
		return lCollection;
	}
}
