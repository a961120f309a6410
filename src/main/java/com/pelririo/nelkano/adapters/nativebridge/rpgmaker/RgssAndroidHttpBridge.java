/*
 * Performs one blocking HTTP exchange for the RGSS runtime and packs the outcome into a four-slot
 * array instead of throwing. request configures and sends the call, reads the payload through
 * readBounded, then flattens the response headers; every exception, including the size cap
 * tripping in readBounded, becomes status 599.
 */
package com.pelririo.nelkano.adapters.nativebridge.rpgmaker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class RgssAndroidHttpBridge {
  private static final int TIMEOUT_MS = 2000;
  private static final int MAX_RESPONSE_BYTES = 64 * 1024 * 1024;

  private RgssAndroidHttpBridge() {}

  // Return shape: status, body, headers[name,value], error.
  public static Object[] request(String method, String url, byte[] body, String[] headers) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      connection.setInstanceFollowRedirects(true);
      connection.setRequestMethod(method == null ? "GET" : method.toUpperCase());
      // Headers arrive as alternating name/value entries; the i + 1 bound drops an odd trailing
      // name, so {"Accept"} sets nothing.
      for (int i = 0; headers != null && i + 1 < headers.length; i += 2) {
        connection.setRequestProperty(headers[i], headers[i + 1]);
      }
      // An empty body is treated like null, so no output stream is opened.
      if (body != null && body.length > 0) {
        connection.setDoOutput(true);
        connection.getOutputStream().write(body);
      }
      int status = connection.getResponseCode();
      // Error statuses carry their body on the error stream, which may be null; readBounded turns
      // null into an empty payload.
      byte[] payload = readBounded(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
      List<String> flat = new ArrayList<>();
      for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
        // The null key holds the status line and is skipped; a header with several values yields
        // one name/value pair per value.
        if (entry.getKey() == null || entry.getValue() == null) continue;
        for (String value : entry.getValue()) {
          flat.add(entry.getKey());
          flat.add(value == null ? "" : value);
        }
      }
      return new Object[]{status, payload, flat.toArray(new String[0]), ""};
    } catch (Exception error) {
      String message = error.getMessage();
      return new Object[]{599, new byte[0], new String[0],
          message == null || message.isBlank() ? error.getClass().getSimpleName() : message};
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private static byte[] readBounded(InputStream input) throws Exception {
    if (input == null) return new byte[0];
    try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[16 * 1024];
      int read;
      int total = 0;
      while ((read = input.read(buffer)) >= 0) {
        if (read == 0) continue;
        total += read;
        // The 64 MiB cap is checked before writing, so output never exceeds it; the thrown
        // exception reaches request's catch and is reported as 599.
        if (total > MAX_RESPONSE_BYTES) {
          throw new IllegalStateException("HTTP response exceeds host limit");
        }
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }
}
