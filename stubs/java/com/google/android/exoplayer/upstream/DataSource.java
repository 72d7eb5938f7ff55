// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/TextTrackUtils, Cenc/MarlinPlayer (the data sources handed to the chunk sources).
package com.google.android.exoplayer.upstream;

import java.io.IOException;

/** Reads a resource whole. Called on a loading thread. */
public interface DataSource {

    byte[] load(String url) throws IOException;
}
