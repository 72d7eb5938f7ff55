// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/MarlinPlayer, Cenc/CencUtils, Cenc/TextTrackUtils, MediaPlayerWrapper,
// CustomControls, PlayerView. A plain engine: it decodes nothing, its position follows the clock.
package com.google.android.exoplayer;

/**
 * A player that takes its renderers in {@link #prepare}, reports the tracks their sources carry and
 * plays them on the clock. Listeners are told on the looper of the thread that made the player.
 */
public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /** Track index that turns a renderer off. */
    int TRACK_DISABLED = -1;

    /** A duration or position that is not known. */
    long UNKNOWN_TIME = -1;

    final class Factory {
        private Factory() {
        }

        /**
         * @param rendererCount the most renderers prepare will get
         * @param minBufferMs not used: the plain engine loads each track's media whole
         * @param minRebufferMs not used, as minBufferMs
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            // In ExoPlayer these two set how much media must be buffered before playback starts or
            // resumes, after a seek (minBufferMs) or after a rebuffer (minRebufferMs); here they
            // have no effect.
            return new ExoPlayerImpl(rendererCount);
        }
    }

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    /** Something that takes messages sent through {@link #sendMessage}. */
    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    void prepare(TrackRenderer... renderers);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getTrackCount(int rendererIndex);

    MediaFormat getTrackFormat(int rendererIndex, int trackIndex);

    void setSelectedTrack(int rendererIndex, int trackIndex);

    int getSelectedTrack(int rendererIndex);

    /** The looper the player runs on: that of the thread that made it. */
    android.os.Looper getPlaybackLooper();

    void seekTo(long positionMs);

    long getCurrentPosition();

    long getDuration();

    long getBufferedPosition();

    int getBufferedPercentage();

    void release();
}
