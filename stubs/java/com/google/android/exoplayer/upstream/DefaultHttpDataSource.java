// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/TextTrackUtils.
package com.google.android.exoplayer.upstream;

import com.google.android.exoplayer.util.Predicate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** GETs a URL with HttpURLConnection and the given User-Agent. A status other than 2xx is an error. */
public class DefaultHttpDataSource implements UriDataSource {

    private static final int TIMEOUT_MS = 8000;

    private final String userAgent;
    private final Predicate<String> contentTypePredicate;
    private final TransferListener listener;

    public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate) {
        this(userAgent, contentTypePredicate, null);
    }

    /** @param contentTypePredicate when not null, a Content-Type it rejects is an error */
    public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate, TransferListener listener) {
        this.userAgent = userAgent;
        this.contentTypePredicate = contentTypePredicate;
        this.listener = listener;
    }

    @Override
    public byte[] load(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", userAgent);
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("Response code " + responseCode + " for " + url);
            }
            String contentType = connection.getContentType();
            if (contentTypePredicate != null && !contentTypePredicate.evaluate(contentType)) {
                throw new IOException("Invalid content type " + contentType + " for " + url);
            }
            if (listener != null) {
                listener.onTransferStart();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    if (listener != null) {
                        listener.onBytesTransferred(read);
                    }
                }
            }
            if (listener != null) {
                listener.onTransferEnd();
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
