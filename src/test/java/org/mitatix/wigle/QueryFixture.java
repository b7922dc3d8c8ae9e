/*
 * Runs a JDK HttpServer on loopback port 47181 with one handler for every path. Each request's
 * path and raw query go into requests, and its headers into lastHeaders. /location answers the
 * location field, /login echoes the posted body and adds a cookie while acceptLogin holds, and any
 * other path answers query. Tests set these public fields before the code under test calls in, and
 * must stop the server because the next fixture binds the same port.
 */
package org.mitatix.wigle;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Loopback HTTP fixture for the tests: answers /query, /login and /location with the bodies the
 * test sets and records what it was sent. The test resource WiGLEAPI.properties points here.
 */
public class QueryFixture implements HttpHandler {
  public static final int PORT = 47181;
  public static final String HEADER = "trilat~trilong~ssid~netid~channel~type~freenet~wep~comment~qos~lastupdt\n";

  /**
   * Only the header row by default, which is an answer with no networks.
   */
  public String query = HEADER;
  public String location = "";
  public boolean acceptLogin = true;
  /**
   * A Vector, since the server thread adds to it while the test reads it.
   */
  public Vector requests = new Vector();
  public Headers lastHeaders;
  private HttpServer server;

  public QueryFixture() throws IOException {
    this(true);
  }

  /**
   * @param clearCache whether the auto-cache folder of the tests is emptied first
   */
  public QueryFixture(boolean clearCache) throws IOException {
    // Passing false keeps a cache written under an earlier fixture, so a restarted fixture can be
    // queried with that cache in place.
    if (clearCache) {
      deleteTree(new File("target/test-autocache"));
    }
    // Backlog 0 takes the system default. Binding fails if another fixture still holds the port.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
    server.createContext("/", this);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    // getRawQuery is null when the URI has no query, which gives entries such as /login?null.
    requests.add(path + "?" + ex.getRequestURI().getRawQuery());
    lastHeaders = ex.getRequestHeaders();
    String body = path.equals("/location") ? location : query;
    if (path.equals("/login")) {
      // The login answer echoes the request body.
      body = new String(readAll(ex), "UTF-8");
      if (acceptLogin) {
        ex.getResponseHeaders().add("Set-Cookie", "auth=t0k3n; path=/");
      }
    }
    // Bodies are sent as ISO-8859-1 with their exact length.
    byte[] b = body.getBytes("ISO-8859-1");
    ex.sendResponseHeaders(200, b.length);
    OutputStream out = ex.getResponseBody();
    out.write(b);
    out.close();
  }

  private static byte[] readAll(HttpExchange ex) throws IOException {
    java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
    int c;
    while ((c = ex.getRequestBody().read()) != -1) {
      b.write(c);
    }
    return b.toByteArray();
  }

  public static void deleteTree(File f) {
    // listFiles gives null for a plain file or a missing path, which ends the recursion; delete on
    // a missing path just returns false.
    File[] children = f.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      deleteTree(children[i]);
    }
    f.delete();
  }
}
