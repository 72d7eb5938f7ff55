// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/MarlinPlayer (its ID3 renderer).
package com.google.android.exoplayer.metadata;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;

/**
 * Renders timed metadata. No source carries metadata tracks in the plain engine (nothing is
 * demuxed), so the renderer has no tracks and onMetadata is not called.
 */
public class MetadataTrackRenderer<T> extends TrackRenderer {

    public interface MetadataRenderer<T> {
        void onMetadata(T metadata);
    }

    public MetadataTrackRenderer(SampleSource source, MetadataParser<T> metadataParser,
                                 MetadataRenderer<T> metadataRenderer, Looper metadataRendererLooper) {
        super(source, AdaptationSet.TYPE_UNKNOWN, null);
    }
}
