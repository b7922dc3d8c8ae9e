/*
 * Declares one call that returns a list of data for the named attributes inside a geographic quad.
 */
package org.bradavik;

import java.util.List;

import org.mitatix.geo.GPSQuad;

public interface BradavikDataProvider {
  List getData(String[] atts, GPSQuad bounds);
}
