package org.mitatix.wigle;

/**
 * Receives the progress events of a WiGLEQuery.
 */
public interface WiGLEQueryListener {
  /**
   * event.value is null for network start and end.
   */
  void queryUpdate(WiGLEQueryEvent event);
}
