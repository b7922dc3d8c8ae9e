/*
 * STAND-IN for the WiGLE.net service, for runs on this machine only: it listens on 127.0.0.1 and
 * answers the three requests the program makes, from the files in its data folder.
 *   /query     the networks of networks.txt inside longrange1/longrange2/latrange1/latrange2,
 *              only those updated after lastupdt when it is given
 *   /login     a POST of credential_0/credential_1 that matches a line of users.txt gets a Set-Cookie
 *   /location  ?netid= answers latitude~longitude~lining and that network's observations.txt lines
 * Run: java stubs/WiGLEServer.java [port] [data folder]   (defaults 47180, stubs/data)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WiGLEServer {
  private static File data;
  private static final SecureRandom random = new SecureRandom();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 47180;
    data = new File(args.length > 1 ? args[1] : "stubs/data");
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/query", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        Map q = params(ex.getRequestURI().getRawQuery());
        float lon1 = num(q, "longrange1"), lon2 = num(q, "longrange2");
        float lat1 = num(q, "latrange1"), lat2 = num(q, "latrange2");
        String since = (String) q.get("lastupdt");
        List lines = lines("networks.txt");
        StringBuffer out = new StringBuffer().append(lines.get(0)).append("\n");
        for (int i = 1; i < lines.size(); i++) {
          String[] c = ((String) lines.get(i)).split("~");
          float lat = Float.parseFloat(c[0]), lon = Float.parseFloat(c[1]);
          boolean inside = lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2)
              && lon >= Math.min(lon1, lon2) && lon <= Math.max(lon1, lon2);
          if (inside && (since == null || Long.parseLong(c[c.length - 1]) > Long.parseLong(since))) {
            out.append(lines.get(i)).append("\n");
          }
        }
        answer(ex, out.toString());
      }
    });
    server.createContext("/login", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        Map form = params(new String(in.readAllBytes(), "UTF-8"));
        String cred = form.get("credential_0") + "~" + form.get("credential_1");
        if ("POST".equals(ex.getRequestMethod()) && lines("users.txt").contains(cred)) {
          ex.getResponseHeaders().add("Set-Cookie", "auth=" + form.get("credential_0") + ":"
              + Long.toHexString(random.nextLong()) + "; path=/");
          answer(ex, "logged in\n");
        } else {
          answer(ex, "login failed\n");
        }
      }
    });
    server.createContext("/location", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        String netid = (String) params(ex.getRequestURI().getRawQuery()).get("netid");
        StringBuffer out = new StringBuffer("latitude~longitude~lining\n");
        List lines = lines("observations.txt");
        for (int i = 0; i < lines.size(); i++) {
          String line = (String) lines.get(i);
          if (line.startsWith(netid + "~")) {
            out.append(line.substring(netid.length() + 1)).append("\n");
          }
        }
        answer(ex, out.toString());
      }
    });
    server.start();
    System.out.println("WiGLE.net stand-in on http://127.0.0.1:" + port + "/ with " + data);
  }

  private static List lines(String name) throws IOException {
    return Files.readAllLines(new File(data, name).toPath());
  }

  private static Map params(String query) throws IOException {
    Map map = new HashMap();
    if (query != null) {
      String[] pairs = query.split("&");
      for (int i = 0; i < pairs.length; i++) {
        int eq = pairs[i].indexOf('=');
        if (eq > 0) {
          map.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
        }
      }
    }
    return map;
  }

  private static float num(Map q, String key) {
    return Float.parseFloat((String) q.get(key));
  }

  private static void answer(HttpExchange ex, String text) throws IOException {
    byte[] body = text.getBytes("ISO-8859-1");
    ex.getResponseHeaders().add("Content-Type", "text/plain; charset=ISO-8859-1");
    ex.sendResponseHeaders(200, body.length);
    OutputStream out = ex.getResponseBody();
    out.write(body);
    out.close();
  }
}
