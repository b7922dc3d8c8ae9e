/*
 * Each call builds a new WiGLEQueryImpl from the given configuration; no instance is shared
 * between calls.
 */
package org.mitatix.wigle;

import java.util.Properties;

/**
 * Hands out WiGLEQuery instances.
 */
public final class QueryFactory {

  private QueryFactory() {
  }

  public static WiGLEQuery getWiGLEQuery(Properties conf) {
    return new WiGLEQueryImpl(conf);
  }
}
