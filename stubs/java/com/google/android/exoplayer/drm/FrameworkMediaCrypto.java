// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer (the type argument of StreamingDrmSessionManager).
package com.google.android.exoplayer.drm;

/** The media crypto of a framework MediaDrm session. The plain session decrypts nothing. */
public final class FrameworkMediaCrypto {

    private FrameworkMediaCrypto() {
    }
}
