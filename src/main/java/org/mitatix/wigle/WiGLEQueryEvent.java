package org.mitatix.wigle;

/**
 * Progress of a query: 1 network start, 2 network end, 3 parse start (value: line count),
 * 4 parse progress (value: percent), 5 parse end (value: point count).
 */
public class WiGLEQueryEvent {
  /**
   * Types 1 and 2 carry no value, so one shared instance of each serves every query.
   */
  public static final WiGLEQueryEvent NET_START = new WiGLEQueryEvent(1, null);
  public static final WiGLEQueryEvent NET_END = new WiGLEQueryEvent(2, null);

  public final int type;
  public final Object value;

  public WiGLEQueryEvent(int type, Object value) {
    this.type = type;
    this.value = value;
  }
}
