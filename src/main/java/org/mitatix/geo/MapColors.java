/*
 * Fixed java.awt colours for map features, kept as public static constants of a class with a
 * private constructor, so it is never instantiated; ColorSwapperTest expects ColorSwapper to
 * return several of them.
 */
package org.mitatix.geo;

import java.awt.Color;

/**
 * The colours the map draws its features in.
 */

public final class MapColors {

    private MapColors() {}

    public static final Color CountyBorderColor = new Color(120, 120, 160);
    public static final Color HighwayColor = new Color(230, 120, 40);
    public static final Color PrimaryRoadBorderColor = new Color(90, 90, 90);
    public static final Color RailroadBorderColor = new Color(150, 110, 80);
    public static final Color LocalRoadColor = new Color(170, 170, 170);
    public static final Color HydroChainColor = new Color(110, 150, 220);
    public static final Color HydroPolyColor = new Color(160, 195, 240);
    public static final Color ParkColor = new Color(170, 215, 150);
}
