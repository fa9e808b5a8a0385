/*
 * Posts URL-encoded forms and reads the whole answer as text. Every failure comes back as null, so
 * callers have a single value to check.
 */
package com.lib.customtools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpTools {

    /**
     * Used separately for connecting and for each read wait.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Posts the form to url as application/x-www-form-urlencoded and returns the answer's body.
     * Returns null when the server cannot be reached or does not answer with HTTP 200.
     */
    public static String get_https_post_response(Context context, String url, Map<String, String> form) {
        StringBuilder body = new StringBuilder();
        try {
            // Fields are joined as key=value pairs with '&' between them, in the map's iteration
            // order; a null value is sent as an empty value.
            for (Map.Entry<String, String> field : form.entrySet()) {
                if (body.length() != 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
            }
            // An empty or malformed url throws here, and the catch below turns it into null; when
            // form encoding fails, no connection is ever opened.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // A non-200 answer is dropped without reading its body; the finally block still
                // disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // The bytes are collected first and decoded once, so a multi-byte UTF-8 character
                // split across two buffer reads still decodes correctly.
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        answer.write(buffer, 0, n);
                    }
                    return answer.toString("UTF-8");
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
