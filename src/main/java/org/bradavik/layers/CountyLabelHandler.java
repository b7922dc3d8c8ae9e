/*
 * Draws the collected county labels onto a Graphics2D, one text line at a time, and then empties
 * the label list so no labels carry over into the next pass.
 */
package org.bradavik.layers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.util.Enumeration;

public class CountyLabelHandler extends PolygonLabelHandler {

	public CountyLabelHandler(Component c) {
		super(c);
	}

	public void process(Object graphics) {
		if (layer.screenDiag < 1000) {

			Graphics2D g2 = (Graphics2D) graphics;
			g2.setColor(Color.black);
			for (Enumeration e = labels.elements(); e.hasMoreElements();) {
				PolygonLabelObject l = (PolygonLabelObject) e.nextElement();
				if (l.getX() >= 0 && l.getX() <= layer.width && l.getY() >= 0 && l.getY() <= layer.height) {
					// A newline is appended so the last line also ends in a newline and the loop
					// draws it.
					String rawtext = l.label + "\n";
					int offset = 0;
					int index = rawtext.indexOf("\n", offset - 1);
					int sy = 0;
					while (index != -1) {
						String temptext = rawtext.substring(offset, index);
						drawRotatedString(g2, temptext, 0, (int) l.getX() + sy, (int) l.getY() + sy, -1, Color.white, Color.black);

						// The next line starts just past the newline.
						offset = index + 1;
						index = rawtext.indexOf("\n", offset + 1);
						// Each further line is shifted 12 pixels in both x and y, so a two-line
						// label starting at (100, 50) draws its second line at (112, 62).
						sy += 12;
					}
				}
			}
		}
		labels.clear();
	}
}
