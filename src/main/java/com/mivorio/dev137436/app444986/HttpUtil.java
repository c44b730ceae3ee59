package com.mivorio.dev137436.app444986;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods for HTTP connections
 */
final class HttpUtil
{
    /**
     * Takes the charset value after an optional opening quote, up to a quote, semicolon or space:
     * 'text/html; charset="UTF-8"' gives UTF-8.
     */
    private static final Pattern CHARSET = Pattern.compile(";\\s*charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Opens and connects an HTTP connection
     *
     * @param userAgent The User-Agent header, or null for the default one
     * @return The connection, or null if the URL is not an HTTP URL
     */
    static HttpURLConnection open(String url, String accept, String userAgent, int connectTimeoutMillis,
            int readTimeoutMillis) throws IOException
    {
        final URLConnection con = new URL(url).openConnection();
        // HTTPS connections subclass HttpURLConnection and pass; file: or ftp: URLs return null.
        if (!(con instanceof HttpURLConnection)) return null;

        final HttpURLConnection http = (HttpURLConnection) con;
        http.setConnectTimeout(connectTimeoutMillis);
        http.setReadTimeout(readTimeoutMillis);
        http.setRequestProperty("Accept", accept);
        if (userAgent != null) {
            http.setRequestProperty("User-Agent", userAgent);
        }
        // The timeouts are set before connect() so they apply to it.
        http.connect();
        return http;
    }

    /**
     * @return <code>true</code> if the response's Content-Type, without its parameters, is one of the given types
     */
    static boolean hasContentType(URLConnection con, List<String> contentTypes)
    {
        final String contentType = con.getContentType();
        // 'Audio/MPEG; charset=x' becomes "audio/mpeg", so list entries must be lowercase to
        // match.
        return contentType != null
                && contentTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /**
     * Gives the charset to read the response body with
     *
     * @return The charset the Content-Type names, or the given default
     */
    static String getCharset(HttpURLConnection con, String defaultCharset)
    {
        final String contentType = con.getContentType();
        // With no Content-Type the empty string finds nothing, so the default is returned.
        final Matcher m = CHARSET.matcher(contentType != null ? contentType : "");
        return m.find() ? m.group(1) : defaultCharset;
    }

    /**
     * Reads the response body into memory, up to about bufferSize bytes
     */
    static ByteArrayInputStream openStream(HttpURLConnection con, int bufferSize) throws IOException
    {
        final InputStream in = con.getInputStream();
        try {
            // The whole body is held in memory; the stream is closed even when reading fails.
            return new ByteArrayInputStream(FileUtil.readBytes(in, bufferSize));
        } finally {
            in.close();
        }
    }
}
