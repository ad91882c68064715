package com.brariza.android.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpRetryException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /** Answers "/NNN" with status NNN and the body "sNNN" followed by the request's body. */
  @Test
  public void statusDecidesBodyNullOrException() throws Exception {
    final Bundle meta = new Bundle();
    meta.putString("42:appid", "app-1");
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
        .applicationInfo.metaData = meta;
    final HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", ex -> {
      final String status = ex.getRequestURI().getPath().substring(1);
      final byte[] body = ("s" + status + new String(ex.getRequestBody().readAllBytes()))
          .getBytes();
      ex.sendResponseHeaders(Integer.parseInt(status), body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    final String base = "http://" + server.getAddress().getHostString() + ":"
        + server.getAddress().getPort() + "/";
    try {
      assertEquals("s200\n", HttpRequester.request(context, base + "200", "GET", null));
      assertEquals("s404\n", assertThrows(InvalidApiCallException.class,
          () -> HttpRequester.request(context, base + "404", "GET", null)).getMessage());
      assertThrows(HttpRetryException.class,
          () -> HttpRequester.request(context, base + "501", "GET", null));
      assertNull(HttpRequester.request(context, base + "500", "GET", null));
      // A POST body carries the signed characters, also those outside Latin-1.
      final Bundle params = new Bundle();
      params.putString("name", "\u0416\u4e2d");
      assertEquals("s200name=\u0416\u4e2d\n", URLDecoder.decode(
          HttpRequester.request(context, base + "200", "POST", params), "UTF-8"));
    } finally {
      server.stop(0);
    }
  }
}
