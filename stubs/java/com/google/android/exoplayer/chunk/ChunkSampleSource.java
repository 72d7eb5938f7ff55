// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/TextTrackUtils, Cenc/ChunkSampleSourceEventListener.
package com.google.android.exoplayer.chunk;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The tracks of one ChunkSource, for one renderer. Enabling a track loads its media whole from the
 * chunk source's URL on a background thread; the events are posted on the event handler.
 */
public class ChunkSampleSource implements SampleSource {

    public interface EventListener extends BaseChunkSampleSourceEventListener {
    }

    // The load's type (media), trigger (first load of the track) and length (not known in advance).
    private static final int TYPE_MEDIA = 1;
    private static final int TRIGGER_INITIAL = 1;
    private static final long LENGTH_UNKNOWN = -1;

    private final ChunkSource chunkSource;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;
    // Bumped by every load and cancel; a load finishing under an older id was canceled.
    private int loadId;

    /**
     * The load control and buffer size contribution are ignored here; ExoPlayer's
     * ChunkSampleSource registers with the load control and loads chunk by chunk within that
     * buffer budget.
     */
    public ChunkSampleSource(ChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
                             Handler eventHandler, EventListener eventListener, int eventSourceId) {
        this.chunkSource = chunkSource;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    @Override
    public List<Format> getFormats(int trackType) {
        return chunkSource.getFormats();
    }

    @Override
    public long getDurationMs() {
        return chunkSource.getDurationMs();
    }

    @Override
    public Map<UUID, byte[]> getDrmInitData(int trackType, int track) {
        return chunkSource.getDrmInitData(track);
    }

    @Override
    public void load(int trackType, int track, final Handler handler, final LoadCallback callback) {
        final int id = ++loadId;
        final Format format = chunkSource.getFormats().get(track);
        final String url = chunkSource.getMediaUrl(track);
        final long durationMs = chunkSource.getDurationMs();
        if (url == null) {
            handler.post(() -> {
                if (id == loadId) {
                    post(() -> eventListener.onDownstreamFormatChanged(eventSourceId, format, TRIGGER_INITIAL, 0));
                    callback.onLoaded(null);
                }
            });
            return;
        }
        // The whole track comes in one load, reported as a single chunk from 0 to the duration, so
        // onUpstreamDiscarded is never sent; ExoPlayer's source loads and reports each chunk
        // separately.
        new Thread(() -> {
            long startMs = SystemClock.elapsedRealtime();
            post(() -> eventListener.onLoadStarted(eventSourceId, LENGTH_UNKNOWN, TYPE_MEDIA, TRIGGER_INITIAL, format,
                    0, durationMs));
            try {
                byte[] data = chunkSource.getDataSource().load(url);
                handler.post(() -> onLoaded(id, format, durationMs, startMs, data, callback));
            } catch (IOException e) {
                handler.post(() -> {
                    if (id != loadId) {
                        post(() -> eventListener.onLoadCanceled(eventSourceId, 0));
                        return;
                    }
                    post(() -> eventListener.onLoadError(eventSourceId, e));
                    callback.onLoadError(e);
                });
            }
        }, "ChunkSampleSource:" + eventSourceId).start();
    }

    @Override
    public void cancelLoad(int trackType) {
        loadId++;
    }

    private void onLoaded(int id, Format format, long durationMs, long startMs, byte[] data, LoadCallback callback) {
        if (id != loadId) {
            post(() -> eventListener.onLoadCanceled(eventSourceId, data.length));
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        post(() -> eventListener.onLoadCompleted(eventSourceId, data.length, TYPE_MEDIA, TRIGGER_INITIAL, format, 0,
                durationMs, nowMs, nowMs - startMs));
        post(() -> eventListener.onDownstreamFormatChanged(eventSourceId, format, TRIGGER_INITIAL, 0));
        callback.onLoaded(data);
    }

    private void post(Runnable event) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(event);
        }
    }
}
