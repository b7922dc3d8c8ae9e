/*
 * Builds a polygon layer of county rectangles from the tab-separated file mapData/bounds.txt,
 * along with lookups from each county id to its name and to its corner bounds. The first line is
 * read as a header. Every later row that passes the id filter adds one closed five-point rectangle
 * to the layer and one entry to each table. When reading ends, the layer is sorted. Any exception
 * stops reading and prints the failing line, and the rows already added are kept.
 */
package org.bradavik.layers;

import java.awt.Color;
import java.awt.Component;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class CountyQuery {

	public Hashtable id2name, id2bounds;
	public PolygonLayer counties;

	public PolygonLayer getCounties() {
		return counties;
	}

	public String nameLookup(String id) {
		return (String) id2name.get(id);
	}

	public float[][] boundsLookup(String id) {
		return (float[][]) id2bounds.get(id);
	}

	public CountyQuery(Component c) {
		Vector records = new Vector();

		id2name = new Hashtable();
		id2bounds = new Hashtable();
		// The layer spans longitude -160 to 0 and latitude 0 to 90. Each polygon carries two
		// metadata cells: the id and a label, which is set to the county name.
		counties = new PolygonLayer(-160.0f, 0.0f, 0.0f, 90.0f, Color.blue.brighter().brighter(), 1, new String[] { "id", "PolygonLabel" }, new CountyLabelHandler(c));
		// LayerComposite.handlers runs this layer's label handler only when its scaled screen
		// diagonal is above 500.
		counties.min_threshold = 500;
		String line = "";
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader("mapData/bounds.txt"));
			line = br.readLine();
			StringTokenizer s = new StringTokenizer(line, "\t");
			String header[] = new String[s.countTokens()];
			int h = 0;
			while (s.hasMoreTokens()) {
				header[h++] = s.nextToken();
			}
			line = br.readLine();
			while (line != null) {
				s = new StringTokenizer(line, "\t");
				String row[] = new String[s.countTokens()];
				int r = 0;

				while (s.hasMoreTokens()) {
					row[r++] = s.nextToken();
				}
				// Only rows whose first cell is exactly five characters starting with a digit are
				// kept; other rows such as totals, and blank lines, are skipped.
				if (row.length > 0 && row[0].charAt(0) >= '0' && row[0].charAt(0) <= '9' && row[0].length() == 5) {
					records.add(row);
					id2name.put(row[0], row[2]);
					// Column 6 and column 8 give x, and column 5 and column 7 give y. The fifth
					// point repeats the first to close the ring. For example, with cells 5 to 8
					// holding 30, -90, 31, -89, the points are (-90,30), (-89,30), (-89,31),
					// (-90,31), (-90,30).
					float bounds[][] = new float[5][2];
					bounds[0][0] = new Float(row[6]).floatValue();
					bounds[0][1] = new Float(row[5]).floatValue();
					bounds[1][0] = new Float(row[8]).floatValue();
					bounds[1][1] = new Float(row[5]).floatValue();
					bounds[2][0] = new Float(row[8]).floatValue();
					bounds[2][1] = new Float(row[7]).floatValue();
					bounds[3][0] = new Float(row[6]).floatValue();
					bounds[3][1] = new Float(row[7]).floatValue();
					bounds[4][0] = new Float(row[6]).floatValue();
					bounds[4][1] = new Float(row[5]).floatValue();
					counties.addPolygon(bounds, new String[] { row[0], row[2] });

					// Entry 0 is the (col8, col7) corner and entry 1 is the (col6, col5) corner.
					// These are the same arrays as bounds[2] and bounds[0], not copies.
					float countybounds[][] = new float[2][2];

					countybounds[1] = bounds[0];
					countybounds[0] = bounds[2];
					id2bounds.put(row[0], countybounds);

				}
				line = br.readLine();
			}
			// Sorts on metadata column 1, the label holding the county name, with a limit of 10.
			counties.sort(1, 10);	
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("failed on " + line);
		} finally {
			try {
				if (br != null) br.close();
			} catch (IOException e) {
			}
		}
	}
}
