/*
 * doGet and doPost both get their connection from open, which applies the one timeout field and
 * turns caching off. Both finish in readResponse, which sends the request by asking for the
 * status, rejects anything outside 2xx and collects the body. The connection is disconnected in a
 * finally block whether reading succeeds or throws. setConnectTimeout affects only connections
 * opened after it.
 */
package com.mirero.customer.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP client; call it off the UI thread. Both requests return the response body as
 * UTF-8 text and throw an IOException when the server cannot be reached, times out or answers
 * with a status outside 2xx.
 */
public class HttpRequester {

    private static final String CHARSET = "UTF-8";
    // Milliseconds, used for both connecting and reading
    private int connectTimeout = 10000;

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public String doGet(String url) throws IOException {
        HttpURLConnection connection = open(url, "GET");
        try {
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends the params as an application/x-www-form-urlencoded body. Null params send an empty
     * body.
     */
    public String doPost(String url, Map<String, String> params) throws IOException {
        // The body is encoded before any connection is opened, so an encoding failure leaves
        // nothing to disconnect.
        byte[] body = encodeParams(params).getBytes(CHARSET);
        HttpURLConnection connection = open(url, "POST");
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
            // Fixed-length mode sends a Content-Length header and streams the body without
            // buffering it, so the length passed must be the byte count just computed.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(connectTimeout);
        connection.setUseCaches(false);
        return connection;
    }

    private String readResponse(HttpURLConnection connection) throws IOException {
        // getResponseCode sends the request and waits for the answer. Checking the status first
        // means getInputStream is reached only on 2xx, so an error body is never read.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP " + code + " from " + connection.getURL());
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // Decoding once at the end keeps a multi-byte UTF-8 character whole even when it is
            // split across two 4096-byte reads.
            return bytes.toString(CHARSET);
        } finally {
            in.close();
        }
    }

    private String encodeParams(Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // URLEncoder writes a space as '+', so {q="a b", n=null} becomes "q=a+b&n=".
                body.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=');
                // A null value is sent as an empty one.
                if (entry.getValue() != null) {
                    body.append(URLEncoder.encode(entry.getValue(), CHARSET));
                }
            }
        }
        return body.toString();
    }
}
