/*
 * Builds and owns an ExoPlayer that plays an HLS stream's video, audio and ID3 metadata, plus
 * subtitles read from a DASH manifest. The constructor creates the player with four renderer
 * slots. setupExoPlayer is called once the playlist and MPD are at hand. It wires one HLS sample
 * source into the video, audio and metadata renderers, gets the text renderer from TextTrackUtils,
 * and prepares the player. It then attaches the surface, turns subtitles off and starts playback.
 * Renderer events go through wrapper listeners around those in ExoPlayerEventListeners, and an
 * error message on the handler releases the player.
 */
package com.Obletra.VideoPlayer.Cenc;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.Obletra.VideoPlayer.Models.ExoPlayerEventListeners;
import com.Obletra.VideoPlayer.ObletraLog;
import com.Obletra.VideoPlayer.VideoPlayer;
import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.metadata.id3.Id3Parser;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.util.List;

public class MarlinPlayer {
	private static final String TAG = "MarlinPlayer";

	/**
	 * Message codes for the handler from getHandler, numbered 1 to 4. Only MSG_ERROR (4) is acted
	 * on there.
	 */
	public static final int MSG_PREPARED = 1;
	public static final int MSG_STATE_CHANGED = MSG_PREPARED + 1;
	public static final int MSG_SET_PLAY_WHEN_READY_ACK = MSG_STATE_CHANGED + 1;
	public static final int MSG_ERROR = MSG_SET_PLAY_WHEN_READY_ACK + 1;

	/**
	 * Renderer indexes that match the order of the renderers given to prepare (video 0, audio 1,
	 * text 2, metadata 3), so TYPE_TEXT selects the subtitle renderer when tracks are switched.
	 */
	public static final int TYPE_VIDEO = 0;
	public static final int TYPE_AUDIO = 1;
	public static final int TYPE_TEXT = 2;
	public static final int TYPE_METADATA = 3;

	/**
	 * Must equal the number of renderers passed to prepare, which is four.
	 */
	private static final int RENDERER_COUNT = 4;
	/**
	 * 64 KiB per allocation. With 256 segments, the HLS sample source may buffer 65,536 × 256 =
	 * 16,777,216 bytes (16 MiB).
	 */
	private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
	private static final int BUFFER_SEGMENTS = 256;
	private static final int MAX_DROPPED_FRAME_COUNT_TO_NOTIFY = 50;
	private static final long ALLOWED_JOINING_TIME_MS = 5000;

	private ExoPlayer _player;
	private Context _context;
	private Surface _surface;
	private TextView[] _captionViews;
	private final String _userAgent;
	private VideoPlayer.ErrorListener _errorListener;
	private ExoPlayerEventListeners _exoPlayerEventListeners;

	public MarlinPlayer(Context context, Surface surface, TextView[] captionViews, VideoPlayer.ErrorListener errorListener, ExoPlayerEventListeners exoPlayerEventListeners) {
		_context = context;
		_surface = surface;
		_captionViews = captionViews;
		_errorListener = errorListener;
		// A null listener set is replaced with an empty one, so the getter calls in setupExoPlayer
		// always have an object to call on.
		_exoPlayerEventListeners = exoPlayerEventListeners == null ? new ExoPlayerEventListeners() : exoPlayerEventListeners;

		_userAgent = CencUtils.getUserAgent(_context, "ObletraMediaPlayer");
		// Four renderers, with 1000 ms of media needed before playback starts and 5000 ms needed
		// to resume after a rebuffer.
		_player = ExoPlayer.Factory.newInstance(RENDERER_COUNT, 1000, 5000);
	}

	public ExoPlayer getExoPlayer() {
		return _player;
	}

	public void setupExoPlayer(HlsPlaylist hlsPlaylist, MediaPresentationDescription mpd, String streamUrl) {
		ObletraLog.d(TAG, "setupExoPlayer() called");

		// Below API 16 the error is reported and nothing is built, so the player is never
		// prepared.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			_errorListener.onError("Only Android version 4.1+ is supported", false, false);
			return;
		}

		// The handler binds to the calling thread's looper, so this method must run on a thread
		// that has one. The bandwidth meter, sample source and renderers deliver their events
		// through it.
		Handler mainHandler = getHandler();

		DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
		// One meter is shared: the data source reports its transfers to it, and the chunk source
		// reads its estimate when choosing a variant.
		DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, new BandwidthMeterEventListener(_exoPlayerEventListeners.getBandwidthMeterEventListener()));
		DefaultUriDataSource dataSource = new DefaultUriDataSource(_context, bandwidthMeter, _userAgent);

		DefaultHlsTrackSelector trackSelector = DefaultHlsTrackSelector.newDefaultInstance(_context);
		PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();
		HlsChunkSource chunkSource = new HlsChunkSource(true, dataSource, hlsPlaylist,
		                                                            trackSelector, bandwidthMeter
		                                                           , timestampAdjusterProvider, 5000, 20000);
		// This single source feeds the video, audio and metadata renderers. TYPE_VIDEO (0) is the
		// source id reported to HlsSampleSourceEventListener.
		HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
		                                                   BUFFER_SEGMENT_SIZE * BUFFER_SEGMENTS, mainHandler
		                                                  , new HlsSampleSourceEventListener(), TYPE_VIDEO);

		MediaCodecVideoTrackRenderer videoRenderer = getVideoTrackRenderer(sampleSource, mainHandler);
		MediaCodecAudioTrackRenderer audioRenderer = getAudioTrackRenderer(sampleSource, mainHandler);

		MetadataTrackRenderer.MetadataRenderer<List<Id3Frame>> id3Renderer = getMetadataRenderer();
		// Metadata is delivered on the player's playback looper, so onMetadata runs on the
		// playback thread rather than the main thread.
		MetadataTrackRenderer<List<Id3Frame>> id3MetadataTrackRenderer = new MetadataTrackRenderer<>(sampleSource, new Id3Parser(), id3Renderer, _player.getPlaybackLooper());

		// Subtitles come from the MPD through a separate DASH source that shares this load
		// control.
		TextTrackRenderer textRenderer = TextTrackUtils.getTextTrackRenderer(mpd, _captionViews, loadControl, mainHandler, _userAgent, _context, _exoPlayerEventListeners);

		_player.prepare(videoRenderer, audioRenderer, textRenderer, id3MetadataTrackRenderer);

		//Send MediaCodecVideoTrackRenderer MSG_SET_SURFACE message to render video to the user
		_player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, _surface);

		//Disable the Captions until the user turns them on
		TextTrackUtils.disableSubtitles(_player, TYPE_TEXT);
		// Playback begins as soon as enough media is buffered, with no separate play call.
		_player.setPlayWhenReady(true);
	}
	private MediaCodecVideoTrackRenderer getVideoTrackRenderer(
			HlsSampleSource sampleSource, Handler mainHandler) {
		// Scales the video to fit the surface, allows up to 5000 ms for joining, and reports
		// dropped frames once 50 have built up.
		return new MediaCodecVideoTrackRenderer(_context, sampleSource, MediaCodecSelector.DEFAULT,
		                                        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, ALLOWED_JOINING_TIME_MS
		                                       , mainHandler, new VideoTrackEventListener(_exoPlayerEventListeners.getMediaCodecVideoTrackRendererEventListener())
		                                       , MAX_DROPPED_FRAME_COUNT_TO_NOTIFY);
	}

	private MediaCodecAudioTrackRenderer getAudioTrackRenderer(
			HlsSampleSource sampleSource, Handler mainHandler) {
		// No DRM session manager is given. Output goes to the music audio stream, using
		// AudioCapabilities read from the context.
		return new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT,
		                                        null, true, mainHandler
		                                       , new AudioTrackEventListener(_exoPlayerEventListeners.getMediaCodecAudioTrackRendererEventListener())
		                                       , AudioCapabilities.getCapabilities(_context), AudioManager.STREAM_MUSIC);
	}

	@NonNull
	private MetadataTrackRenderer.MetadataRenderer<List<Id3Frame>> getMetadataRenderer() {
		// Only logs that metadata arrived; the ID3 frames are not read.
		return new MetadataTrackRenderer.MetadataRenderer<List<Id3Frame>>() {
			@Override
			public void onMetadata(List<Id3Frame> metadata) {
				ObletraLog.d(TAG, "onMetadata() called");
			}
		};
	}

	@NonNull
	private Handler getHandler() {
		return new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Every message is logged before the switch, including those the switch does not
				// handle.
				ObletraLog.i(TAG, String.format("handleMessage: %s", msg.toString()));
				switch (msg.what) {
					case MSG_ERROR:
						// When the payload is not an ExoPlaybackException, this returns false and
						// leaves the message unhandled.
						if (!(msg.obj instanceof ExoPlaybackException)) {
							return false;
						}

						ExoPlaybackException err = (ExoPlaybackException) msg.obj;
						// Reports the error text to the error listener and then releases the
						// player, so this instance cannot play again. Returning true marks the
						// message handled.
						_errorListener.onError(err.getMessage(), false, true);
						_player.release();
						return true;
				}
				return false;
			}
		});
	}
}
