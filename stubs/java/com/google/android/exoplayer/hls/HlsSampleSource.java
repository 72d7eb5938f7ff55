// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/MarlinPlayer, Cenc/HlsSampleSourceEventListener.
package com.google.android.exoplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.chunk.BaseChunkSampleSourceEventListener;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One HLS stream shared by the video, audio and metadata renderers: the video renderer gets a track
 * per selected variant, the audio renderer one track for the stream's sound, others none. With no
 * segment loading, a track is ready as soon as it is enabled.
 */
public class HlsSampleSource implements SampleSource {

    public interface EventListener extends BaseChunkSampleSourceEventListener {
    }

    private static final int TRIGGER_INITIAL = 1;
    private static final Format AUDIO = new Format("audio", "audio/mp4a-latm", Format.NO_VALUE, Format.NO_VALUE,
            Format.NO_VALUE, Format.NO_VALUE, null);

    private final HlsChunkSource chunkSource;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;

    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
                           Handler eventHandler, EventListener eventListener, int eventSourceId) {
        this.chunkSource = chunkSource;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    @Override
    public List<Format> getFormats(int trackType) {
        if (trackType == AdaptationSet.TYPE_VIDEO) {
            return chunkSource.variants;
        }
        return trackType == AdaptationSet.TYPE_AUDIO && !chunkSource.variants.isEmpty()
                ? Collections.singletonList(AUDIO) : Collections.emptyList();
    }

    @Override
    public long getDurationMs() {
        return chunkSource.durationMs;
    }

    @Override
    public Map<UUID, byte[]> getDrmInitData(int trackType, int track) {
        return null;
    }

    @Override
    public void load(int trackType, int track, Handler handler, final LoadCallback callback) {
        final Format format = getFormats(trackType).get(track);
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(() -> eventListener.onDownstreamFormatChanged(eventSourceId, format, TRIGGER_INITIAL, 0));
        }
        handler.post(() -> callback.onLoaded(null));
    }

    @Override
    public void cancelLoad(int trackType) {
    }
}
