package org.bradavik.layers;

/**
 *  Base handler for layer traversal. Receives callbacks for the elements of a layer
 *  and draws whatever it collected.
 */
public class MetaDataHandler {

	/* Have to keep track of the layer */
	Layer layer;

	/**
	 *  Sets the layer attribute of the MetaDataHandler object
	 *
	 * @param  layer  Layer
	 */
	public void setLayer(Layer layer) {
		this.layer = layer;
	}

	/**
	 *  This function gets called once for each point in the layer
	 *
	 * @param  point            Point
	 * @param  metaDataPointer  Meta Data Pointer
	 */
	public void evaluatePoint(float[] point, String[] metaDataPointer) {}


	/**
	 *  This function gets called once for each line in the layer
	 *
	 * @param  line      Line
	 * @param  metaData  Meta Data
	 */
	public void evaluateLine(float[][] line, String[] metaData) {}


	/**
	 *  This function gets called once for each polygon in the layer
	 *
	 * @param  polygon          Polygon
	 * @param  metaDataPointer  Meta data pointer
	 */
	public void evaluatePolygon(float[] polygon, int metaDataPointer) {}

	/**
	 *  Draws the collected data onto the given graphics context.
	 *
	 * @param  graphics  Graphics context
	 */
	public void process(Object graphics) {}

	/**
	 *  Resets necessary fields before a new pass begins though the drawing thread
	 */
	public void reset() {}
}
