// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/MarlinPlayer (MediaCodecSelector.DEFAULT). The plain engine decodes nothing.
package com.google.android.exoplayer;

public final class MediaCodecSelector {

    /**
     * Selects no decoder in this stub, unlike ExoPlayer's DEFAULT, which looks one up through
     * MediaCodecUtil.
     */
    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();

    private MediaCodecSelector() {
    }
}
