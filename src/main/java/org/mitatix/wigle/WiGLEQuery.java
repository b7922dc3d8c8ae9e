package org.mitatix.wigle;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.mitatix.geo.GPSQuad;

/**
 * Queries WiGLE.net for the networks inside a quad, through a local auto-cache.
 */
public interface WiGLEQuery {

  /**
   * Sets or replaces configuration keys (proxy settings and the like).
   */
  void updateConfigs(Properties conf);

  /**
   * @return the WiGLEPoints inside bounding
   */
  List getPoints(GPSQuad bounding, Map attributes) throws IOException;

  /**
   * As getPoints(bounding, attributes); counts go into stats.
   */
  List getPoints(GPSQuad bounding, Map attributes, Map stats) throws IOException;

  /**
   * @return true when WiGLE.net accepted the credentials
   */
  boolean authenticate(String user, String pass) throws IOException;

  /**
   * Listeners receive the progress events whose type codes WiGLEQueryEvent lists.
   */
  void addListener(WiGLEQueryListener listen);

  void removeListener(WiGLEQueryListener listen);
}
