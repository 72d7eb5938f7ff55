// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer (declared), MediaPlayerWrapper (caught). The plain session supports its scheme,
// so nothing throws it.
package com.google.android.exoplayer.drm;

public final class UnsupportedDrmException extends Exception {
}
