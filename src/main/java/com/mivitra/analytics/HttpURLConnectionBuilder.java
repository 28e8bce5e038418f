/*
 * Collects a URL, method, headers and body through chained setters, then build applies them to a
 * new connection in the order the connection requires.
 */
package com.mivitra.analytics;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds an HttpURLConnection with method, headers and a text body (sent UTF-8); build() opens it
 * and writes the body, and the caller reads the response.
 */
public class HttpURLConnectionBuilder {
    /**
     * Two minutes in milliseconds, 2 * 60 * 1000 = 120000, used as both the connect timeout and
     * the read timeout.
     */
    private static final int TIMEOUT = 2 * 60 * 1000;

    private final String urlString;
    /**
     * Insertion order is kept, so headers go out in the order they were set; setting a name again
     * replaces its value but keeps its first position.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String requestMethod;
    private String requestBody;

    public HttpURLConnectionBuilder(String urlString) {
        this.urlString = urlString;
    }

    public HttpURLConnectionBuilder setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
        return this;
    }

    public HttpURLConnectionBuilder setRequestBody(String requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public HttpURLConnectionBuilder setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public HttpURLConnection build() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // Without a method, the connection's default of GET is left in place.
        if (requestMethod != null) {
            connection.setRequestMethod(requestMethod);
        }
        // Headers are set before the body is written because getOutputStream connects, and request
        // properties cannot be changed after the connection is made.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // Without a body nothing is sent here and the connection is returned unconnected; it
        // connects when the caller first reads from it.
        if (requestBody != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(requestBody.getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.close();
        }
        return connection;
    }
}
