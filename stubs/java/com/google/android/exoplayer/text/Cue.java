// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/TextTrackUtils (Cue.text) and flixtercaptions/ObletraCaptionManager (text and times).
package com.google.android.exoplayer.text;

/** One subtitle cue: its text (lines separated by "\n") and when it shows, in ms. */
public class Cue {

    public final CharSequence text;
    public final long startMs;
    public final long endMs;

    public Cue(CharSequence text, long startMs, long endMs) {
        this.text = text;
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
