/*
 * Sums points added under one label and returns their mean position as the label's location.
 */
package org.bradavik.layers;

class PolygonLabelObject {
  float x = 0, y = 0;
  int count = 0;
  String label;
  
  public PolygonLabelObject(String label) {
    this.label = label;
  }
  
  public void addPoint(float x, float y) {
    this.x+=x;
    this.y+=y;
    count++;
  }
  
  public float getX() {
    return x/count;
  }
  
  public float getY() {
    return y/count;
  }
}
