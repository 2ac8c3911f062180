/*
 * Builds one HTTP request step by step and sends it with HttpURLConnection. The setters only
 * record the method, headers and data pairs and return the same object for chaining. execute is
 * the only step that touches the network, and getResponseBody reads what it stored. Calling
 * execute again resends the same recorded request and overwrites the stored body.
 */
package com.evvito.library;

import com.evvito.chatbot.Bot;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Minimal HTTP client, for example
 * SimpleRequester.create(url).method("POST").data("a", "1").execute().getResponseBody().
 * Data pairs are sent in the body, as JSON when the Content-Type header names application/json
 * and as a url-encoded form otherwise.
 */
public class SimpleRequester {

    private final String url;
    private String method = "GET";
    /**
     * Insertion-ordered maps, so headers are set and form pairs are written in the order they were
     * added. Adding the same name again replaces the value but keeps its first position.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> data = new LinkedHashMap<>();
    private String responseBody = null;

    private SimpleRequester(String url) {
        this.url = url;
    }

    public static SimpleRequester create(String url) {
        return new SimpleRequester(url);
    }

    public SimpleRequester method(String method) {
        this.method = method;
        return this;
    }

    public SimpleRequester header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public SimpleRequester data(String name, String value) {
        data.put(name, value);
        return this;
    }

    /**
     * Sends the request and reads the response body as UTF-8 text, from the error stream when the
     * status is an error. Throws IOException when the connection fails.
     */
    public SimpleRequester execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            // The header name is matched without regard to case, and the last matching header
            // wins; this value decides how the data is encoded.
            String contentType = null;
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
                if (header.getKey().equalsIgnoreCase("Content-Type")) contentType = header.getValue();
            }

            // With no data pairs there is no body, and the output stream is never opened.
            if (!data.isEmpty()) {
                String body;
                // Lower-casing with Locale.US keeps the check independent of the device language,
                // so "Application/JSON" also matches.
                if (contentType != null && contentType.toLowerCase(Locale.US).contains("application/json")) {
                    body = new JSONObject(data).toString();
                } else {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> pair : data.entrySet()) {
                        if (form.length() > 0) form.append('&');
                        // URLEncoder turns a space into '+' and '&' into %26, so "안녕 & 잘가" is sent
                        // as %EC%95%88%EB%85%95+%26+%EC%9E%98%EA%B0%80.
                        form.append(URLEncoder.encode(pair.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                    }
                    body = form.toString();
                    // The form type is added only when the caller set none; a caller's own
                    // Content-Type is kept even though the body is form-encoded.
                    if (contentType == null) conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                }
                // Output must be enabled before getOutputStream, or HttpURLConnection refuses to
                // give a stream.
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }

            // Statuses of 400 and up are read from the error stream, which can be null; a null
            // stream gives an empty body instead of an exception.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            responseBody = in == null ? "" : Bot.readData(in);
        } finally {
            // The connection is closed even when execute throws; in that case responseBody keeps
            // whatever it held before.
            conn.disconnect();
        }
        return this;
    }

    /**
     * Null until execute has returned.
     */
    public String getResponseBody() {
        return responseBody;
    }
}
