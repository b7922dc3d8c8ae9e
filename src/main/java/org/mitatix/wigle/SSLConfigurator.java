package org.mitatix.wigle;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sets the TLS socket factory of the connections to WiGLE.net: the JVM's default, which checks
 * the server certificate against the installed trust store.
 */
final class SSLConfigurator {
  private static SSLConfigurator instance;

  /**
   * The JVM default factory is taken once, when the single instance is built.
   */
  private SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

  private SSLConfigurator() {
  }

  static synchronized SSLConfigurator getInstance() {
    // synchronized, so concurrent first calls still create one instance.
    if (null == instance) {
      instance = new SSLConfigurator();
    }
    return instance;
  }

  void configure(HttpsURLConnection connection) {
    connection.setSSLSocketFactory(factory);
  }
}
