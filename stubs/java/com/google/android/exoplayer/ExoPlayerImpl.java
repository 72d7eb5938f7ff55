// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// the ExoPlayer calls of Cenc/CencPlayer, Cenc/MarlinPlayer, Cenc/CencUtils, Cenc/TextTrackUtils,
// MediaPlayerWrapper and PlayerView.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.drm.DrmSessionManager;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The plain engine. Everything runs on the looper of the thread that made it: prepare reads the
 * renderers' tracks, each enabled track's media is loaded (and its DRM keys, when protected), the
 * state is READY once all of them are in, and the position then follows SystemClock.elapsedRealtime
 * while playWhenReady is set, up to the duration, where the state becomes ENDED.
 */
final class ExoPlayerImpl implements ExoPlayer {

    private final Handler handler;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final int[] selectedTracks;
    private final Runnable tick = this::onTick;
    private TrackRenderer[] renderers = new TrackRenderer[0];
    private volatile boolean prepared;
    private boolean released;
    private volatile boolean playWhenReady;
    private volatile int state = STATE_IDLE;
    // The position at clockBaseMs (SystemClock.elapsedRealtime).
    private long positionMs;
    private long clockBaseMs;

    ExoPlayerImpl(int rendererCount) {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        selectedTracks = new int[rendererCount];
    }

    @Override
    public void prepare(final TrackRenderer... renderers) {
        if (this.renderers.length > 0 || released || renderers.length > selectedTracks.length) {
            throw new IllegalStateException("Cannot prepare with " + renderers.length + " renderers");
        }
        this.renderers = renderers;
        setState(STATE_PREPARING);
        handler.post(() -> {
            for (TrackRenderer renderer : renderers) {
                renderer.formats = renderer.source.getFormats(renderer.trackType);
            }
            prepared = true;
            setState(STATE_BUFFERING);
            for (int i = 0; i < renderers.length; i++) {
                updateTrack(i);
            }
            updateState();
        });
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void sendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
        // The target's handleMessage runs on that same looper in this stub, where ExoPlayer calls
        // it on its playback thread.
        handler.post(() -> {
            try {
                target.handleMessage(messageType, message);
            } catch (ExoPlaybackException e) {
                onError(e);
            }
        });
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            syncClock();
            this.playWhenReady = playWhenReady;
            notifyState();
            schedule();
        }
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayWhenReadyCommitted();
            }
        });
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getTrackCount(int rendererIndex) {
        return rendererIndex < renderers.length ? renderers[rendererIndex].formats.size() : 0;
    }

    @Override
    public MediaFormat getTrackFormat(int rendererIndex, int trackIndex) {
        Format format = renderers[rendererIndex].formats.get(trackIndex);
        // Only the language and picture size are filled in; ExoPlayer's MediaFormat also carries
        // the track's mime type, bitrate and audio fields.
        return new MediaFormat(format.language, format.width, format.height);
    }

    @Override
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        selectedTracks[rendererIndex] = trackIndex;
        if (prepared && !released && state != STATE_IDLE) {
            updateTrack(rendererIndex);
            updateState();
        }
    }

    @Override
    public int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    @Override
    public Looper getPlaybackLooper() {
        // ExoPlayer returns the looper of its internal playback thread; in this stub it is the
        // looper of the thread that made the player, or the main looper when that thread has none.
        return handler.getLooper();
    }

    @Override
    public void seekTo(long positionMs) {
        long duration = getDuration();
        synchronized (this) {
            this.positionMs = Math.max(0, duration == UNKNOWN_TIME ? positionMs : Math.min(positionMs, duration));
            clockBaseMs = SystemClock.elapsedRealtime();
        }
        for (TrackRenderer renderer : renderers) {
            if (renderer.loaded) {
                renderer.onPosition(this.positionMs);
            }
        }
        if (state == STATE_ENDED) {
            setState(STATE_BUFFERING);
            updateState();
        }
        schedule();
    }

    @Override
    public synchronized long getCurrentPosition() {
        if (!isRunning()) {
            return positionMs;
        }
        // Nothing is decoded, so the position is wall-clock time since the last sync, where
        // ExoPlayer takes it from its renderers' output clock.
        long position = positionMs + SystemClock.elapsedRealtime() - clockBaseMs;
        long duration = getDuration();
        return duration == UNKNOWN_TIME ? position : Math.min(position, duration);
    }

    @Override
    public long getDuration() {
        long duration = UNKNOWN_TIME;
        if (prepared) {
            for (TrackRenderer renderer : renderers) {
                duration = Math.max(duration, renderer.source.getDurationMs());
            }
        }
        return duration;
    }

    /** The duration once every enabled track's media is in, else the position. */
    @Override
    public long getBufferedPosition() {
        long position = getCurrentPosition();
        long duration = getDuration();
        if (duration == UNKNOWN_TIME) {
            return position;
        }
        // The buffered position jumps from the playback position straight to the duration once the
        // last enabled track is loaded, where ExoPlayer reports how far its sources have actually
        // buffered.
        for (TrackRenderer renderer : renderers) {
            if (renderer.enabledTrack != TRACK_DISABLED && !renderer.loaded) {
                return position;
            }
        }
        return duration;
    }

    @Override
    public int getBufferedPercentage() {
        long duration = getDuration();
        return duration <= 0 ? 0 : (int) Math.min(100, getBufferedPosition() * 100 / duration);
    }

    @Override
    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        for (TrackRenderer renderer : renderers) {
            if (renderer.enabledTrack != TRACK_DISABLED) {
                renderer.source.cancelLoad(renderer.trackType);
            }
            if (renderer.drmSessionManager != null) {
                renderer.drmSessionManager.close();
            }
        }
        syncClock();
        state = STATE_IDLE;
    }

    /** Enables the selected track of a renderer, if it changed: loads its media and opens its DRM session. */
    private void updateTrack(int rendererIndex) {
        final TrackRenderer renderer = renderers[rendererIndex];
        final int track = selectedTracks[rendererIndex] < renderer.formats.size()
                ? selectedTracks[rendererIndex] : TRACK_DISABLED;
        if (track == renderer.enabledTrack) {
            return;
        }
        if (renderer.enabledTrack != TRACK_DISABLED) {
            renderer.source.cancelLoad(renderer.trackType);
            renderer.onDisabled();
        }
        renderer.enabledTrack = track;
        renderer.loaded = false;
        renderer.needsKeys = false;
        if (track == TRACK_DISABLED) {
            return;
        }
        Map<UUID, byte[]> drmInitData = renderer.source.getDrmInitData(renderer.trackType, track);
        if (renderer.drmSessionManager != null && drmInitData != null) {
            renderer.needsKeys = true;
            renderer.drmSessionManager.open(drmInitData, this::updateState);
        }
        renderer.source.load(renderer.trackType, track, handler, new SampleSource.LoadCallback() {
            @Override
            public void onLoaded(byte[] data) {
                if (released || state == STATE_IDLE || renderer.enabledTrack != track) {
                    return;
                }
                try {
                    renderer.onLoaded(renderer.formats.get(track), data);
                } catch (IOException e) {
                    onError(e);
                    return;
                }
                renderer.loaded = true;
                renderer.onPosition(getCurrentPosition());
                updateState();
            }

            @Override
            public void onLoadError(IOException e) {
                if (!released && renderer.enabledTrack == track) {
                    onError(e);
                }
            }
        });
    }

    /** READY when every enabled track's media (and keys, when protected) is in, else BUFFERING. */
    private void updateState() {
        if (released || !prepared || state == STATE_IDLE || state == STATE_ENDED) {
            return;
        }
        boolean ready = true;
        for (TrackRenderer renderer : renderers) {
            if (renderer.enabledTrack == TRACK_DISABLED) {
                continue;
            }
            if (renderer.needsKeys) {
                DrmSessionManager<?> drm = renderer.drmSessionManager;
                if (drm.getState() == DrmSessionManager.STATE_ERROR) {
                    onError(drm.getError());
                    return;
                }
                ready &= drm.getState() == DrmSessionManager.STATE_OPENED_WITH_KEYS;
            }
            ready &= renderer.loaded;
        }
        setState(ready ? STATE_READY : STATE_BUFFERING);
    }

    private void onError(Exception e) {
        if (released || state == STATE_IDLE) {
            return;
        }
        final ExoPlaybackException error = e instanceof ExoPlaybackException
                ? (ExoPlaybackException) e : new ExoPlaybackException(e);
        for (TrackRenderer renderer : renderers) {
            if (renderer.enabledTrack != TRACK_DISABLED) {
                renderer.source.cancelLoad(renderer.trackType);
            }
        }
        setState(STATE_IDLE);
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerError(error);
            }
        });
    }

    private void setState(int newState) {
        if (newState != state) {
            syncClock();
            state = newState;
            notifyState();
        }
        schedule();
    }

    private void notifyState() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.state;
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        });
    }

    private boolean isRunning() {
        return playWhenReady && state == STATE_READY;
    }

    private synchronized void syncClock() {
        positionMs = getCurrentPosition();
        clockBaseMs = SystemClock.elapsedRealtime();
    }

    /** While playing, wakes up at the next renderer event (a cue) or at the end. */
    private void schedule() {
        // ExoPlayer's playback thread works its renderers every few milliseconds while playing;
        // this stub wakes only at the earliest renderer event or at the duration, and not at all
        // when both are unknown.
        handler.removeCallbacks(tick);
        if (released || !isRunning()) {
            return;
        }
        long position = getCurrentPosition();
        long next = getDuration();
        for (TrackRenderer renderer : renderers) {
            long time = renderer.loaded ? renderer.getNextEventTimeMs(position) : UNKNOWN_TIME;
            if (time != UNKNOWN_TIME && (next == UNKNOWN_TIME || time < next)) {
                next = time;
            }
        }
        if (next != UNKNOWN_TIME) {
            handler.postDelayed(tick, Math.max(0, next - position));
        }
    }

    private void onTick() {
        long position = getCurrentPosition();
        for (TrackRenderer renderer : renderers) {
            if (renderer.loaded) {
                renderer.onPosition(position);
            }
        }
        long duration = getDuration();
        if (duration != UNKNOWN_TIME && position >= duration) {
            setState(STATE_ENDED);
        } else {
            schedule();
        }
    }
}
