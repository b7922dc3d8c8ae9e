/*
 * Declares the single test that decides whether an object passes a filter.
 */
package org.mitatix.jigle;

interface Filter {
	public boolean matches(Object obj);
}
