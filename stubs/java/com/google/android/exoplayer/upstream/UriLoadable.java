// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/ManifestFetcherUtils (the parsers handed to ManifestFetcher).
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public interface UriLoadable {

    interface Parser<T> {
        /** @param connectionUrl the URL the stream was loaded from, for resolving relative URLs */
        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }
}
