package com.brariza.android.profiler;

import android.content.Context;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

/**
 * Executes the library's signed HTTP requests. This class is for internal use only, do not call it
 * from your code.
 */
final class HttpRequester {
  /**
   * Built once at class load from the http.agent system property plus the library tag.
   */
  private static final String userAgent =
      System.getProperties().getProperty("http.agent") + " Profiler/1.0.3-beta";

  /**
   * Null values and byte arrays are skipped. Keys and values are URL-encoded as UTF-8, in the
   * Bundle's key-set order. Example: {a:"1", b:null} gives "a=1".
   */
  private static String encodeParams(Bundle params) throws UnsupportedEncodingException {
    if (params == null) {
      return "";
    }

    final StringBuilder buf = new StringBuilder();
    for (String key : params.keySet()) {
      Object v = params.get(key);
      if (v == null || (v instanceof byte[])) continue; // skip these entries
      buf.append("&").append(
          URLEncoder.encode(key, "UTF-8") + "="
              + URLEncoder.encode(v.toString(), "UTF-8"));
    }
    // substring(1) strips the leading "&", which only exists when something was appended.
    if (buf.length() == 0) {
      return "";
    }
    return buf.toString().substring(1);
  }

  /**
   * 2xx returns the body and 4xx throws InvalidApiCallException with the body. 501 throws
   * HttpRetryException. Any other status, such as 500 or 3xx, returns null. The body is read first
   * so error bodies reach the exceptions.
   */
  static String request(Context context, String url, String httpMethod, Bundle params)
      throws IOException, InvalidApiCallException, AppIdMissingException {
    final HttpResponse httpresponse = executeRequest(context, url, httpMethod, params);
    final int statusCode = httpresponse.getStatusLine().getStatusCode();
    String resp = readStream(httpresponse.getEntity().getContent());
    if (statusCode / 100 == 2) {
      return resp;
    } else if (statusCode / 100 == 4) {
      throw new InvalidApiCallException(resp);
    } else if (statusCode == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
      throw new HttpRetryException(resp, statusCode);
    }
    return null;
  }

  private static HttpResponse executeRequest(
      Context context, String url, String method, Bundle params)
      throws MalformedURLException, IOException, IllegalArgumentException, AppIdMissingException {
    final HttpClient client = new DefaultHttpClient();
    // Connect and read timeouts are both 30 s.
    HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
    HttpConnectionParams.setSoTimeout(client.getParams(), 30000);

    HttpUriRequest request;
    if (method.equals("GET")) {
      // For GET and DELETE the signed string is the full URL including the query, so the query
      // must be appended before signing.
      if (params != null) {
        url = url + "?" + encodeParams(params);
      }
      request = new HttpGet(url);
      try {
        // A signing failure is only logged. The request is still sent, without signature headers.
        signRequest(context, request, url);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (method.equals("DELETE")) {
      if (params != null) {
        url = url + "?" + encodeParams(params);
      }
      request = new HttpDelete(url);
      try {
        signRequest(context, request, url);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (method.equals("POST")) {
      request = new HttpPost(url);
      List<NameValuePair> nvps = new ArrayList<>(2);
      if (params != null) {
        for (String key : params.keySet()) {
          Object v = params.get(key);
          if (v == null || (v instanceof byte[])) continue; // skip these entries
          nvps.add(new BasicNameValuePair(key, v.toString()));
          // For POST the signed string is the URL followed by one raw, not URL-encoded,
          // "key=value" line per sent parameter, in key-set order. Example: "url\na=1\nb=2".
          // Skipped entries are left out of both body and signature.
          url = url + "\n" + key + "=" + v.toString();
        }
      }
      ((HttpPost) request).setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
      try {
        signRequest(context, request, url);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      throw new IllegalArgumentException("Unsupported method: " + method);
    }
    // A missing app id throws here, before anything is sent.
    addHeaders(context, request);
    return client.execute(request);
  }

  /**
   * Executes an HTTP PUT request with a deflated JSON body.
   */
  static String putJson(Context context, String url, String json) throws IOException {
    // Any failure, including a missing app id, returns null. A non-2xx response also returns null
    // after its error stream is read.
    try {
      HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
      addConnectionHeaders(context, con);
      try {
        // The signed string is the uncompressed JSON, a newline and the millisecond timestamp. If
        // signing fails, the signature headers are left off and the request still goes out.
        final String timestamp = String.valueOf(System.currentTimeMillis());
        final String signedString = json + "\n" + timestamp;
        con.setRequestProperty("X-42-Timestamp", timestamp);
        con.setRequestProperty("X-42-Signature", AppCredentials.signRequest(context, signedString));
        con.setRequestProperty("X-42-Hash", Hashes.md5Hex(signedString));
      } catch (Exception e) {
      }
      con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      con.setRequestProperty("Content-Encoding", "deflate");
      con.setDoInput(true);
      con.setDoOutput(true);
      con.setRequestMethod("PUT");
      // Closing the stream finishes the deflate data and must happen before the response code is
      // read.
      DeflaterOutputStream outStream = new DeflaterOutputStream(con.getOutputStream());
      outStream.write(json.getBytes("UTF-8"));
      outStream.close();
      final int code = con.getResponseCode();
      if (code / 100 == 2) {
        return readStream(con.getInputStream());
      } else {
        readStream(con.getErrorStream());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private static void addHeaders(Context context, HttpUriRequest httpreq)
      throws AppIdMissingException {
    final HashMap<String, String> headers = buildHeaders(context);
    for (String k : headers.keySet()) {
      httpreq.setHeader(k, headers.get(k));
    }
  }

  private static void addConnectionHeaders(Context context, HttpURLConnection con)
      throws AppIdMissingException {
    final HashMap<String, String> headers = buildHeaders(context);
    for (String k : headers.keySet()) {
      con.setRequestProperty(k, headers.get(k));
    }
  }

  /**
   * Shared by the HttpClient and HttpURLConnection paths.
   */
  private static HashMap<String, String> buildHeaders(Context context) throws AppIdMissingException {
    final HashMap<String, String> result = new HashMap<String, String>();
    final String appId = AppCredentials.getAppId(context);
    result.put("X-42-App-Id", appId);
    result.put("X-42-Lib-Version", "103");
    result.put("User-Agent", userAgent);
    return result;
  }

  /**
   * X-42-Hash is the MD5 of the same string that is HMAC-signed, and the timestamp is in
   * milliseconds.
   */
  private static void signRequest(Context context, HttpUriRequest httpreq, String url)
      throws SignatureException {
    final String timestamp = String.valueOf(System.currentTimeMillis());
    final String signedString = url + "\n" + timestamp;
    httpreq.setHeader("X-42-Timestamp", timestamp);
    httpreq.setHeader("X-42-Signature", AppCredentials.signRequest(context, signedString));
    httpreq.setHeader("X-42-Hash", Hashes.md5Hex(signedString));
  }

  /**
   * Every line, including the last, gets '\n', and CRLF becomes LF. An empty stream gives "".
   */
  private static String readStream(InputStream in) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 4096);
    StringBuilder sb = new StringBuilder();
    String line = reader.readLine();
    while (line != null) {
      sb.append(line).append('\n');
      line = reader.readLine();
    }
    reader.close();
    return sb.toString();
  }
}
