// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/MarlinPlayer (AudioCapabilities.getCapabilities).
package com.google.android.exoplayer.audio;

import android.content.Context;

/** What the device's audio output takes. The plain engine plays no sound, so it asks nothing of it. */
public final class AudioCapabilities {

    private AudioCapabilities() {
    }

    public static AudioCapabilities getCapabilities(Context context) {
        // Always a fresh empty object here; ExoPlayer's reads the supported encodings and channel
        // count from the HDMI audio plug broadcast.
        return new AudioCapabilities();
    }
}
