/*
 * Holds a font colour; its polygon callback ignores every polygon it receives.
 */
package org.bradavik.layers;

import java.awt.Color;

public class PolygonLabelMetaDataHandler extends MetaDataHandler {
  Color fontColor;
  
  public PolygonLabelMetaDataHandler(Color fontColor) {
    this.fontColor = fontColor;
  }
  
  public void evaluatePolygon(float[][] pg, int metaDataPointer) {
    
  }

}
