/*
 * Checks that AvgStn averages only points whose coordinates are both non-zero. A station made at
 * 0, 0 has no location. Of the four points added, the two with a zero are skipped, leaving (10,
 * -20) and (13, -23) with a mean of 11.5, -21.5.
 */
package org.mitatix.jigle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AvgStnTest {

	@Test
	public void runningMeanIgnoresZeroCoordinates()
	{
		AvgStn stn = new AvgStn("00:0c:41:10:20:01", "cafe", 0.0f, 0.0f);
		assertNull(stn.getLoc());
		stn.addPoint(10.0f, -20.0f);
		stn.addPoint(0.0f, -30.0f);
		stn.addPoint(12.0f, 0.0f);
		stn.addPoint(13.0f, -23.0f);
		assertEquals(11.5f, stn.getCurrentLat(), 1e-5f);
		assertEquals(-21.5f, stn.getCurrentLon(), 1e-5f);
		stn.addPoint(11.5f, -21.5f);
		assertEquals(11.5f, stn.getLoc().getLat(), 1e-5f);
	}
}
