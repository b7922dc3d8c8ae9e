/*
 * Wraps an iterator and hands out only the elements the filter accepts. It keeps one matching
 * element read ahead so that hasNext can answer without consuming anything.
 */
package org.mitatix.jigle;

class FilteringIterator implements java.util.Iterator {
	private java.util.Iterator i;
	private Filter f;
	private Object nxt = null;
	
	FilteringIterator(java.util.Iterator i, Filter f) {
		this.i = i;
		this.f = f;
		try {
			nxt = getNext();
		} catch (java.util.NoSuchElementException e) {
			nxt = null;
		}
	}
	
	public boolean hasNext() {
		return nxt != null;
	}
	
	public Object next() {
		if (nxt != null) {
			Object ret = nxt;
			// The look-ahead is refilled before the current element is returned, so the wrapped
			// iterator always stays one match ahead of the caller.
			nxt = getNext();
			return ret;
		} else {
			throw new java.util.NoSuchElementException();
		}
	}
	
	// Returns the next matching element, or null when none is left
	private Object getNext() {
		while (i.hasNext()) {
			Object o = i.next();
			if (f.matches(o))
				return o;
		}
		return null;
	}
	
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
