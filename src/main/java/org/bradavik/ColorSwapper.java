/*
 * Maps a fixed set of source colors to MapColors palette entries, with separate tables for line
 * features and polygon features. A color that is not listed comes back unchanged and a warning is
 * logged.
 */
package org.bradavik;

import java.awt.Color;
import java.util.logging.Logger;

import org.mitatix.geo.MapColors;

public class ColorSwapper {
    private final static Logger log =
            Logger.getLogger(ColorSwapper.class.getName());

    private ColorSwapper() {} // can't instantiate;

    /**
     * Picks the table by isLine, so one color can map two ways: the light blue built from 0.7,
     * 0.7, 1.0 becomes HydroChainColor as a line but HydroPolyColor as a polygon.
     */
    public static Color swapColor(Color old, boolean isLine) {
        if (isLine) {
            return lineSwap(old);
        } else {
            return polySwap(old);
        }
    }

    /**
     * Matches with Color.equals, so RGB and alpha must be identical; a color that is off by one
     * component falls through to the warning branch.
     */
    private static Color lineSwap(Color old) {
        if (Color.blue.darker().equals(old)) {
            return MapColors.CountyBorderColor;
        } else
        if (Color.red.equals(old)) {
            return MapColors.HighwayColor;
        } else
        if (Color.black.equals(old)) {
            return MapColors.PrimaryRoadBorderColor;
        } else
        if (Color.orange.equals(old)) {
            return MapColors.RailroadBorderColor;
        } else
        if (new Color(70, 130, 180).equals(old)) {   // steelblue
            return MapColors.LocalRoadColor;
        } else
        if (new Color(0.7f, 0.7f, 1.0f).equals(old)) {
            return MapColors.HydroChainColor;
        }
        else {
            log.warning("returning old line: "+old);
            return old;
        }
    }

    /**
     * Three listed colors are returned as they are without a warning, so the log shows only colors
     * that appear in neither branch list.
     */
    private static Color polySwap(Color old) {
        if (new Color(0.7f, 0.7f, 1.0f).equals(old)) {
            return MapColors.HydroPolyColor;
        } else
        if (new Color(219, 112, 147).equals(old)) {       // 219 112 147
            return old;
        } else
        if (new Color(0, 250, 154).equals(old)) {       // 0 250 154
            return MapColors.ParkColor;
        } else
        if (new Color(255, 211, 155).equals(old)) {    // 255 211 155
            return old;
        } else
        if (new Color(131,111, 255).equals(old)) {
            return old;
        } else
        {
            log.warning("returning old poly: "+old);
            return old;
        }
    }
}
