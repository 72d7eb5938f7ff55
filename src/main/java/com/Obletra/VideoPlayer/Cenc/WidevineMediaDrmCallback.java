/*
 * Answers the DRM session's provisioning and license requests over HTTP. Provisioning appends the
 * signed request to the request's default URL and posts with no body. Key requests post the
 * request data, with a portal header, to the request's URL or to the constructor's license URL,
 * through a private executePost that returns the body plus an error flag. When the license server
 * reports an error, an ExoPlaybackException is sent to the handler as message 4, and the response
 * bytes are still returned to the session.
 */
package com.Obletra.VideoPlayer.Cenc;

import android.os.Handler;
import android.text.TextUtils;

import com.Obletra.VideoPlayer.ObletraLog;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.drm.ExoMediaDrm;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Handles provisioning and key requests for protected content.
 */
public class WidevineMediaDrmCallback implements MediaDrmCallback {

    private static final String TAG = "MediaDrmCallback";

    private String _licenseUrl;
    private String _portalId;
    /**
     * Receives error messages from executeKeyRequest; it must be non-null whenever a license
     * request can fail.
     */
    private Handler _eventHandler;

    /**
     * <p>Constructor.</p>
     *
     * @param licenseUrl license url used when the key request carries none.
     * @param portalId customer portal Id.
     * @param errorListener handler to notify when an error occurs.
     */
    public WidevineMediaDrmCallback(String licenseUrl, String portalId, Handler errorListener) {
        _licenseUrl = licenseUrl;
        _portalId = portalId;
        _eventHandler = errorListener;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception {
        ObletraLog.i(TAG, "executeProvisionRequest() called");
        // The request bytes are decoded with the platform default charset and joined with '&', so
        // the default URL needs an existing query part for this to form a valid parameter.
        String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData(), Charset.defaultCharset());
        ObletraLog.d(TAG, "Provision request url: " + url);
        // No body and no headers are sent; the whole request travels in the URL.
        return Util.executePost(url, null, null);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception {
        CencLicenseResult cencLicenseResult;
        String url = request.getDefaultUrl();

        // A non-Widevine scheme is only logged; the request is still sent the same way.
        if (!uuid.equals(StreamingDrmSessionManager.WIDEVINE_UUID)) {
            ObletraLog.v(TAG, "Non Widevine request received.");
        }

        // A null or empty default URL falls back to the constructor's license URL.
        if (TextUtils.isEmpty(url)) {
            url = _licenseUrl;
        }

        Map<String, String> headers = new HashMap<String, String>();
        // The portal Id travels as the value of this request header on every license request.
        headers.put("SWANKPORTAL", _portalId);

        ObletraLog.v(TAG, String.format("Widevine License Url: %s", url));
        cencLicenseResult = executePost(url, request.getData(), headers);

        // Only a status of 400 or above sets the error flag; the body is returned either way, so
        // the session also receives the error body.
        if (cencLicenseResult.isError()) {
            int obletraStatusCodeValue = cencLicenseResult.getObletraResult();
            // A positive server code is shown as is, e.g. 12 gives "Error Code 12"; zero or
            // negative becomes the fixed 699.
            if (obletraStatusCodeValue > 0) {
                // Specific error code reported by the server.
                ObletraLog.d(TAG, String.format("ObletraStatusCode value is %d", obletraStatusCodeValue));
                ExoPlaybackException exception = new ExoPlaybackException(String.format("Error Starting Video: Error Code %d", obletraStatusCodeValue));
                _eventHandler.obtainMessage(4, exception).sendToTarget();
            } else {
                // No usable status code. Create custom error.
                ObletraLog.d(TAG, "ObletraStatusCode value is unknown. 699.");
                ExoPlaybackException exception = new ExoPlaybackException("Error Starting Video: Error Code 699");
                _eventHandler.obtainMessage(4, exception).sendToTarget();
            }
        }

        return cencLicenseResult.getResponse();
    }

    /**
     * Returns the status-based error flag together with the full response body instead of throwing
     * on HTTP errors; connection or read failures still throw IOException.
     */
    private static CencLicenseResult executePost(String url, byte[] data, Map<String, String> requestProperties) throws IOException {

        boolean isError;
        InputStream inputStream;
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("POST");
            // Output is enabled only when there is a body to write; a null body sends a POST with
            // no content.
            urlConnection.setDoOutput(data != null);
            urlConnection.setDoInput(true);

            if (requestProperties != null) {
                for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
                    urlConnection.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
                }
            }

            // Write the request body, if there is one.
            if (data != null) {
                OutputStream out = urlConnection.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }

            // Read and return the response body.
            int responseCode = urlConnection.getResponseCode();
            // For example, 403 marks an error and reads the error stream, while 200 reads the
            // normal input stream.
            isError = responseCode >= 400;
            inputStream = isError ? urlConnection.getErrorStream() : urlConnection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The body is copied in 1024-byte chunks until read returns -1, so any response
                // length is collected.
                byte[] buffer = new byte[1024];
                int bytesRead;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }

                return new CencLicenseResult(isError, out.toByteArray());
            } finally {
                inputStream.close();
            }

        } finally {
            // Disconnecting in finally releases the connection even when writing or reading
            // throws.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
