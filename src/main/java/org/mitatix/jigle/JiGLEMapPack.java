package org.mitatix.jigle;

import org.mitatix.geo.GPSPoint;

/**
 * The area to load, by its north-west and south-east corners.
 */
public class JiGLEMapPack
{
	private GPSPoint nw;
	private GPSPoint se;
	
	/**
	 * The corners are kept as given; GPSPoint is unmodifiable, so they cannot change afterwards.
	 */
	public JiGLEMapPack(GPSPoint nw, GPSPoint se)
	{
		this.nw = nw;
		this.se = se;
	}
	
	public GPSPoint getNW()
	{
		return nw;
	}
	
	public GPSPoint getSE()
	{
		return se;
	}
}
