/*
 * Checked exception for a layer that cannot be read, with an optional message.
 */
package org.bradavik.layers;

public class LayerNotReadableException extends Exception {
	public LayerNotReadableException() {
		super();
	}

	public LayerNotReadableException(String s) {
		super(s);
	}
}
