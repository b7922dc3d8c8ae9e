/*
 * Checked exception for a layer that cannot be written, with an optional message.
 */
package org.bradavik.layers;

public class LayerNotWritableException extends Exception {
	public LayerNotWritableException() {
		super();
	}

	public LayerNotWritableException(String s) {
		super(s);
	}
}
