package org.mitatix.jigle;

/**
 * Receives the data that WiGLE loads.
 */
public interface WiGLEEventListener
{
	/**
	 * JiGLE treats null data and an empty data set both as no stations.
	 */
	public void handleWiGLEEvent(WiGLEEvent event);
}
