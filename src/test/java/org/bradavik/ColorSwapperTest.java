/*
 * Checks ColorSwapper.swapColor, where true selects the line table and false the polygon table.
 * The same input can map to different MapColors in each table, and a colour that a table lacks
 * comes back unchanged.
 */
package org.bradavik;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.Test;
import org.mitatix.geo.MapColors;

public class ColorSwapperTest {

  @Test
  public void linesAndPolygonsSwapByTheirOwnTables() {
    Color hydro = new Color(0.7f, 0.7f, 1.0f);
    assertEquals(MapColors.HydroChainColor, ColorSwapper.swapColor(hydro, true));
    assertEquals(MapColors.HydroPolyColor, ColorSwapper.swapColor(hydro, false));
    assertEquals(MapColors.HighwayColor, ColorSwapper.swapColor(Color.red, true));
    assertEquals(MapColors.LocalRoadColor, ColorSwapper.swapColor(new Color(70, 130, 180), true));
    assertEquals(MapColors.ParkColor, ColorSwapper.swapColor(new Color(0, 250, 154), false));
    Color kept = new Color(219, 112, 147);
    assertEquals(kept, ColorSwapper.swapColor(kept, false));
    // Red is swapped only when it is drawn as a line.
    assertEquals(Color.red, ColorSwapper.swapColor(Color.red, false));
  }
}
