/*
 * Builds and starts an ExoPlayer 1.x pipeline for a parsed DASH manifest, with three renderers for
 * video, audio and text. The constructor creates the player first, because the DRM session manager
 * later needs its playback looper. setupExoPlayer is then called once. It makes one load control
 * and one handler, asks getDrmSessionManager for a Widevine manager (only when the manifest
 * declares protection), and passes that manager to getVideoRenderer and getAudioRenderer so both
 * decrypt through the same session. Internal listeners wrap the caller's ExoPlayerEventListeners.
 * A playback error reaches the ErrorListener and releases the player.
 */
package com.Obletra.VideoPlayer.Cenc;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.widget.TextView;

import com.Obletra.VideoPlayer.Models.ExoPlayerEventListeners;
import com.Obletra.VideoPlayer.ObletraLog;
import com.Obletra.VideoPlayer.VideoPlayer;
import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.dash.DefaultDashTrackSelector;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;

import java.util.Locale;

public class CencPlayer {
    private static final String TAG = "CencPlayer";

    /**
     * These are renderer indices, not stream types. They must match the order video, audio, text
     * in which setupExoPlayer passes renderers to prepare, because getTrackCount(TYPE_AUDIO) and
     * disableSubtitles(_player, TYPE_TEXT) address renderers by that position.
     */
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_TEXT = 2;
    /**
     * Of these codes, only MSG_ERROR is checked by the handler built in setupExoPlayer.
     */
    public static final int MSG_PREPARED = 1;
    public static final int MSG_STATE_CHANGED = 2;
    public static final int MSG_SET_PLAY_WHEN_READY_ACK = 3;
    public static final int MSG_ERROR = 4;

    /**
     * Number of video buffer segments. Each segment has a {@link #BUFFER_SEGMENT_SIZE} bytes buffer
     */
    private static final int VIDEO_BUFFER_SEGMENTS = 200;
    /**
     * Only the DRM-enabled video renderer receives this dropped-frame notification threshold. The
     * plain constructor path does not take it.
     */
    private static final int MAX_DROPPED_FRAME_COUNT_TO_NOTIFY = 50;

    /**
     * Must equal the number of renderers passed to prepare, which is three.
     */
    private static final int RENDERER_COUNT = 3;
    /**
     * Number of audio buffer segments
     */
    private static final int AUDIO_BUFFER_SEGMENTS = 60;
    /**
     * Allowed joining time of 5000 ms. It is given only to the DRM-enabled video renderer.
     */
    private static final long ALLOWED_JOINING_TIME_MS = 5000;
    /**
     * Allocator block size of 64 KiB, which is also the unit of both buffer caps. Video gets 200 ×
     * 65536 = 13,107,200 bytes (12.5 MiB) and audio gets 60 × 65536 = 3,932,160 bytes (3.75 MiB).
     */
    private static final int BUFFER_SEGMENT_SIZE = 65536;

    /**
     * Play clear samples before the keys are available
     */
    private static final boolean PLAY_CLEAR_SAMPLES_WITHOUT_KEYS = true;

    /**
     * Constructor arguments kept for setupExoPlayer. _errorListener is called without a null check
     * there, so it must be non-null whenever setup reports an error.
     */
    private Context _context;
    private Surface _surface;
    private String _licenseUrl;
    private String _portalId;
    private TextView[] _captionViews;
    private VideoPlayer.ErrorListener _errorListener;
    private ExoPlayerEventListeners _exoPlayerEventListeners;
    private final String _userAgent;
    /**
     * Created in the constructor so that getDrmSessionManager can use its playback looper. The
     * handler releases it on a playback error, after which this instance cannot play again.
     */
    private ExoPlayer _player;

    public CencPlayer(Context context, Surface surface, String licenseUrl, String portalId,
                      TextView[] captionViews, VideoPlayer.ErrorListener errorListener,
                      ExoPlayerEventListeners exoPlayerEventListeners) {

        _context = context;
        _surface = surface;
        _licenseUrl = licenseUrl;
        _portalId = portalId;
        _captionViews = captionViews;
        _errorListener = errorListener;
        // A null argument is replaced with a fresh ExoPlayerEventListeners, so the getters used
        // later are never called on null. Each wrapper listener copes with a null delegate itself.
        if (exoPlayerEventListeners != null) {
            ObletraLog.d(TAG, "Additional ExoPlayer event listeners were found. Adding event listeners to ExoPlayer events.");
            _exoPlayerEventListeners = exoPlayerEventListeners;
        } else {
            ObletraLog.d(TAG, "No additional ExoPlayer event listeners were found. Using default event listeners.");
            _exoPlayerEventListeners = new ExoPlayerEventListeners();
        }

        // Computed once and shared by every HTTP data source and by the text renderer builder.
        _userAgent = CencUtils.getUserAgent(_context, "ObletraMediaPlayer");
        // The arguments are three renderers, a 1000 ms minimum buffer before playback starts, and
        // a 5000 ms minimum buffer after a rebuffer.
        _player = ExoPlayer.Factory.newInstance(RENDERER_COUNT, 1000, 5000);
    }

    public ExoPlayer getExoPlayer() {
        return _player;
    }

    /**
     * Call once per instance. Below API 18 it reports through the ErrorListener and returns before
     * preparing, leaving the player idle. It throws UnsupportedDrmException if the Widevine
     * manager cannot be created.
     */
    public void setupExoPlayer(MediaPresentationDescription mediaPresentationDescription) throws UnsupportedDrmException {
        ObletraLog.d(TAG, "setupExoPlayer() called");

        // API 18 (Android 4.3) is the floor because the framework MediaDrm support that the
        // Widevine session manager relies on starts there.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            _errorListener.onError("Only Android version 4.3+ is supported", false, false);
            return;
        }

        //*** Create load control
        LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));

        //*** Create handler
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                ObletraLog.i(TAG, String.format("handleMessage: %s", message.toString()));

                // Only errors carrying an ExoPlaybackException are consumed: the listener is told
                // and the player is released. Returning false leaves every other message to
                // default handling.
                if (message.what == MSG_ERROR && message.obj instanceof ExoPlaybackException) {
                    _errorListener.onError(((ExoPlaybackException) message.obj).getMessage(), false, true);
                    _player.release();
                    return true;
                }
                return false;
            }
        });

        // Our own event listeners wrap the ones provided by the user, so both receive the ExoPlayer events.
        StreamingDrmSessionManager<FrameworkMediaCrypto> drmSessionManager = getDrmSessionManager(mediaPresentationDescription, handler);
        // Video and audio receive the same DRM manager, or null for clear content. Null makes both
        // builders fall back to their minimal renderer constructors.
        MediaCodecVideoTrackRenderer videoRenderer = getVideoRenderer(mediaPresentationDescription, loadControl, handler, drmSessionManager);
        MediaCodecAudioTrackRenderer audioRenderer = getAudioRenderer(mediaPresentationDescription, loadControl, handler, drmSessionManager);
        // The text renderer is built elsewhere but uses the same load control and handler, so all
        // three sample sources draw on one buffer budget.
        TextTrackRenderer textRenderer = TextTrackUtils.getTextTrackRenderer(mediaPresentationDescription, _captionViews, loadControl, handler,
                _userAgent, _context, _exoPlayerEventListeners);

        //***** Create player
        //*** Add renderers
        _player.prepare(videoRenderer, audioRenderer, textRenderer);

        // The surface is delivered after prepare as a message addressed to the video renderer
        // instance.
        _player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, _surface);

        // Subtitles are not displayed initially
        TextTrackUtils.disableSubtitles(_player, TYPE_TEXT);

        // Playback begins on its own once the minimum buffer is reached. No separate play call
        // follows.
        _player.setPlayWhenReady(true);
    }

    /**
     * Returns null for unprotected manifests, which the renderer builders treat as clear playback.
     * The Widevine manager runs on the player's playback looper, gets no extra key-request
     * parameters (the null argument), and posts its events through the shared handler to the
     * wrapped caller listener.
     */
    private StreamingDrmSessionManager<FrameworkMediaCrypto> getDrmSessionManager (MediaPresentationDescription mediaPresentationDescription, Handler handler) throws UnsupportedDrmException {
        StreamingDrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;


        if (CencUtils.isContentProtected(mediaPresentationDescription)) {
            // License requests are built from the license URL and portal id given to the
            // constructor, and use the same handler.
            WidevineMediaDrmCallback customerWidevineDrmCallback = new WidevineMediaDrmCallback(
                    _licenseUrl, _portalId, handler);

            StreamingDrmSessionManagerEventListener streamingDrmSessionManagerListener = new StreamingDrmSessionManagerEventListener(
                        _exoPlayerEventListeners.getStreamingDrmSessionManagerEventListener());

            drmSessionManager = StreamingDrmSessionManager.newWidevineInstance(
                    _player.getPlaybackLooper(),
                    customerWidevineDrmCallback,
                    null,
                    handler,
                    streamingDrmSessionManagerListener);
        }

        return drmSessionManager;
    }

    private MediaCodecVideoTrackRenderer getVideoRenderer(MediaPresentationDescription mediaPresentationDescription,
                                                          LoadControl loadControl, Handler handler,
                                                          StreamingDrmSessionManager<FrameworkMediaCrypto> drmSessionManager)
            throws UnsupportedDrmException {

        // Only the video path measures bandwidth, because its adaptive evaluator needs the
        // estimate. Each sample is also forwarded to the caller's bandwidth listener through the
        // wrapper.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(handler, new BandwidthMeterEventListener(_exoPlayerEventListeners.getBandwidthMeterEventListener()));

        // The meter is attached as the transfer listener, so every video chunk download updates
        // the estimate.
        DefaultHttpDataSource dataSource = new DefaultHttpDataSource(_userAgent, null, bandwidthMeter);

        //***** Create chunk source
        DefaultDashTrackSelector trackSelectorOutput = DefaultDashTrackSelector.newVideoInstance(
                _context, false, false);

        // Caps the starting bitrate at 800 kbps until an estimate exists. It raises quality only
        // with at least 10 s buffered, may lower it with up to 25 s buffered, and keeps 25 s after
        // a discard. It counts 75% of measured bandwidth, so a 4 Mbps estimate allows formats up
        // to 3 Mbps.
        FormatEvaluator evaluator = new FormatEvaluator.AdaptiveEvaluator(bandwidthMeter,
                800000,
                10000,
                25000, 25000, 0.75f);

        // The sample source built on this chunk source is capped at 200 segments. It tags its
        // events with TYPE_VIDEO as the source id, so the shared chunk listener can tell video
        // events from audio events.
        DashChunkSource dashChunkSourceVideo = new DashChunkSource(mediaPresentationDescription,
                trackSelectorOutput, dataSource, evaluator);

        //***** Create sample source
        ChunkSampleSource sampleSourceVideo = new ChunkSampleSource(dashChunkSourceVideo, loadControl,
                VIDEO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, handler,
                new ChunkSampleSourceEventListener(_exoPlayerEventListeners.getChunkSampleSourceEventListener()),
                TYPE_VIDEO);

        //**** Create track renderer for video
        MediaCodecVideoTrackRenderer videoRenderer;
        // With DRM, the renderer gets the session manager, playback of clear samples before keys
        // arrive, the event wrapper and the dropped-frame threshold. The clear-content form takes
        // no handler or listener, so no video renderer events reach the caller in that case.
        if (drmSessionManager != null) {
            // The detected level is only logged; it does not change how the renderer is built.
            int securityLevel = CencUtils.getWidevineSecurityLevel(drmSessionManager);
            ObletraLog.i(TAG, String.format(Locale.US, "Detected Widevine level %d", securityLevel));
            videoRenderer = new MediaCodecVideoTrackRenderer(_context, sampleSourceVideo, MediaCodecSelector.DEFAULT,
                    MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, ALLOWED_JOINING_TIME_MS, drmSessionManager,
                    PLAY_CLEAR_SAMPLES_WITHOUT_KEYS, handler,
                    new VideoTrackEventListener(_exoPlayerEventListeners.getMediaCodecVideoTrackRendererEventListener()),
                    MAX_DROPPED_FRAME_COUNT_TO_NOTIFY);
        } else {
            videoRenderer = new MediaCodecVideoTrackRenderer(_context, sampleSourceVideo, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        }

        return videoRenderer;
    }

    private MediaCodecAudioTrackRenderer getAudioRenderer(MediaPresentationDescription mediaPresentationDescription,
                                                          LoadControl loadControl, Handler handler,
                                                          StreamingDrmSessionManager<FrameworkMediaCrypto> drmSessionManager)
            throws UnsupportedDrmException {

        //TODO: This needs BandwidthMeter?
        DefaultHttpDataSource dataSource = new DefaultHttpDataSource(_userAgent, null);

        //***** Create chunk source

        //Create a default audio track selector
        DefaultDashTrackSelector trackSelectorOutput = DefaultDashTrackSelector.newAudioInstance();

        // Audio keeps one format instead of adapting. Its data source has no transfer listener, so
        // audio downloads do not affect the video bandwidth estimate.
        FormatEvaluator evaluator = new FormatEvaluator.FixedEvaluator();

        // The audio sample source is capped at 60 segments (3,932,160 bytes) and tags its events
        // with TYPE_AUDIO.
        DashChunkSource dashChunkSourceAudio = new DashChunkSource(mediaPresentationDescription, trackSelectorOutput,
                dataSource, evaluator);

        //**** Create audio sample source
        ChunkSampleSource sampleSourceAudio = new ChunkSampleSource(dashChunkSourceAudio, loadControl,
                AUDIO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, handler,
                new ChunkSampleSourceEventListener(_exoPlayerEventListeners.getChunkSampleSourceEventListener()),
                TYPE_AUDIO);

        //**** Create audio track renderer
        MediaCodecAudioTrackRenderer audioRenderer;
        // As with video, only the protected path gets a handler and the event wrapper. For clear
        // content, the caller's audio listener receives nothing.
        if (drmSessionManager != null) {
            AudioTrackEventListener customerAudioTrackEventListener = new AudioTrackEventListener(
                    _exoPlayerEventListeners.getMediaCodecAudioTrackRendererEventListener());
            audioRenderer = new MediaCodecAudioTrackRenderer(sampleSourceAudio,
                    MediaCodecSelector.DEFAULT, drmSessionManager, PLAY_CLEAR_SAMPLES_WITHOUT_KEYS, handler, customerAudioTrackEventListener);
        } else {
            audioRenderer = new MediaCodecAudioTrackRenderer(sampleSourceAudio,
                    MediaCodecSelector.DEFAULT);
        }

        return audioRenderer;
    }
}
