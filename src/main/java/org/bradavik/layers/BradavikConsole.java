/*
 * Declares one method through which callers pass a text message to an implementation.
 */
package org.bradavik.layers;

public interface BradavikConsole {
    void message (String message);
}
