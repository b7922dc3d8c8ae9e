/*
 * STAND-IN for the county map packs that the console asks to download: it writes
 * mapData/<id>.geo and mapData/<id>.meta for one county of mapData/bounds.txt with the project's
 * own PolyLineLayer, PolygonLayer and LayerComposite.export, from a small text file of streets and
 * lakes (kind, name and lon,lat points, tab-separated).
 * Run from the project root: java -cp target/classes stubs/MakeMapPack.java 53033 stubs/data/streets.txt
 */
import java.awt.Canvas;
import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bradavik.layers.CountyQuery;
import org.bradavik.layers.LayerComposite;
import org.bradavik.layers.PolyLineLabelHandler;
import org.bradavik.layers.PolyLineLayer;
import org.bradavik.layers.PolygonLabelHandler;
import org.bradavik.layers.PolygonLayer;

public class MakeMapPack {
  public static void main(String[] args) throws Exception {
    Canvas c = new Canvas();
    float[][] b = new CountyQuery(c).boundsLookup(args[0]);
    String[] street = new String[] {"Streetname"};
    PolyLineLayer highways = new PolyLineLayer(b[0][0], b[0][1], b[1][0], b[1][1], Color.red, 2, street, new PolyLineLabelHandler(c));
    PolyLineLayer streets = new PolyLineLayer(b[0][0], b[0][1], b[1][0], b[1][1], new Color(70, 130, 180), 1, street, new PolyLineLabelHandler(c));
    PolygonLayer water = new PolygonLayer(b[0][0], b[0][1], b[1][0], b[1][1], new Color(0.7f, 0.7f, 1.0f), 1, new String[] {"PolygonLabel"}, new PolygonLabelHandler(c));
    highways.max_threshold = 100;
    streets.max_threshold = 15;
    water.max_threshold = 100;
    List lines = Files.readAllLines(new File(args[1]).toPath());
    for (int i = 0; i < lines.size(); i++) {
      String[] cells = ((String) lines.get(i)).split("\t");
      String[] xy = cells[2].trim().split(" +");
      float[][] points = new float[xy.length][];
      for (int p = 0; p < xy.length; p++) {
        String[] lonlat = xy[p].split(",");
        points[p] = new float[] {Float.parseFloat(lonlat[0]), Float.parseFloat(lonlat[1]), 0f};
      }
      if ("lake".equals(cells[0])) {
        water.addPolygon(points, new String[] {cells[1]});
      } else if ("street".equals(cells[0])) {
        streets.addPolyLine(points, new String[] {cells[1]});
      } else {
        highways.addPolyLine(points, new String[] {cells[1]});
      }
    }
    LayerComposite lc = new LayerComposite(c, args[0]);
    water.sort(500, 16);
    streets.sort(500, 16);
    highways.sort(500, 16);
    lc.addLayer(water);
    lc.addLayer(streets);
    lc.addLayer(highways);
    lc.export("mapData/" + args[0]);
  }
}
