package org.mitatix.jigle;

import java.util.ArrayList;
import java.util.List;

import org.mitatix.geo.GPSQuad;

/**
 * The stations of one load, with the area they were asked for (null for a stumble).
 */
public class JiGLEDataSet
{
	private GPSQuad bounds;
	/**
	 * Never null; kept in the order added. getStations hands out this list itself, so changes made
	 * through it show here.
	 */
	private List stations = new ArrayList();
	
	public JiGLEDataSet()
	{
	}
	
	public JiGLEDataSet(GPSQuad bounds)
	{
		this.bounds = bounds;
	}
	
	public void addStation(JiGLEBaseStation station)
	{
		stations.add(station);
	}
	
	public List getStations()
	{
		return stations;
	}
}
