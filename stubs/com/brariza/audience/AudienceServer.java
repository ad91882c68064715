// A plain stand-in for the audience server, for the example and the tests: the real one, which
// infers a profile from a device's apps, can't be had here. It answers the library's two calls on
// the loopback address from an audience table: package name -> {"interest": name,
// "gender": "male" or "female", "birthday": milliseconds}, each field optional.
package com.brariza.audience;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AudienceServer {
  private final JSONObject audience;
  private final HttpServer server;
  private final Map<String, List<String>> devices = new ConcurrentHashMap<>();
  /** The headers and body of the last request answered, null before the first. */
  public volatile Headers lastHeaders;
  public volatile String lastBody;

  public AudienceServer(JSONObject audience) throws IOException {
    this.audience = audience;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/upload", this::upload);
    server.createContext("/profile", this::profile);
    server.start();
  }

  /** The base URL that the app gives as "42:api_url". */
  public String url() {
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  /** The packages that the device uploaded, or null. */
  public List<String> packagesOf(String udid) {
    return devices.get(udid);
  }

  private void upload(HttpExchange ex) throws IOException {
    InputStream in = ex.getRequestBody();
    if ("deflate".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
      in = new InflaterInputStream(in);
    }
    final String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    if (refused(ex, body)) return;
    try {
      final JSONObject json = new JSONObject(body);
      final JSONArray packages = json.getJSONArray("packages");
      final List<String> list = new ArrayList<>();
      for (int i = 0; i < packages.length(); i++) {
        list.add(packages.getString(i));
      }
      devices.put(json.getString("udid"), list);
      answer(ex, 200, "{}");
    } catch (JSONException e) {
      answer(ex, 400, e.getMessage());
    }
  }

  private void profile(HttpExchange ex) throws IOException {
    if (refused(ex, null)) return;
    final String query = ex.getRequestURI().getQuery();
    final List<String> packages =
        query != null && query.startsWith("udid=") ? devices.get(query.substring(5)) : null;
    if (packages == null) {
      answer(ex, 404, "unknown device");
      return;
    }
    try {
      final JSONObject profile = new JSONObject();
      final JSONArray interests = new JSONArray();
      int known = 0;
      for (String name : packages) {
        final JSONObject entry = audience.optJSONObject(name);
        if (entry == null) continue;
        known++;
        if (entry.has("interest")) interests.put(new JSONObject().put("name", entry.get("interest")));
        for (String field : new String[] {"gender", "birthday"}) {
          if (!profile.has(field) && entry.has(field)) profile.put(field, entry.get(field));
        }
      }
      profile.put("interests", interests)
          .put("debug_info", known + " of " + packages.size() + " packages known")
          .put("meta", new JSONObject().put("packages", packages.size()));
      answer(ex, 200, profile.toString());
    } catch (JSONException e) {
      answer(ex, 500, e.getMessage());
    }
  }

  /** Keeps the request's headers and body; refuses (403) one without an app id. */
  private boolean refused(HttpExchange ex, String body) throws IOException {
    lastHeaders = ex.getRequestHeaders();
    lastBody = body;
    if (lastHeaders.getFirst("X-42-App-Id") != null) return false;
    answer(ex, 403, "no app id");
    return true;
  }

  private static void answer(HttpExchange ex, int status, String body) throws IOException {
    final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
