package org.mitatix.util;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * A view over a map whose get answers a default value for a key the map lacks.
 */
public class DefaultMap extends AbstractMap {
  private Map map;
  private Object defaultValue;

  public DefaultMap(Map map, Object defaultValue) {
    this.map = map;
    this.defaultValue = defaultValue;
  }

  public Object get(Object key) {
    // Checks containsKey, so a key mapped to null gives null, not the default.
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }

  public Object put(Object key, Object value) {
    return map.put(key, value);
  }

  /**
   * Size and iteration see only the backing map; the default shows up only through get.
   */
  public Set entrySet() {
    return map.entrySet();
  }
}
