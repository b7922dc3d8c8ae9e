package org.bradavik.layers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Collects points per label during painting and draws each label at the average of its points.
 */
public class PolygonLabelHandler extends MetaDataHandler {
  Hashtable labels = new Hashtable();
  Component c;
  Font  font_b_13 = new Font(  "SanSerif", Font.BOLD,  13);
  FontMetrics fm_b_13;
  Font  font_p_10;
  FontMetrics fm_p_10;
  Font  font_p_8;
  FontMetrics fm_p_8;
  
  public PolygonLabelHandler(Component c) {
    fm_b_13 = c.getFontMetrics( font_b_13 );
    font_p_10 = new Font(  "SanSerif", Font.PLAIN, 10);
    fm_p_10 = c.getFontMetrics( font_p_10 );
    font_p_8 = new Font(  "SanSerif", Font.PLAIN, 8);
    fm_p_8 = c.getFontMetrics( font_p_8 );
  }
  
  public void evaluatePoint(float[] p, String[] metaData) {
    // Looks up the column named PolygonLabel; layers without it produce no labels.
    int i = MetaDataUtils.getColByName(layer.metaDataHeaderLookup, "PolygonLabel");
    if (i != -1) {
      String label = metaData[i].trim();
    
      if (label.length()==0) return;
      PolygonLabelObject temp = (PolygonLabelObject) labels.get(label);
      if (temp == null)  {
        temp = new PolygonLabelObject(label);
        labels.put(label, temp);
      }
      temp.addPoint(p[0], p[1]);
    }
  }
  
  public void process(Object o) {
    // Labels are skipped entirely when 10 or more are collected, but the collection is still
    // cleared.
    if (labels.size()<10) {
      Graphics2D g2 = (Graphics2D) o;
      g2.setColor(Color.black);
      
      for (Enumeration e = labels.elements() ; e.hasMoreElements() ;) {
        PolygonLabelObject l = (PolygonLabelObject) e.nextElement();
        // Labels whose centre falls outside the layer's screen area are not drawn.
        if (l.getX() < 0 || l.getX() > layer.width || l.getY() < 0 || l.getY() > layer.height) continue;
        
        // A trailing newline makes the last line end at a newline, so the loop emits every line.
        // Each following line starts just past the previous newline and is drawn 12 pixels lower
        // and right.
        String rawtext = l.label+"\n";
        
        int offset = 0, index = rawtext.indexOf("\n", offset-1);
        int sy = 0;
        
        while (index != -1) {
          String temptext = rawtext.substring(offset, index);
          
          drawRotatedString(g2, temptext, 0, (int) l.getX()+sy, (int) l.getY()+sy, -1, Color.white, Color.black);
          offset=index+1;
          index = rawtext.indexOf("\n", offset+1);
          sy+=12;
        }
      }
    }
    labels.clear();
  }
  
  public void reset() {
    labels.clear();
  }
  
  /**
   * Draws a possibly rotated string on an AWT surface.
   * A length of -1 draws the string in the bold font at x,y; otherwise the
   * font size is chosen from the length relative to the layer diagonal.
   *
   * @param graphics the AWT drawing surface to write to
   * @param text the string to write
   * @param radians the rotation angle
   */
  protected void drawRotatedString(Graphics2D graphics, String text, float radians, int x, int y, float length, Color borderColor, Color fillColor  ) {
    AffineTransform atRot = new AffineTransform();
    
    
    FontRenderContext frc = graphics.getFontRenderContext();
    
    
    // Screen diagonal in pixels; label length as a fraction of it picks the font: 13 bold at 0.8
    // and above, 10 plain from 0.7, else 8 plain.
    float sDiag = (float) Math.sqrt(layer.width*layer.width + layer.height*layer.height);
    Font font;
    FontMetrics fm;

    if (length == -1) {
      font = font_b_13;
      fm = fm_b_13;
    } else {
      fm = fm_b_13;
      if (length/sDiag < 0.8f) {
        fm = fm_p_10;
        if (length/sDiag < 0.7f) {
          fm = fm_p_8;
          font = font_p_8;
        } else {
        font = font_p_10;
        }
      } else {
        font = font_b_13;
      }
    }

    // Width and height are measured but not used in drawing.
    int width = fm.bytesWidth(text.getBytes(), 0, text.length());
    int height = fm.getHeight();


    // When length is given, the position goes into the transform and the text is drawn at the
    // origin; the transform only reaches the font when radians is non-zero.
    if (length!=-1) {
      atRot.translate(x, y);
      
    }
    atRot.rotate(radians);
    if (radians != 0f) {
      font = font.deriveFont(atRot);
    }
    TextLayout textLayout = new TextLayout(text, font, frc);
    graphics.setColor(fillColor);
    
    if (length!=-1) {
      textLayout.draw(graphics, 0, 0);
    } else {
      textLayout.draw(graphics, x, y);
    }

    
  }

}
