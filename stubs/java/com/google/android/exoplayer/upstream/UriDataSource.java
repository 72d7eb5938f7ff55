// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/ManifestFetcherUtils (DefaultUriDataSource handed to ManifestFetcher).
package com.google.android.exoplayer.upstream;

/** A data source for any URI scheme. */
public interface UriDataSource extends DataSource {
}
