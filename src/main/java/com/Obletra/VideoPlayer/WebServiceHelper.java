package com.Obletra.VideoPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * WebServiceHelper
 * deals with web aspects that are needed for the ObletraMediaPlayer,
 * like creating and correcting urls and reading streams.
 */
public class WebServiceHelper {

    private static final String TAG = "WebServiceHelper";

    /**
     * this gets the proper url to be used in the player
     * @param urlString string that you want to be converted into a URL
     * @return
     * <p>
     * This function returns a {@link URL} generated from urlString, or null if it is malformed.
     * </p>
     */
    public static URL createURL(String urlString) {
        // Callers must check for null: a malformed string is logged at error level and null is
        // returned instead of an exception.
        URL createdUrl = null;
        try {
            createdUrl = new URL(urlString);
        } catch (MalformedURLException mue) {
            ObletraLog.e("ObletraMediaPlayer", "Url exception: " + mue.getMessage());
        }

        return createdUrl;
    }

    /**
     * stripIpOffUrl
     * This is used to grab the url up until the first slash after the scheme
     * @param ipUrl The url you would like an index to grab ips from
     * @return
     * <p>
     * This function returns a String.
     * </p>
     */
    public static String stripIpOffUrl(String ipUrl) {
        // The host is the first string after the "http://". A url with no slash after it is
        // returned whole.
        int slashIndex = ipUrl.indexOf('/', 8);
        return slashIndex < 0 ? ipUrl : ipUrl.substring(0, slashIndex);
    }

    /**
     * Replaces the protocol, host and port of the contentUrl with the ones
     * of the baseUrl, keeping the file part of the contentUrl.
     * @param contentUrl The content URL to correct
     * @param baseUrl Base URL which SDK was initialized with
     * @return
     * <p>
     * Returns the corrected url, or the contentUrl if it could not be corrected.
     * </p>
     */
    public static String correctBaseUrl(String contentUrl, String baseUrl) {
        String correctedUrl = contentUrl;
        try {
            URL url = new URL(correctedUrl);
            String protocol = url.getProtocol();
            String host = url.getHost();
            // -1 tells URL to use the protocol's default port. When baseUrl is null or empty, the
            // port of contentUrl, explicit or -1, is kept.
            int port = url.getPort();
            // getFile keeps both path and query. A "#" fragment is not part of it and is dropped.
            String file = url.getFile();

            // Protocol, host and port all come from baseUrl together. If baseUrl is malformed, the
            // whole correction is abandoned and contentUrl is returned unchanged.
            if(baseUrl != null && !baseUrl.isEmpty()) {
                URL baseUrlObj = new URL(baseUrl);
                protocol = baseUrlObj.getProtocol();
                host = baseUrlObj.getHost();
                port = baseUrlObj.getPort();
            }

            url = new URL(protocol, host, port, file);
            correctedUrl = url.toString();
        } catch (MalformedURLException mue) {
            ObletraLog.i(TAG, "correctBaseUrl exception: " + mue.getMessage());
        }
        return correctedUrl;
    }

    /**
     * Translates a stream into a string.
     * @param stream The {@link InputStream} to read.
     * @param bufferSize The Integer buffer size.
     * @return
     * <p>
     * Returns stream in the form of a string.
     * </p>
     */
    public static String StreamToString(InputStream stream, int bufferSize) {

        ObletraLog.i(TAG, "StringToStream called");

        int n;
        // bufferSize must be at least 1: with a zero-length buffer, read returns 0 and the loop
        // never reaches -1. The stream is not closed here, so the caller still owns it.
        byte[] buffer = new byte[bufferSize];
        ByteArrayOutputStream string = new ByteArrayOutputStream();
        try {
            while ((n = stream.read(buffer)) != -1) {
                string.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // On IOException, the text read up to that point is returned.
            ObletraLog.i(TAG, "StreamToString exception: " + e.getMessage());
        }
        // The bytes are decoded once, with the platform default charset, so a character split
        // across two reads stays whole.
        return string.toString();
    }

    /**
     * GETs the url and returns the body of a 200 response, or null on any failure. It blocks, so
     * it runs off the UI thread.
     */
    public static String getBody(String url) {
        URL bodyUrl = WebServiceHelper.createURL(url);
        if (bodyUrl == null) {
            return null;
        }

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) bodyUrl.openConnection();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                ObletraLog.e(TAG, "getBody did not receive 200 response. Response code: " + responseCode);
                return null;
            }
            InputStream stream = new BufferedInputStream(urlConnection.getInputStream());
            return WebServiceHelper.StreamToString(stream, 10000);
        } catch (IOException e) {
            ObletraLog.e(TAG, "getBody exception: " + e.getMessage());
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
