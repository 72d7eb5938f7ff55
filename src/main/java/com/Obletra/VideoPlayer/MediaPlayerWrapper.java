package com.Obletra.VideoPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Obletra.VideoPlayer.Cenc.CencPlayer;
import com.Obletra.VideoPlayer.Cenc.MarlinPlayer;
import com.Obletra.VideoPlayer.Helpers.ResolutionHelpers;
import com.Obletra.VideoPlayer.Models.ExoPlayerEventListeners;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.util.PlayerControl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The wrapper registers itself as every MediaPlayer listener in createAndConnectMediaPlayer. On
 * the MediaPlayer path it also serves as the MediaPlayerControl handed to the bottom controls, so
 * the controls' calls come back through the methods below.
 */
public class MediaPlayerWrapper implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener, MediaController.MediaPlayerControl {

    private static final String TAG = "MediaPlayerWrapper";

    /**
     * Set only when the constructor receives an Activity; when it stays null, the keep-screen-on
     * flag is never added.
     */
    private Activity _activity;
    /**
     * Every control method tests this field before _exoPlayer, so whenever both are set, the
     * MediaPlayer is the one that gets driven.
     */
    private MediaPlayer _mediaPlayer;
    private ExoPlayer _exoPlayer;
    /**
     * Written by the loading and buffering message methods without a null check, so it must be set
     * before the first play call.
     */
    private TextView _statusMessageView;
    private Context _context;
    /**
     * Becomes true once a non-zero subtitle index is applied. selectSubtitle tears subtitles down
     * only when this is true and the index is 0.
     */
    protected boolean _subtitlesActive;
    private Drawable _volumeThumbNail;
    private Drawable _subtitleIcon;
    private Drawable _audioLanguageIcon;
    private ImageView _companyLogoImageView;
    private PlayerView _playerView;
    /**
     * Elements whose "src" and "systemLanguage" attributes describe alternative video streams.
     * When set, they take priority in getAudioTracks, and choosing one reloads a different URL.
     */
    private NodeList _videoNodes;
    /**
     * Elements with "src" and "systemLanguage" attributes; node i appears as menu entry i+1
     * because entry 0 is "None".
     */
    private NodeList _subtitleNodes;
    /**
     * Built lazily by initMediaController. setupDashPlayback and the language switch set it to
     * null so the next initialisation builds controls bound to the new player.
     */
    private CustomControls _mediaController;
    private UpperControlsController _upperControlsController;
    private PlaybackCountdownIndicator _playbackCountdownIndicator;
    private VideoPlayer.CompletionListener _completionListener;
    private VideoPlayer.ErrorListener _errorListener;
    private VideoPlayer.SubtitleListener _subtitleListener;
    /**
     * Start offset in milliseconds, always _startTime * 1000; for example, a start of 90 s gives
     * 90000.
     */
    private int _startingPosition;
    private String _url;
    private int _startTime;
    /**
     * Set when a picker dialog opens on a non-touch device. onSystemUIShown consumes it once,
     * hiding the system bars again instead of showing the controls.
     */
    private boolean _ignoreNextResize = false;
    /**
     * 0 means no subtitles; n > 0 means the nth listed subtitle, which is subtitle node n-1 or
     * ExoPlayer text track n-1. setupDashPlayback does not reset it, so a choice carries over to
     * the next item.
     */
    private int _subtitleTrackIndex = 0;
    /**
     * Index into the list returned by getAudioTracks, which has no "None" entry, so 0 is the first
     * stream or language.
     */
    private int _videoTrackIndex = 0;
    /**
     * The y position computed by fixAspectRatio. The dialogs move the view away, and this value
     * puts it back afterwards.
     */
    private float _playerViewY;
    /**
     * Makes fixAspectRatio compute the layout once per item. play(String) and setupDashPlayback
     * clear it, but switchPlayback(String, int) does not.
     */
    private boolean _aspectFixed = false;
    private ExoPlayer.Listener _exoPlayerListener;
    private boolean _dashPlaybackInitialized = false;
    /**
     * Chooses between the upper controls plus countdown indicator (true) and the full control set
     * (false) in showMediaControls and toggleMediaControls.
     */
    private boolean _showVolumeControlOnly;
    /**
     * Set just before a language switch re-requests the manifest. dashReady reads it to keep the
     * requested position instead of applying the near-the-end restart rule, then clears it.
     */
    private boolean _switchingAudioLanguages = false;
    /**
     * Last percentage from onBufferingUpdate. It is reported only while a MediaPlayer exists,
     * because ExoPlayer supplies its own value.
     */
    private int _bufferPercentage = 0;
    /**
     * Language names for the audio menu, used when no video nodes are set. Picking one tears the
     * player down and asks the view for a manifest in that language.
     */
    private List<String> _marlinAudioTracks;
    /**
     * Non-null from the moment a delayed buffering message is scheduled until hideBufferingMessage
     * runs; it also stops a second message being stacked.
     */
    private Runnable _showBufferMessageRunnable;
    private OnExoPlayerCreatedListener onExoPlayerCreatedListener;
    private ExoPlayerEventListeners exoPlayerEventListeners;

    /**
     * Only stores the context and view; no player or control exists until a play overload runs.
     */
    public MediaPlayerWrapper(final Context context, PlayerView playerView) {
        ObletraLog.i(TAG, "MediaPlayerWrapper constructor Called");
        _context = context;
        _playerView = playerView;
        _subtitlesActive = false;

        if (context instanceof Activity) {
            _activity = (Activity) context;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        ObletraLog.i(TAG, "MediaPlayerWrapper surfaceCreated Called");
        if (_mediaPlayer == null) {
            ObletraLog.e(TAG, "surfaceCreated called with null mediaPlayer");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        ObletraLog.i(TAG, "MediaPlayerWrapper surfaceChanged Called");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        ObletraLog.i(TAG, "MediaPlayerWrapper surfaceDestroyed Called");
    }

    public void setStatusMessageView(TextView msgView) {
        _statusMessageView = msgView;
    }

    /**
     * Releases the current MediaPlayer and ExoPlayer, if any.
     */
    private void releaseExistingMediaPlayer(){

        if(_mediaPlayer != null){
            // Both on-screen helpers are unbound from this wrapper before the player goes away;
            // initMediaController binds them again on the next item.
            if (_playbackCountdownIndicator != null) {
                _playbackCountdownIndicator.setMediaPlayerWrapper(null);
            }
            if (_upperControlsController != null) {
                _upperControlsController.setMediaPlayerWrapper(null);
            }
            _mediaPlayer.release();
            _mediaPlayer = null;
            ObletraLog.i(TAG,"MediaPlayer released");
        }

        if (_exoPlayer != null) {
            if(_playbackCountdownIndicator != null){
                _playbackCountdownIndicator.setMediaPlayerWrapper(null);
            }
            if(_upperControlsController != null){
                _upperControlsController.setMediaPlayerWrapper(null);
            }
            // Removing the listener before release means later state changes of this instance no
            // longer reach dashReady or onCompletion.
            _exoPlayer.removeListener(_exoPlayerListener);
            _exoPlayer.release();
            _exoPlayer = null;
            ObletraLog.i(TAG,"ExoPlayer released");
        }
    }

    /**
     * Creates the Android MediaPlayer and attaches its listeners and display.
     */
    private void createAndConnectMediaPlayer(){
        // An existing player is reused, so play(String) relies on its reset() call to return the
        // player to a state where a new data source can be set.
        if(_mediaPlayer != null){
            return;
        }

        _mediaPlayer = new MediaPlayer();
        _mediaPlayer.setOnCompletionListener(this);
        _mediaPlayer.setOnErrorListener(this);
        _mediaPlayer.setOnInfoListener(this);
        _mediaPlayer.setOnPreparedListener(this);
        _mediaPlayer.setOnSeekCompleteListener(this);
        _mediaPlayer.setOnVideoSizeChangedListener(this);
        _mediaPlayer.setOnBufferingUpdateListener(this);

        // Runs after _mediaPlayer is assigned, so the controls receive this wrapper rather than an
        // ExoPlayer adapter.
        initMediaController();

        _mediaPlayer.setDisplay(_playerView.getHolder());
    }


    /**
     * Initializes the media controllers.
     */
    private void initMediaController() {
        // Builds the bottom controls only when none exist; the callers that start a new ExoPlayer
        // item set the field to null first.
        if(_mediaController == null){
            _mediaController = new CustomControls(new ContextThemeWrapper(_context, R.style.ObletraMediaPlayer));
            _mediaController.setContext(_context);
            _mediaController.setMediaPlayerWrapper(null);
            _mediaController.setMediaPlayerWrapper(this);
            if (_exoPlayer != null) {
                _mediaController.setExoPlayer(_exoPlayer);
            }
            // Chooses what the bottom controls drive: this wrapper when a MediaPlayer exists, a
            // PlayerControl adapter over the ExoPlayer otherwise, and nothing if neither exists.
            MediaController.MediaPlayerControl mediaPlayer = null;
            if (_mediaPlayer != null) {
                mediaPlayer = this;
            } else if (_exoPlayer != null){
                mediaPlayer = new PlayerControl(_exoPlayer);
            }
            if(mediaPlayer != null){
                _mediaController.setMediaPlayer(mediaPlayer);
            }
            // The nodes, track list and icons are copied in only at build time, so their setters
            // must be called before this runs for the controls to see them.
            _mediaController.setVideoNodes(_videoNodes);
            _mediaController.setSubtitleNodes(_subtitleNodes);
            _mediaController.setMarlinAudioTracks(_marlinAudioTracks);
            if(_volumeThumbNail != null){
                _mediaController.setVolumeThumbNail(_volumeThumbNail);
            }
            if(_subtitleIcon != null){
                _mediaController.setSubtitleIcon(_subtitleIcon);
            }
            if(_audioLanguageIcon != null){
                _mediaController.setAudioLanguageIcon(_audioLanguageIcon);
            }
            _mediaController.setAnchorView((View) _playerView.getParent());
        }

        if (_upperControlsController == null) {
            _upperControlsController = new UpperControlsController(_context, this);
            // The parent of the player view is cast to RelativeLayout, so any other parent type
            // throws ClassCastException here.
            _upperControlsController.setAnchorView((RelativeLayout) _playerView.getParent());
        } else {
            // An existing controller is bound to this wrapper again, undoing the null binding set
            // in releaseExistingMediaPlayer.
            _upperControlsController.setMediaPlayerWrapper(this);
        }

        if (_playbackCountdownIndicator == null) {
            _playbackCountdownIndicator = new PlaybackCountdownIndicator(_context, this);
            _playbackCountdownIndicator.setAnchorView((RelativeLayout) _playerView.getParent());
        } else {
            _playbackCountdownIndicator.setMediaPlayerWrapper(this);
        }
    }

    /**
     * DASH entry point. State is reset first, the CencPlayer then builds the ExoPlayer from the
     * manifest, and readiness arrives later through the listener installed by
     * setupExoPlayerEventListener.
     */
    public void play(MediaPresentationDescription mpd, CencPlayer cencPlayer, int startTime, boolean showVolumeControlOnly) {
        ObletraLog.i(TAG, "MediaPlayerWrapper play Called with mpd");

        setupDashPlayback(startTime, showVolumeControlOnly);

        try {
            cencPlayer.setupExoPlayer(mpd);
            _exoPlayer = cencPlayer.getExoPlayer();

            if(onExoPlayerCreatedListener != null){
                onExoPlayerCreatedListener.onExoPlayerCreated(_exoPlayer);
            }

            setupExoPlayerEventListener(mpd);

        } catch (UnsupportedDrmException e) {
            ObletraLog.e(TAG, "setupDashPlayer - UnsupportedDrmException", e);

            if (_errorListener != null) {
                String msg = _context.getString(R.string.error_618);
                _errorListener.onError(msg, false, false);
            }
        }

    }

    /**
     * HLS entry point through a MarlinPlayer. It follows the same order as the DASH overload, and
     * the manifest it passes on is used only as the last source of video dimensions.
     */
    public void play(HlsPlaylist hlsPlaylist, MediaPresentationDescription mediaPresentationDescription, String streamUrl, MarlinPlayer marlinPlayer, int startTime, boolean showVolumeControlOnly) {
        ObletraLog.d(TAG, "MediaPlayerWrapper play Called with hls manifest");

        setupDashPlayback(startTime, showVolumeControlOnly);

        marlinPlayer.setupExoPlayer(hlsPlaylist, mediaPresentationDescription, streamUrl);
        _exoPlayer = marlinPlayer.getExoPlayer();

        if(onExoPlayerCreatedListener != null){
            onExoPlayerCreatedListener.onExoPlayerCreated(_exoPlayer);
        }

        setupExoPlayerEventListener(mediaPresentationDescription);
    }

    /**
     * Prepares for a new ExoPlayer item: it clears the per-item flags, converts the start from
     * seconds to milliseconds, releases any previous engine, shows the loading text and keeps the
     * screen on.
     */
    private void setupDashPlayback(int startTime, boolean showVolumeControlOnly) {

        _aspectFixed = false;
        _showVolumeControlOnly = showVolumeControlOnly;
        _startTime = startTime;
        _startingPosition = _startTime * 1000;
        // A new item runs dashReady again, which builds controls for the new ExoPlayer.
        _dashPlaybackInitialized = false;
        _mediaController = null;

        showMovieLoadingMessage();

        // Both engines are released here; only after this does a play overload assign the new
        // ExoPlayer.
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        } if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }

        if (_activity != null) {
            _activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The view is told that preparation is starting; dashReady or onPrepared later calls
        // onPrepared on it.
        _playerView.onPrePrepare();
    }

    /**
     * One listener per item. It is kept in a field so releaseExistingMediaPlayer can detach it
     * before releasing the player.
     */
    private void setupExoPlayerEventListener(final MediaPresentationDescription mpd) {

        _exoPlayerListener = new ExoPlayer.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                ObletraLog.d(TAG, String.format("MediaPlayerWrapper:exoPlayer - onPlayerStateChanged playWhenReady: %s playbackState: %d",playWhenReady,playbackState));

                // dashReady runs only on the first READY state after setup. dashReady sets
                // _dashPlaybackInitialized, and setupDashPlayback clears it again for each new
                // item. Later READY states, such as after a seek or rebuffer, do not re-run the
                // seek and layout work.
                if (playbackState == ExoPlayer.STATE_READY && !_dashPlaybackInitialized) {
                    dashReady(mpd);
                }

                // Playback end on ExoPlayer goes to the same private onCompletion used by the
                // MediaPlayer path, which releases both engines and then notifies the listener.
                if(playbackState == ExoPlayer.STATE_ENDED){
                    MediaPlayerWrapper.this.onCompletion();
                }
            }

            @Override
            public void onPlayWhenReadyCommitted() {
                ObletraLog.d(TAG, "MediaPlayerWrapper:exoPlayer - onPlayWhenReadyCommitted");
            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {
                ObletraLog.e(TAG, "MediaPlayerWrapper:exoPlayer - onPlayerError", e);
                // The detail comes from the cause's message when there is a cause, otherwise from
                // the exception itself, after the error_623 text and a line break.
                String msg = String.format("%s\nExoPlayer Error, %s",_context.getString(R.string.error_623), e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                MediaPlayerWrapper.this.onError(msg);
            }
        };

        _exoPlayer.addListener(_exoPlayerListener);
    }

    /**
     * Runs once per item, on the first READY state. It does the work that onPrepared does for
     * MediaPlayer, and in the order needed: controls are created only now that _exoPlayer exists,
     * so PlayerControl wraps the live player.
     */
    private void dashReady(final MediaPresentationDescription mpd) {

        // Renderer indices: 0 = video, 1 = audio, 2 = text
        ObletraLog.d(TAG, String.format("ExoPlayer setup with %d video tracks, %d audio tracks, and %d text tracks",
                _exoPlayer.getTrackCount(CencPlayer.TYPE_VIDEO),
                _exoPlayer.getTrackCount(CencPlayer.TYPE_AUDIO),
                _exoPlayer.getTrackCount(CencPlayer.TYPE_TEXT)));

        _playerView.onPrepared();

        // _mediaController was set to null in setupDashPlayback or the language switch, so this
        // call always builds new controls here, and the setEnabled call below can rely on them.
        initMediaController();
        hideSystemUI();
        hideMovieLoadingMessage();

        // Start from the beginning if within 3 minutes of the end of the video, unless switching audio languages.
        if(!_switchingAudioLanguages){
            if (ObletraPlayerFragment.shared != null && ObletraPlayerFragment.shared.isInUseByObletraMediaPlayer()) {
                // getDuration goes through the wrapper, which returns the ExoPlayer duration when
                // no MediaPlayer is present. Example: a start of 3600 s is 3,600,000 ms; with a
                // 3,700,000 ms duration, 3,780,000 exceeds it, so playback restarts at 0.
                if(_startingPosition + 180000 > getDuration()){
                    ObletraLog.i(TAG, "Setting startingPosition to 0. Player is within 3 minutes of the end of the video and is not disconnecting from Cast.");
                    _startingPosition = 0;
                }
            }
        }

        // If starting position is defined, set it. Otherwise, start from beginning of video.
        if(_startingPosition > 0){
            // A start of 0 or less skips the seek, so playback begins where the player opened.
            _exoPlayer.seekTo(_startingPosition);
        }

        _dashPlaybackInitialized = true;
        _mediaController.setEnabled(true);

        if(_companyLogoImageView != null){
            _companyLogoImageView.setVisibility(View.GONE);
            _playerView.setBackgroundColor(Color.TRANSPARENT);
        }

        // The manifest is passed so the layout can still fall back to representation sizes when no
        // track reports its dimensions.
        fixAspectRatio(_exoPlayer,mpd);

        // If subtitles were selected previously, apply them here.
        if(_subtitleTrackIndex > 0){
            ObletraLog.d(TAG,"dashReady: Previous subtitle selection detected. Reapplying selected subtitles.");
            selectSubtitle(getSubtitleItems());
        }

        // Reset the temporary flag.
        _switchingAudioLanguages = false;
    }

    /**
     * This function loads a new url into the Android MediaPlayer component.
     *
     * @param url - Video to play
     * @param startTime - start time in seconds
     */
    public void play(String url, int startTime, boolean showVolumeControlOnly) {

        ObletraLog.i(TAG, "MediaPlayerWrapper play Called");

        _aspectFixed = false;
        _showVolumeControlOnly = showVolumeControlOnly;

        // Replace widevine:// with http://
        url = url.replace("widevine://", "http://");

        final boolean widevineClassic = isWidevineClassicContent(url);

        _startTime = startTime;
        _url = url;

        createAndConnectMediaPlayer();

        showMovieLoadingMessage();

        // NOTE: StartTime is in seconds, startingPosition is in milliseconds
        _startingPosition = _startTime*1000;

        try {
            final Uri source;

            if(widevineClassic){
                source = Uri.parse(url.replace("http://", "widevine://"));
            } else {
                source = Uri.parse(url);
            }

            ObletraLog.i(TAG, "Setting DataSource on media player: Uri: " + source + ", StartingPosition: " + _startingPosition);
            // Calling reset() returns a reused player to the Idle state, which MediaPlayer
            // requires before setDataSource.
            pause();
            _mediaPlayer.reset();
            _mediaPlayer.setDataSource(_context, source);

            // Configure video track index
            if (_videoNodes != null) {
                if (_videoNodes.getLength() > 0) {
                    for (int i = 0; i < _videoNodes.getLength(); i++) {
                        Element node = (Element) _videoNodes.item(i);

                        String videoName = node.getAttribute("src");

                        if (videoName.equalsIgnoreCase(source.getLastPathSegment())) {
                            ObletraLog.i(TAG,"MediaPlayerWrapper Found track index i=" + i);
                            _videoTrackIndex = i;
                            break;
                        }
                    }
                }
            }

        } catch (IOException ioe) {
            ObletraLog.e(TAG, "MediaPlayerActivity: " + ioe.getMessage());
            ObletraLog.i(TAG, "About to release the MediaPlayer");
            // Releasing the player here sets _mediaPlayer to null, which is what stops
            // prepareAsync further down.
            releaseExistingMediaPlayer();
            onError("Application Error: Error Code 515");
        }

        if (_activity != null) {
            _activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        _playerView.onPrePrepare();

        ObletraLog.i(TAG, "Calling prepareAsync");
        // The player is gone if setting the data source failed
        if (_mediaPlayer != null) {
            _mediaPlayer.prepareAsync();
        }
    }

    /**
     * Used at the start of every item; hideMovieLoadingMessage or hideBufferingMessage removes it
     * again.
     */
    private void showMovieLoadingMessage(){
        _statusMessageView.setVisibility(View.VISIBLE);
        _statusMessageView.setText(R.string.loading_content);
    }

    private void hideMovieLoadingMessage(){
        _statusMessageView.setVisibility(View.GONE);
        _statusMessageView.setText("");
    }

    /**
     * The text appears only after 2000 ms. If hideBufferingMessage runs sooner, the pending
     * runnable is removed, so stalls shorter than two seconds show nothing.
     */
    private void showBufferingMessage(){

        if (_showBufferMessageRunnable != null) {
            return;
        }

        _showBufferMessageRunnable = new Runnable() {
            @Override
            public void run() {
                _statusMessageView.setVisibility(View.VISIBLE);
                _statusMessageView.setText(R.string.buffering);
            }
        };

        _playerView.postDelayed(_showBufferMessageRunnable, 2000);
    }

    /**
     * Always hides and empties the status view, so it also removes the loading text; onPrepared
     * relies on this.
     */
    private void hideBufferingMessage(){
        if (_showBufferMessageRunnable != null) {
            _playerView.removeCallbacks(_showBufferMessageRunnable);
            _showBufferMessageRunnable = null;
        }
        _statusMessageView.setVisibility(View.GONE);
        _statusMessageView.setText("");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        ObletraLog.i(TAG, "onPrepared event received. MediaPlayer ready for playback...");
        ObletraLog.i(TAG, "onPrepared _startTime = " + _startTime + " _startingPosition = " + _startingPosition);

        _playerView.onPrepared();

        // Turn off the launch image
        if(_companyLogoImageView != null){
            _companyLogoImageView.setVisibility(View.GONE);
            _playerView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Uses the prepared video width and height. After switchPlayback(String, int) the flag is
        // still set, so the earlier layout is kept.
        fixAspectRatio(mp);

        hideSystemUI();

        hideBufferingMessage();

        ObletraLog.i(TAG, "Calling start() on Android MediaPlayer");
        mp.start();

        // Start from the beginning if within 3 minutes of the end of the video.
        if (ObletraPlayerFragment.shared != null && ObletraPlayerFragment.shared.isInUseByObletraMediaPlayer()) {
            // Same rule as dashReady: for example, a 600,000 ms start in a 700,000 ms video gives
            // 780,000 > 700,000, so playback starts from 0. The rule applies only while
            // ObletraPlayerFragment.shared reports it is in use.
            if(_startingPosition + 180000 > mp.getDuration()){
                ObletraLog.i(TAG, "Setting startingPosition to 0. Player is within 3 minutes of the end of the video.");
                _startingPosition = 0;
            }
        }

        ObletraLog.i(TAG, "Done calling run");

        if(_startingPosition > 0){
            seekTo(_startingPosition);
        }

        // The controls exist because createAndConnectMediaPlayer ran initMediaController before
        // preparation began.
        _mediaController.setEnabled(true);
    }


    /**
     * Ends the current item: the countdown is finished, visible controls are hidden and both
     * engines are released. Callers need a new play call before any further playback.
     */
    public void stopPlayback() {
        ObletraLog.i(TAG, "stopPlayback called");

        if (_playbackCountdownIndicator != null) {
            _playbackCountdownIndicator.finish();
        }

        if(_mediaController != null && _mediaController.isShowing()){
            ObletraLog.i(TAG, "MediaPlayerWrapper - media controls are displayed, disposing");
            _mediaController.hide();
        }

        this.releaseExistingMediaPlayer();
    }

    /**
     * Switches the MediaPlayer to another video.
     * @param url - Video to switch to
     * @param startTime - start time to skip to in seconds
     */
    public void switchPlayback(String url, int startTime) {
        this.pause();

        if (_mediaController != null && _mediaController.isShowing()) {
            ObletraLog.i(TAG, "MediaPlayerWrapper - media controls are displayed, disposing");
            _mediaController.hide();
        }

        // Replace widevine:// with http://
        url = url.replace("widevine://", "http://");

        final boolean widevineClassic = isWidevineClassicContent(url);

        _url = url;
        _startTime = startTime;

        // reset() comes before setDataSource, because a player that is playing or prepared cannot
        // take a new source.
        this._mediaPlayer.reset();

        try {
            final Uri source = Uri.parse(_url);

            // NOTE: StartTime is in seconds, startingPosition is in milliseconds
            _startingPosition = _startTime*1000;
            ObletraLog.i(TAG, "Setting DataSource on media player: Uri: " + source + ", StartingPosition: " + _startingPosition);

            if(widevineClassic){
                ObletraLog.i(TAG, "About to set MediaPlayer datasource for encrypted content.");

                _mediaPlayer.setDataSource(_url.replace("http://", "widevine://"));
            } else {
                _mediaPlayer.setDataSource(_url);
            }

            // Configure video track index
            if (_videoNodes != null) {
                if (_videoNodes.getLength() > 0) {
                    for (int i = 0; i < _videoNodes.getLength(); i++) {
                        Element node = (Element) _videoNodes.item(i);

                        String videoName = node.getAttribute("src");

                        if (videoName.equalsIgnoreCase(source.getLastPathSegment())) {
                            ObletraLog.i(TAG, "MediaPlayerWrapper Found track index i=" + i);
                            _videoTrackIndex = i;
                            break;
                        }
                    }
                }
            }

            // The message is hidden by hideBufferingMessage in onPrepared once the new stream is
            // ready.
            showBufferingMessage();

            ObletraLog.i(TAG, "Calling prepareAsync. Will wait for onPrepared event.");
            this._mediaPlayer.prepareAsync();

        } catch (IOException ioe) {
            ObletraLog.e(TAG, "MediaPlayerActivity: " + ioe.getMessage());
            releaseExistingMediaPlayer();
            onError("Application Error: Error Code 515");
        }
    }

    /**
     * Language change for Marlin content: everything is torn down and the view is asked for the
     * manifest in newLanguage. startTime is in seconds and is handed to the view.
     */
    private void switchPlayback(int startTime, String newLanguage){
        ObletraLog.d(TAG, "switchPlayback() called with: " + "currentPosition = [" + startTime + "], newLanguage = [" + newLanguage + "]");

        _switchingAudioLanguages = true;

        if(_mediaController != null){
            if(_mediaController.isShowing()){
                ObletraLog.i(TAG, "MediaPlayerWrapper - media controls are displayed, disposing");
                _mediaController.hide();
            }
        }

        // Hide upper controls
        _upperControlsController.hide();

        releaseExistingMediaPlayer();

        _dashPlaybackInitialized = false;

        // All three controllers are dropped, so initMediaController builds fresh ones for the next
        // ExoPlayer.
        _mediaController = null;
        _upperControlsController = null;
        _playbackCountdownIndicator = null;

        // New starting time to begin playback
        _playerView.setStartTime(startTime);

        _playerView.getMpdForMarlin(_playerView.getUrl(), newLanguage);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        ObletraLog.i(TAG, "MediaPlayerWrapper onCompletion:MediaPlayer Called");
        onCompletion();
    }

    /**
     * Playback is stopped before the listener is called, so the listener sees both engines already
     * released.
     */
    private void onCompletion(){
        ObletraLog.i(TAG, "MediaPlayerWrapper onCompletion Called");
        stopPlayback();

        if (_completionListener != null) {
            _completionListener.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if(mediaPlayer != _mediaPlayer){
            // Ignore errors from players other than the current one
            return true;
        }

        ObletraLog.e(TAG, "MediaPlayerWrapper onError Called");

        // Code -38 is handled on its own: the player is released and false is returned, while the
        // other branches return true to mark the error handled.
        if (what == -38) {
            ObletraLog.i(TAG, "-38 error generated by Android MediaPlayer component. About to release the MediaPlayer");
            releaseExistingMediaPlayer();
            onError("Error Playing Video: Error Code 523\nAndroid MediaPlayer Error, unknown error: (-38)");
            return false;
        }

        String msg;
        // For server-died errors the message carries the extra code. Not-valid-for-progressive
        // playback is an error type; the other branches classify by the extra code alone.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            msg = "Android MediaPlayer Error, Server Died: " + extra;
        } else if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            msg = "Android MediaPlayer Error, Not valid for progressive playback: ";
        } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            msg = "Android MediaPlayer Error, Timeout occurred.";
        } else {
            msg = "Android MediaPlayer Error, unknown error: " + extra;
        }

        ObletraLog.e(TAG, "Error reported by Android MediaPlayer:" + msg);
        // Every other error reaches the listener prefixed with "Error Playing Video: Error Code
        // 523" and a line break.
        onError("Error Playing Video: Error Code 523\n"+msg);

        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        ObletraLog.i(TAG, "MediaPlayerWrapper onInfo Called");

        String infoType;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                infoType = "unknown";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                infoType = "VideoTrack Lagging";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                ObletraLog.i(TAG, "*********** Buffering START...");
                showBufferingMessage();
                infoType = "BufferingStart";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                ObletraLog.i(TAG, "********** Buffering END...");
                hideBufferingMessage();
                infoType = "BufferingEnd";
                break;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                infoType = "Bad Interleaving";
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                infoType = "not Seekable";
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                infoType = "Metadata Update";
                break;
            default:
                infoType = "unknown info";
                break;
        }

        ObletraLog.i(TAG, "MediaPlayerWrapper OnInfo called, info type: " + infoType + " : " + extra);

        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        ObletraLog.i(TAG, "MediaPlayerWrapper onSeekCompleted Called");
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        ObletraLog.v(TAG, "MediaPlayerWrapper onVideoSizeChanged Called");
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        ObletraLog.v(TAG, "MediaPlayerWrapper onBufferingUpdate Called - Percent: " + percent);
        _bufferPercentage = percent;
    }


    @Override
    public boolean canPause() {
        ObletraLog.v(TAG, "MediaPlayerWrapper canPause Called");
        return true;
    }


    @Override
    public boolean canSeekBackward() {
        ObletraLog.v(TAG, "MediaPlayerWrapper canSeekBackward Called");
        return true;
    }


    @Override
    public boolean canSeekForward() {
        ObletraLog.v(TAG, "MediaPlayerWrapper canSeekForward Called");
        return true;
    }

    @Override
    public void pause() {
        if (_mediaPlayer != null && _mediaPlayer.isPlaying()){
            _mediaPlayer.pause();
        } else if (_exoPlayer != null){
            PlayerControl playerControl = new PlayerControl(_exoPlayer);
            if (playerControl.isPlaying()) {
                playerControl.pause();
            }
        }
    }

    @Override
    public void seekTo(int pos) {
        ObletraLog.i(TAG, "MediaPlayerWrapper SeekTo called with " + pos + " argument");

        if (_mediaPlayer != null) {
            _mediaPlayer.seekTo(pos);
        } else if (_exoPlayer != null) {
            _exoPlayer.seekTo(pos);
        }
    }

    @Override
    public int getBufferPercentage() {
        if (_mediaPlayer != null){
            return _bufferPercentage;
        }

        if (_exoPlayer != null) {
            return _exoPlayer.getBufferedPercentage();
        }

        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (_mediaPlayer != null) {
            return _mediaPlayer.getCurrentPosition();
        } else if (_exoPlayer != null) {
            return (int) _exoPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    @Override
    public int getDuration() {
        ObletraLog.v(TAG, "MediaPlayerWrapper getDuration called");
        if (_mediaPlayer != null) {
            return _mediaPlayer.getDuration();
        } else if (_exoPlayer != null) {
            return (int) _exoPlayer.getDuration();
        } else {
            return 0;
        }
    }

    @Override
    public boolean isPlaying() {
        if (_mediaPlayer != null) {
            return _mediaPlayer.isPlaying();
        } else if (_exoPlayer != null) {
            return new PlayerControl(_exoPlayer).isPlaying();
        }

        return false;
    }

    @Override
    public void start() {

        if (_mediaPlayer != null) {
            _mediaPlayer.start();
        } else if (_exoPlayer != null) {
            new PlayerControl(_exoPlayer).start();
        }
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Normally the controls are shown for 5 seconds. Right after a dialog on a non-touch device,
     * the flag is consumed and the system bars are hidden again instead.
     */
    public void onSystemUIShown() {
        if (!_ignoreNextResize) {

            ObletraLog.d(TAG, String.format("MediaPlayerWrapper onSystemUIShown. _ignoreNextResize: %s", _ignoreNextResize));
            this.showMediaControls(5);

        } else {

            _ignoreNextResize = false;
            _playerView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }

    public void onSystemUIHidden() {
        ObletraLog.d(TAG, "MediaPlayerWrapper onSystemUIHidden");
        hideUpperControls();
    }

    /**
     * With volume-only mode on, the upper controls and the countdown indicator are shown and the
     * upper controls manage the system UI. Otherwise the full set is shown and they do not.
     */
    public void showMediaControls(int timeout) {
        ObletraLog.d(TAG, "MediaPlayerWrapper showMediaControls");

        if (_showVolumeControlOnly) {
            if (_upperControlsController != null) {
                _upperControlsController.shouldControlSystemUI = true;
            }

            this.showUpperControlsTimed(timeout);
            this.showBumperCountdownIndicatorTimed(timeout);
        } else {
            if (_upperControlsController != null) {
                _upperControlsController.shouldControlSystemUI = false;
            }

            this.showAllMediaControls(timeout);
        }
    }

    /**
     * Does nothing when no upper controls exist; otherwise it toggles the same groups that
     * showMediaControls shows.
     */
    public void toggleMediaControls(int timeout) {
        ObletraLog.d(TAG, "MediaPlayerWrapper toggleMediaControls");

        if (_showVolumeControlOnly && _upperControlsController != null) {
            _upperControlsController.shouldControlSystemUI = true;
            this.toggleUpperControlsTimed(timeout);
            this.toggleBumperCountdownIndicatorTimed(timeout);
        }
        else if (_upperControlsController != null) {
            _upperControlsController.shouldControlSystemUI = false;
            this.toggleAllMediaControls(timeout);
        }
    }

    public void hideSystemUI() {
        ObletraLog.d(TAG, "MediaPlayerWrapper hideSystemUI");
        _playerView.hideSystemUI();
    }

    /**
     * timeout is in seconds, for example 5 becomes 5000 ms.
     */
    public void showUpperControlsTimed(int timeout) {
        ObletraLog.d(TAG, String.format("MediaPlayerWrapper showUpperControlsTimed seconds: %d", timeout));

        if (_upperControlsController != null) {
            _upperControlsController.show(timeout*1000);
        }
    }

    /**
     * No null check, so the upper controls must exist when this is called.
     */
    public void toggleUpperControlsTimed(int timeout) {
        ObletraLog.d(TAG, String.format("MediaPlayerWrapper toggleUpperControlsTimed seconds: %d upperControlsController.isShowing: %s",
                timeout, _upperControlsController.isShowing()));

        if (!_upperControlsController.isShowing()) {
            _upperControlsController.show(timeout*1000);
        } else {
            hideUpperControls();
        }
    }

    public void showBumperCountdownIndicatorTimed(int timeout) {
        if (_playbackCountdownIndicator != null) {
            _playbackCountdownIndicator.show(timeout*1000);
        }
    }

    /**
     * Requires the countdown indicator to exist; it is shown when hidden and hidden when showing.
     */
    public void toggleBumperCountdownIndicatorTimed(int timeout) {
        if (!_playbackCountdownIndicator.isShowing()) {
            _playbackCountdownIndicator.show(timeout * 1000);
        } else {
            hideBumperCountdownIndicator();
        }
    }

    public void hideUpperControls() {
        if (_upperControlsController != null) {
            _upperControlsController.hide();
        }
    }

    public void hideBumperCountdownIndicator() {
        if (_playbackCountdownIndicator != null) {
            _playbackCountdownIndicator.hide();
        }
    }

    /**
     * The double timeout is truncated to whole seconds, for example 2.9 gives 2 and then 2000 ms.
     * The countdown is hidden, the upper controls are shown, and the bottom controls flip between
     * shown and hidden.
     */
    public void toggleAllMediaControls(double timeout) {
        ObletraLog.d(TAG, "MediaPlayerWrapper toggleAllMediaControls Called");

        hideBumperCountdownIndicator();

        showUpperControlsTimed((int)timeout);

        _mediaController.setVisibility(View.VISIBLE);

        if (_mediaController != null && !_mediaController.isShowing()) {
            _mediaController.show(((int)timeout)*1000);
        }

        else if (_mediaController != null && _mediaController.isShowing()) {
            _mediaController.hide();
        }
    }

    /**
     * Unlike the toggle, this always shows the bottom controls when they exist.
     */
    public void showAllMediaControls(double timeout) {
        ObletraLog.d(TAG, "MediaPlayerWrapper showAllMediaControls Called");

        hideBumperCountdownIndicator();

        showUpperControlsTimed((int) timeout);

        if (_mediaController != null) {
            _mediaController.setVisibility(View.VISIBLE);
            _mediaController.show(((int)timeout)*1000);
        }
    }

    public void setOnCompletionListener(VideoPlayer.CompletionListener listener) {
        ObletraLog.i(TAG, "MediaPlayerWrapper setCompletionListener Called");
        _completionListener = listener;
    }

    public void setOnErrorListener(VideoPlayer.ErrorListener listener) {
        ObletraLog.i(TAG, "MediaPlayerWrapper setErrorListener Called");
        _errorListener = listener;
    }

    public Drawable getVolumeThumbNail() {
        return _volumeThumbNail;
    }

    public void setVolumeThumbNail(Drawable volumeThumbNail) {
        ObletraLog.i(TAG, "setVolumeThumbNail called");
        this._volumeThumbNail = volumeThumbNail;
    }

    public Drawable getSubtitleIcon() {
        return _subtitleIcon;
    }

    public void setSubtitleIcon(Drawable subtitleIcon) {
        ObletraLog.i(TAG, "setSubtitleIcon called");
        this._subtitleIcon = subtitleIcon;
    }

    /**
     * The view's offset callback loop is stopped before the listener is told. The listener
     * receives the message with false and null, whereas the DRM failure in play passes false
     * twice.
     */
    private void onError(String msg) {
        ObletraLog.e(TAG, "Error generated by Android MediaPlayer component: " + msg);

        if (_playerView != null) {
            _playerView.stopOffsetCallbackLoop();
        }

        if (_errorListener != null) {
            _errorListener.onError(msg, false, null);
        }
    }


    /**
     * Pauses, then offers "None" plus each subtitle language. Touch devices confirm with "Select";
     * other devices apply as soon as an item is clicked. Cancel and Back restore the index held
     * when the dialog opened.
     */
    public void createSubtitleDialog() {
        pause();

        if (!Utility.isDeviceTouchScreen(_playerView)) {
            _ignoreNextResize = true;
        }

        final int previousSubtitleIndex = _subtitleTrackIndex;
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        final List<String> subtitleItems = getSubtitleItems();

        // Escape if there are no subtitle items, resuming the playback paused above
        if (subtitleItems == null) {
            start();
            return;
        }

        builder.setSingleChoiceItems(subtitleItems.toArray(new CharSequence[subtitleItems.size()]), _subtitleTrackIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ObletraLog.i(TAG, "MediaPlayerWrapper clicked LanguageDialog option " + which);
                        _subtitleTrackIndex = which;

                        // Select subtitle if you don't have a touchscreen
                        if (!Utility.isDeviceTouchScreen(_playerView)) {
                            selectSubtitle(subtitleItems);
                            dialog.dismiss();
                        }
                    }
                });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cancelSubtitleSelection(previousSubtitleIndex);
            }
        });

        if (Utility.isDeviceTouchScreen(_playerView)) {
            builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    selectSubtitle(subtitleItems);
                }
            });
        }

        builder.setTitle("Select a Subtitle Language");
        // The dialog is not cancelable, so Back reaches the key listener below, which restores the
        // previous index itself.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean eventHandled = false;

                // Only the release of Back is handled, so a single press cancels once rather than
                // once for down and once for up.
                if (event.getAction() == KeyEvent.ACTION_UP &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    cancelSubtitleSelection(previousSubtitleIndex);
                    eventHandled = true;

                    dialog.cancel();
                }

                return eventHandled;
            }
        });

        // The view is moved down by twice its height while the dialog shows; selectSubtitle and
        // cancelSubtitleSelection restore _playerViewY.
        setPlayerViewY(_playerView.getHeight() * 2, false);

        builder.show();
    }


    /**
     * Entry 0 is always "None". Subtitle nodes take precedence over ExoPlayer text tracks, and the
     * result is null only when neither exists.
     */
    public List<String> getSubtitleItems() {
        List<String> items = new ArrayList<String>();

        items.add("None");

        if(_subtitleNodes != null) {
            for (int i = 0; i < _subtitleNodes.getLength(); i++) {
                Element node = (Element) _subtitleNodes.item(i);
                items.add(node.getAttribute("systemLanguage"));
            }
        } else if (_exoPlayer != null) {

            // Renderer 2 is the text renderer
            for (int i = 0; i < _exoPlayer.getTrackCount(CencPlayer.TYPE_TEXT); i++) {
                MediaFormat mediaFormat = _exoPlayer.getTrackFormat(CencPlayer.TYPE_TEXT, i);
                items.add(mediaFormat.language);
            }

        } else {
            return null;    // No player is present
        }

        return items;
    }

    /**
     * Same effect as choosing that entry in the dialog; index follows getSubtitleItems positions,
     * so 0 turns subtitles off.
     */
    public void setSubtitle(int index){
        _subtitleTrackIndex = index;
        selectSubtitle(getSubtitleItems());
    }

    /**
     * The previous index is passed along so that nothing is reloaded when the index does not
     * change.
     */
    public void setAudioLanguage(int index){
        int previousVideoIndex = _videoTrackIndex;
        _videoTrackIndex = index;
        selectVideoStreamOrAudioLanguage(previousVideoIndex, getAudioTracks());
    }

    /**
     * Three cases. Index 0 with subtitles on turns them off; a non-zero index loads that subtitle;
     * index 0 with subtitles already off changes nothing. All three then restore the view and
     * resume.
     */
    private void selectSubtitle(List<String> subtitleItems) {
        if (_subtitleTrackIndex == 0 && _subtitlesActive) {
            ObletraLog.i(TAG, "MediaPlayerWrapper Select button pressed. Index = 0, stopping subtitles");

            if (_mediaPlayer != null) {
                _subtitleListener.stopSubtitles();
            } else if (_exoPlayer != null) {
                _exoPlayer.setSelectedTrack(CencPlayer.TYPE_TEXT, ExoPlayer.TRACK_DISABLED);
            }

            _subtitlesActive = false;
        } else if (_subtitleTrackIndex != 0) {

            if (_mediaPlayer != null) {
                // Example: index 2 reads node 1's "src", resolves it against _url and passes the
                // full URL to _subtitleListener, which must be set on this path.
                Element node = (Element) _subtitleNodes.item(_subtitleTrackIndex - 1);

                String subtitleName = node.getAttribute("src");
                String url = getFullPathToResource(subtitleName);
                ObletraLog.i(TAG, "MediaPlayerWrapper Select button pressed. Loading track: " + subtitleItems.get(_subtitleTrackIndex) + " url: " + url);

                _subtitleListener.changeSubtitles(url);
            } else if (_exoPlayer != null){
                // The menu index is shifted by one because "None" occupies entry 0 and ExoPlayer
                // text tracks start at 0.
                _exoPlayer.setSelectedTrack(CencPlayer.TYPE_TEXT, _subtitleTrackIndex - 1);
            }

            _subtitlesActive = true;
        }

        setPlayerViewY((int) _playerViewY, true);

        start();
    }

    /**
     * Restores the index from when the dialog opened and resumes playback without touching any
     * track.
     */
    private void cancelSubtitleSelection(int previousSubtitleIndex) {
        _subtitleTrackIndex = previousSubtitleIndex;
        setPlayerViewY((int) _playerViewY, true);

        start();
    }


    /**
     * Mirrors createSubtitleDialog for audio or stream choice: it pauses, lists getAudioTracks,
     * applies on Select or on click on non-touch devices, and restores the previous index on
     * Cancel or Back.
     */
    public void createVideoStreamOrAudioLanguagePickerDialog() {

        pause();

        if (!Utility.isDeviceTouchScreen(_playerView)) {
            _ignoreNextResize = true;
        }

        final int previousVideoIndex = _videoTrackIndex;
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        final List<String> videoItems = getAudioTracks();

        if (videoItems == null) {
            start();
            return;
        }

        builder.setSingleChoiceItems(videoItems.toArray(new CharSequence[videoItems.size()]), _videoTrackIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ObletraLog.i(TAG, "MediaPlayerWrapper clicked VideoStreamDialog option " + which);
                        _videoTrackIndex = which;

                        // Select video language if you don't have a touchscreen
                        if (!Utility.isDeviceTouchScreen(_playerView)) {
                            selectVideoStreamOrAudioLanguage(previousVideoIndex, videoItems);
                            dialog.dismiss();
                        }
                    }
                });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cancelVideoStreamSelection(previousVideoIndex);
            }
        });
        if (Utility.isDeviceTouchScreen(_playerView)) {
            builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    selectVideoStreamOrAudioLanguage(previousVideoIndex, videoItems);
                }
            });
        }
        builder.setTitle("Select an Audio Language");
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean eventHandled = false;

                if (event.getAction() == KeyEvent.ACTION_UP &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    cancelVideoStreamSelection(previousVideoIndex);
                    eventHandled = true;

                    dialog.cancel();
                }

                return eventHandled;
            }
        });

        setPlayerViewY(_playerView.getHeight() * 2, false);

        pause();

        builder.show();
    }

    /**
     * The source is chosen by priority: video nodes, then the Marlin language list, then ExoPlayer
     * audio tracks. The result is null only when none of them exist, and unlike the subtitle list
     * it has no "None" entry.
     */
    public List<String> getAudioTracks() {
        List<String> items = new ArrayList<String>();


        if (_videoNodes != null){
            for (int i = 0; i < _videoNodes.getLength(); i++) {
                Element node = (Element) _videoNodes.item(i);
                String videoStreamName = node.getAttribute("systemLanguage");

                items.add(videoStreamName);
            }
        } else if (_marlinAudioTracks != null) {
            items.addAll(_marlinAudioTracks);
        } else if (_exoPlayer != null){

            // Renderer 1 is the audio renderer
            for (int i = 0; i < _exoPlayer.getTrackCount(CencPlayer.TYPE_AUDIO); i++) {
                MediaFormat mediaFormat = _exoPlayer.getTrackFormat(CencPlayer.TYPE_AUDIO, i);
                items.add(mediaFormat.language);
            }
        } else {
            // No player is present
            return null;
        }

        return items;
    }

    /**
     * Acts only when the index changed. Video nodes reload another URL at the current second;
     * Marlin languages trigger a full rebuild; otherwise ExoPlayer switches its audio track in
     * place.
     */
    private void selectVideoStreamOrAudioLanguage(int previousVideoIndex, List<String> videoItems) {

        ObletraLog.i(TAG, "MediaPlayerWrapper VideoTrackIndex: " + _videoTrackIndex + " previousVideoIndex index: " + previousVideoIndex);
        if (_videoTrackIndex != previousVideoIndex) {

            if(_videoNodes != null) {
                // Load different video stream
                final String url = getFullPathToResource(((Element) _videoNodes.item(_videoTrackIndex)).getAttribute("src"));
                pause();

                // Converted to whole seconds for switchPlayback, for example 125,400 ms becomes
                // 125 s.
                final int currentPosition = getCurrentPosition()/1000;
                ObletraLog.i(TAG, "MediaPlayerWrapper Select button pressed. Loading track: " + videoItems.get(_videoTrackIndex) + " url: " + url);


                // Switch the stream after a short delay
                final Handler handler = new Handler();
                // Handler() binds to the calling thread's Looper. The reload is posted 50 ms
                // later, so the position read above is captured before the switch.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switchPlayback(url, currentPosition);
                    }
                }, 50);

            } else if (_marlinAudioTracks != null) {

                ObletraLog.d(TAG, "selectVideoStreamOrAudioLanguage: new language: " + videoItems.get(_videoTrackIndex));
                pause();

                // After this teardown both engines are null, so the start() call at the end of
                // this method has no effect. Playback resumes when the rebuilt item becomes ready.
                switchPlayback(getCurrentPosition()/1000, videoItems.get(_videoTrackIndex));

            } else if (_exoPlayer != null) {
                _exoPlayer.setSelectedTrack(CencPlayer.TYPE_AUDIO, _videoTrackIndex);
            }
        }

        // Runs on every path, including an unchanged index: the view returns to its computed y,
        // the system bars are hidden and playback resumes.
        setPlayerViewY((int) _playerViewY, true);
        hideSystemUI();
        start();
    }

    private void cancelVideoStreamSelection(int previousVideoIndex) {
        _videoTrackIndex = previousVideoIndex;
        setPlayerViewY((int) _playerViewY, true);
        start();
    }

    private String getFullPathToResource(String relativePath) {

        // Only an "http:" or "https:" prefix, in any case, is returned unchanged as an absolute
        // address. Everything else is resolved against _url, which only play(String, ...) and
        // switchPlayback(String, int) set.
        if (relativePath.toLowerCase(Locale.US).startsWith("http:") || relativePath.toLowerCase(Locale.US).startsWith("https:")) {
            return relativePath;
        }
        // A name without a leading slash lies in the same folder as _url.
        if (!relativePath.startsWith("/")) {
            relativePath = "/" + relativePath;
        }

        // Figure out what the core url is
        String coreUrl = _url;
        int numLevels = relativePath.length() - relativePath.replace("/", "").length();

        for (int i = 0; i < numLevels; i++) {
            int index = coreUrl.lastIndexOf("/");
            // _url must contain at least numLevels slashes; otherwise lastIndexOf returns -1 and
            // substring throws StringIndexOutOfBoundsException.
            coreUrl = coreUrl.substring(0, index);
        }

        coreUrl = coreUrl + relativePath;

        return coreUrl;
    }

    /**
     * The corrected x and y come from ResolutionHelpers. y is also stored in _playerViewY so the
     * dialogs can put the view back.
     */
    private void fixAspectRatio(MediaPlayer mp) {

        if (_aspectFixed) {
            return;
        }

        ObletraLog.i(TAG, "MediaPlayerWrapper: fixing aspect ratio for MediaPlayer");

        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();

        Pair<Float, Float> dimens = ResolutionHelpers.getCorrectedPlayerDimensions(_context, videoWidth, videoHeight, _playerView);
        float surfaceViewX = dimens.first;
        _playerViewY = dimens.second;

        ObletraLog.i(TAG, String.format("MediaPlayerWrapper: setting surfaceViewX = %s surfaceViewY = %s", surfaceViewX, _playerViewY));

        _playerView.setY(_playerViewY);
        _playerView.setX(surfaceViewX);

        _aspectFixed = true;
    }

    /**
     * Dimensions are searched in order: the selected video track, then the first video track with
     * a positive size, then the first manifest representation with a positive size.
     */
    private void fixAspectRatio(ExoPlayer exoPlayer, MediaPresentationDescription manifest) {

        if (_aspectFixed) {
            return;
        }

        ObletraLog.i(TAG, "MediaPlayerWrapper: fixing aspect ratio for ExoPlayer");

        // Renderer 0 is the video renderer
        MediaFormat mediaFormat = exoPlayer.getTrackFormat(CencPlayer.TYPE_VIDEO,
                exoPlayer.getSelectedTrack(CencPlayer.TYPE_VIDEO));

        int videoWidth = mediaFormat.width;
        int videoHeight = mediaFormat.height;

        // If the dimensions aren't found on the selected track, iterate through the tracks, otherwise, check the MPD
        if (videoWidth < 0 || videoHeight < 0) {
            // Couldn't find dimensions on selected track. Iterating through all of them to find some...
            for (int i = 0; i < exoPlayer.getTrackCount(CencPlayer.TYPE_VIDEO); i++) {
                MediaFormat format = exoPlayer.getTrackFormat(CencPlayer.TYPE_VIDEO, i);
                if (format.width > 0 && format.height > 0) {
                    videoWidth = format.width;
                    videoHeight = format.height;
                    break; // If size of current video is found, grab it and move on.
                }
            }
        }

        if (videoWidth < 0 || videoHeight < 0) {
            // Couldn't find dimensions on any track. Checking the MPD...
            Pair<Integer, Integer> dimens = getFirstDimensionsFromMpd(manifest);
            if (dimens != null) {
                videoWidth = dimens.first;
                videoHeight = dimens.second;
            }
        }

        // When every source fails, _aspectFixed stays false and the view keeps its current
        // position.
        if (videoWidth >= 0 && videoHeight >= 0) {
            Pair<Float, Float> dimens = ResolutionHelpers.getCorrectedPlayerDimensions(_context, videoWidth, videoHeight, _playerView);
            float surfaceViewX = dimens.first;
            _playerViewY = dimens.second;

            ObletraLog.i(TAG, String.format("MediaPlayerWrapper: setting surfaceViewX = %s surfaceViewY = %s", surfaceViewX, _playerViewY));

            _playerView.setY(_playerViewY);
            _playerView.setX(surfaceViewX);

            _aspectFixed = true;
        } else {
            ObletraLog.w(TAG, "MediaPlayerWrapper: fixing aspect ratio for ExoPlayer failed. Could not find video resolution.");
        }
    }

    /**
     * Only the first period is searched, taking the first representation with positive width and
     * height. It returns null when none qualifies.
     */
    private Pair<Integer, Integer> getFirstDimensionsFromMpd(MediaPresentationDescription manifest) {
        for (AdaptationSet set : manifest.getPeriod(0).adaptationSets) {
            for (Representation representation : set.representations) {
                if (representation.format.width > 0 && representation.format.height > 0) {
                    return new Pair<Integer, Integer>(representation.format.width, representation.format.height);
                }
            }
        }

        return null;
    }

    public MediaPlayer getMediaPlayer() {
        return _mediaPlayer;
    }

    public ExoPlayer getExoPlayer() {
        return _exoPlayer;
    }

    public void setCompanyLogoImageView(ImageView companyLogoImageView){
        _companyLogoImageView = companyLogoImageView;
    }

    public void setSubtitleListener(VideoPlayer.SubtitleListener _subtitleListener) {
        this._subtitleListener = _subtitleListener;
    }

    public NodeList getVideoNodes() {
        return _videoNodes;
    }

    public void setVideoNodes(NodeList videoNodes) {
        this._videoNodes = videoNodes;
    }

    public NodeList getSubtitleNodes() {
        return _subtitleNodes;
    }

    public void setSubtitleNodes(NodeList subtitleNodes) {
        this._subtitleNodes = subtitleNodes;
    }

    public Drawable getAudioLanguageIcon() {
        return _audioLanguageIcon;
    }

    public void setAudioLanguageIcon(Drawable audioLanguageIcon) {
        this._audioLanguageIcon = audioLanguageIcon;
    }

    /**
     * Moves the view vertically to y, in pixels.
     */
    private void setPlayerViewY(int y, boolean animate) {
        ObletraLog.i(TAG,"MediaPlayerWrapper setting _playerView y to " + y);
        _playerView.setY(y);
    }

    public List<String> getMarlinAudioTracks() {
        return _marlinAudioTracks;
    }

    public void setMarlinAudioTracks(List<String> marlinAudioTracks) {
        this._marlinAudioTracks = marlinAudioTracks;
    }

    /**
     * Determines if the media content item is using the legacy Widevine Classic encryption scheme.
     */
    private boolean isWidevineClassicContent(String url){

        // If the media content file name ends in .wvm it is Widevine Classic
        if(url.toLowerCase(Locale.US).endsWith(".wvm")){
            return true;
        }
        return false;
    }

    /**
     * Called from both ExoPlayer play overloads right after the player is created and before this
     * wrapper attaches its own listener.
     */
    public void setOnExoPlayerCreatedListener(OnExoPlayerCreatedListener onExoPlayerCreatedListener) {
        this.onExoPlayerCreatedListener = onExoPlayerCreatedListener;
    }

    public void setExoPlayerEventListeners(ExoPlayerEventListeners exoPlayerEventListeners) {
        this.exoPlayerEventListeners = exoPlayerEventListeners;
    }
}
