/*
 * Creates POST connections that all share one setup in createPostConnection: method, input and
 * output enabled, caching off, fixed timeouts and a Content-Type. Each public builder then adds
 * the headers for one kind of API. The MAPI builder sends JSON with a Bearer token, the cached
 * UUID and an Enc-Mode header. The OAuth and non-auth builders send form data, and
 * createUrlEncodeFormData builds the body they expect. Changing a default in createPostConnection
 * changes it for every builder.
 */
package com.welbelor.mocaa;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Builds POST connections for HttpRequestExecutor. They are returned unconnected, so callers can
 * still add headers; the executor writes the body and reads the reply.
 */
class ConnectionFactory {
    /**
     * Both timeouts are in milliseconds: up to 15 s to open the socket and up to 30 s of read
     * silence before the connection gives up.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final String CONTENT_TYPE_JSON = "application/json; charset=UTF-8";
    private static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded; charset=UTF-8";

    private static HttpURLConnection createPostConnection(String url, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        // setDoOutput(true) lets the executor write a body through getOutputStream;
        // HttpURLConnection rejects that call when output is disabled.
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Content-Type", contentType);
        return connection;
    }

    /**
     * The server derives the body key from the Bearer token and the UUID header, as for the
     * Retrofit calls to the same host.
     */
    static HttpURLConnection createConnectionForMAPIApi(String url, String accessToken) throws IOException {
        HttpURLConnection connection = createPostConnection(url, CONTENT_TYPE_JSON);
        // A null token becomes an empty string, so the header is sent as "Bearer " rather than
        // "Bearer null".
        connection.setRequestProperty("Authorization", "Bearer " + StringUtil.nullToEmpty(accessToken));
        connection.setRequestProperty("UUID", StringUtil.nullToEmpty(MocaaDevice.getCachedUUID()));
        connection.setRequestProperty("Enc-Mode", "AESGCM");
        return connection;
    }

    static HttpsURLConnection createConnectionForOAuth(String url) throws IOException {
        // The cast requires an https URL; an http URL opens a plain HttpURLConnection, and the
        // cast then throws ClassCastException.
        HttpsURLConnection connection = (HttpsURLConnection) createPostConnection(url, CONTENT_TYPE_FORM);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    static HttpURLConnection createConnectionForOAuthApi(String url, String accessToken) throws IOException {
        HttpURLConnection connection = createPostConnection(url, CONTENT_TYPE_FORM);
        connection.setRequestProperty("Authorization", "Bearer " + StringUtil.nullToEmpty(accessToken));
        return connection;
    }

    static HttpURLConnection createConnectionNonAuthApi(String url) throws IOException {
        return createPostConnection(url, CONTENT_TYPE_FORM);
    }

    /**
     * Joins the entries as key=value pairs separated by '&' and URL-encodes both sides as UTF-8,
     * in the map's iteration order. A null value is sent as empty, so {a=1, b=null} gives
     * "a=1&b=", and an empty map gives "".
     */
    static String createUrlEncodeFormData(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(CryptoUtil.urlEncodeUtf8(entry.getKey()))
                    .append('=')
                    .append(CryptoUtil.urlEncodeUtf8(StringUtil.nullToEmpty(entry.getValue())));
        }
        return builder.toString();
    }
}
