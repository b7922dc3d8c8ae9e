/*
 * Gathers street segments by street name during drawing, then draws one label for each name.
 * evaluateLine records a segment under the trimmed name from the Streetname column. process draws
 * every gathered label onto a Graphics2D and clears the table, so each call shows only what was
 * gathered since the last one, and reset discards it. Interstate, state and US highway names
 * become coloured oval badges. Other names become rotated text whose size follows the label's
 * length against the screen diagonal.
 */
package org.bradavik.layers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.util.Enumeration;
import java.util.Hashtable;

public class PolyLineLabelHandler extends MetaDataHandler {
	/**
	 * True on Mac OS X, where near-vertical labels are drawn horizontally.
	 */
	protected static boolean MAC_OS_X = false;
	static {
		String lcOSName = System.getProperty("os.name").toLowerCase();
		MAC_OS_X = lcOSName.startsWith("mac os x");
	}
	
	/**
	 * Maps each trimmed street name to the LabelObject gathering its segments.
	 */
	Hashtable labels = new Hashtable();
	Component c;
	Font font_b_10 = new Font("SanSerif", Font.BOLD, 10);
	FontMetrics fm_b_10;
	Font font_p_9;
	FontMetrics fm_p_9;
	Font font_p_8;
	FontMetrics fm_p_8;
	
	public PolyLineLabelHandler(Component component) {
		fm_b_10 = component.getFontMetrics(font_b_10);
		font_p_9 = new Font("SanSerif", Font.PLAIN, 9);
		fm_p_9 = component.getFontMetrics(font_p_9);
		font_p_8 = new Font("SanSerif", Font.PLAIN, 8);
		fm_p_8 = component.getFontMetrics(font_p_8);
	}

	/**
	 * The column index is looked up on every call, and when the lookup gives -1 nothing is
	 * recorded. Only the first segment, pl[0] to pl[1], is passed on, so pl needs at least two
	 * vertices.
	 */
	public void evaluateLine(float[][]pl, String[] metaData) {
		int i = MetaDataUtils.getColByName(layer.metaDataHeaderLookup, "Streetname");
		if(i != -1) {
			String label = metaData[i].trim();
			LabelObject temp = (LabelObject) labels.get(label);
			if(temp == null) {
				temp = new LabelObject(label);
				labels.put(label, temp);
			}
			temp.addline(pl[0][0], pl[0][1], pl[1][0], pl[1][1]);	
		}
	}
	
	public void process(Object o) {
		// Past 10000 names the whole table is dropped and nothing is drawn this round; the
		// Graphics2D is left untouched.
		if(labels.size() > 10000) {
			System.out.println("label size: "+labels.size()+" over 10000, skipping");
			labels.clear();
			return;
		}
		Graphics2D g2 =  (Graphics2D)o;
		Object oldTextHint = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		// Antialiasing is turned on only for fewer than 25 labels, and the prior hint is restored
		// after the loop.
		if(labels.size() < 25)
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		Enumeration e = labels.elements();
		while(e.hasMoreElements()) {
			LabelObject l = (LabelObject) e.nextElement();
			l.normalize();
			l.label = l.label.trim();

			// Labels whose position falls outside the layer's width and height are skipped.
			if(l.getX() < 0 || l.getX() > layer.width || l.getY() < 0 || l.getY() > layer.height) {
				continue;
			}
			
			// Interstate suffixes shrink to a direction letter: "I-5 Northbound" becomes "I-5 "
			// followed by " N", and "I-80 Hwy" loses its last three characters.
			if(l.label.startsWith("I-")) {
				if(l.label.endsWith("Hwy")) {
					drawBadge(g2, l.label.substring(0, l.label.length()-3), (int)l.getX(), (int)l.getY(), 1);
				} else if(l.label.endsWith("Northbound Lanes")) {
					drawBadge(g2, l.label.substring(0, l.label.length()-"Northbound Lanes".length()) + " N", (int)l.getX(), (int)l.getY(), 1);
				} else if(l.label.endsWith("Southbound Lanes")) {
					drawBadge(g2, l.label.substring(0, l.label.length()-"Southbound Lanes".length()) + " S", (int)l.getX(), (int)l.getY(), 1);
				} else if(l.label.endsWith("Northbound Truck Lanes")) {
					drawBadge(g2, l.label.substring(0, l.label.length()-"Northbound Truck Lanes".length()) + " N", (int)l.getX(), (int)l.getY(), 1);
				} else if(l.label.endsWith("Southbound Truck Lanes")) {
					drawBadge(g2, l.label.substring(0, l.label.length()-"Southbound Truck Lanes".length()) + " S", (int)l.getX(), (int)l.getY(), 1);
				} else if(l.label.endsWith("Northbound Track Lanes")) {
					drawBadge(g2, l.label.substring(0, l.label.length()-"Northbound Truck Lanes".length()) + " N", (int)l.getX(), (int)l.getY(), 1);
				} else if(l.label.endsWith("Southbound Track Lanes")) {
					drawBadge(g2, l.label.substring(0, l.label.length()-"Southbound Truck Lanes".length()) + " S", (int)l.getX(), (int)l.getY(), 1);
				} else if(l.label.endsWith("Northbound")) {
					drawBadge(g2, l.label.substring(0, l.label.length()-"Northbound".length()) + " N", (int)l.getX(), (int)l.getY(), 1);
				} else if(l.label.endsWith("Southbound")) {
					drawBadge(g2, l.label.substring(0, l.label.length()-"Southbound".length()) + " S", (int)l.getX(), (int)l.getY(), 1);
				} else {
					drawBadge(g2, l.label, (int)l.getX(), (int)l.getY(), 1);
				}
			} else if(l.label.startsWith("State Highway ")) { 
				drawBadge(g2, l.label.substring("State Highway ".length(),l.label.length()), (int)l.getX(), (int)l.getY(), 2);
			} else if(l.label.startsWith("Highway ")) {
				drawBadge(g2, l.label.substring("Highway ".length(),l.label.length()), (int)l.getX(), (int)l.getY(), 2);
			} else if(l.label.startsWith("United States Highway ")) { 
				// "United States Highway 101" becomes the badge "US 101".
				drawBadge(g2, "US " + l.label.substring("United States Highway ".length(),l.label.length()), (int)l.getX(), (int)l.getY(), 3);
			} else {
				// Other names get a trailing space and are drawn in black along the label's angle
				// and length.
				drawRotatedString(g2, l.label + " ", l.getA(), (int) l.getX(), (int) l.getY(), l.getLength(), Color.white, Color.black);
			}
		}
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldTextHint);
		labels.clear();
	}

	public void reset() {
		labels.clear();
	}

	/**
	 * Picks the font from the label length as a share of the screen diagonal: with an 800 by 600
	 * layer the diagonal is 1000, so a length of 350 gets plain 8, 500 gets plain 9, and 800 or a
	 * length of -1 gets bold 10.
	 */
	protected void drawRotatedString(Graphics2D graphics, String text, float radians, int x, int y, float length, Color borderColor, Color fillColor) {
		if(MAC_OS_X)
			if(Math.abs(radians - (Math.PI / 2.0)) < 0.2f
			|| Math.abs(radians - ((3.0 * Math.PI) / 2.0)) < 0.2f)
				radians = 0.0f;
		AffineTransform atRot = new AffineTransform();
		FontRenderContext frc = graphics.getFontRenderContext();
		float sDiag = (float) Math.sqrt(layer.width*layer.width + layer.height*layer.height);
		Font font;
		if(length == -1) {
			font = font_b_10;
		} else if( length / sDiag < 0.7f) {
			if(length / sDiag < 0.4f)
				font = font_p_8;
			else 
				font = font_p_9;
		} else
			font = font_b_10;

		// Rotation is baked into a derived font, so the glyphs turn about the baseline start at x,
		// y.
		atRot.rotate(radians);
		font = font.deriveFont(atRot);
		TextLayout textLayout = new TextLayout(text, font, frc);
		graphics.setColor(fillColor);
		textLayout.draw(graphics, x, y);
	}

	/**
	 * Draws a black ring two pixels wider on each side around a 20 pixel tall oval centred on x,
	 * y, with the text baseline at y + 5. For a text width of 20 the ring starts at x - 17 and is
	 * 34 wide. Style 1 is blue with white text, style 2 white with black, and style 3 dark red
	 * with white; other styles draw nothing.
	 */
	protected void drawBadge(Graphics2D graphics, String text, int x, int y, int style) {
		FontRenderContext frc = graphics.getFontRenderContext();
		Font font = font_b_10;
		TextLayout textLayout = new TextLayout(text, font, frc);
		FontMetrics fm = fm_b_10;
		int textwidth = fm.bytesWidth(text.getBytes(), 0, text.length());
		// Interstate Highway
		if(style == 1) {
			graphics.setColor(Color.black);
			graphics.fillOval(x-(5+textwidth/2)-2,y-12,textwidth+14,24);
			graphics.setColor(Color.blue);
			graphics.fillOval(x-(5+textwidth/2),y-10,textwidth+10,20);
			graphics.setColor(Color.white);
			textLayout.draw(graphics, (float)x-(textwidth/2), (float)y+5);
		}
		// State Highway, Highway
		if(style == 2) {
			graphics.setColor(Color.black);
			graphics.fillOval(x-(5+textwidth/2)-2,y-12,textwidth+14,24);
			graphics.setColor(Color.white);
			graphics.fillOval(x-(5+textwidth/2),y-10,textwidth+10,20);
			graphics.setColor(Color.black);
			textLayout.draw(graphics, (float)x-(textwidth/2), (float)y+5);
		}
		// US Highway
		if(style == 3) {
			graphics.setColor(Color.black);
			graphics.fillOval(x-(5+textwidth/2)-2,y-12,textwidth+14,24);
			graphics.setColor(Color.red.darker());
			graphics.fillOval(x-(5+textwidth/2),y-10,textwidth+10,20);
			graphics.setColor(Color.white);
			textLayout.draw(graphics, (float)x-(textwidth/2), (float)y+5);
		}
	}

}
