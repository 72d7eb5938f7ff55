/*
 * Hosts video playback for an activity as a retained fragment that plays a queue of videos:
 * optional bumper clips first, then the feature, each in its own player view from the fragment
 * layout. A play overload builds a string property map, either from explicit arguments or from the
 * query parameters of a composite Uri, builds the queue, and adds the fragment to the activity
 * when newInstance(Activity) created it. Each item then moves through surface creation, a settings
 * request and a play-info request that supplies the start position, and only then is the player
 * view's play call made. On completion the next item is taken from the queue, or the fragment
 * closes when the queue is empty. Pausing puts the current item back at the head of the queue
 * together with its position, and player errors, including batched Widevine errors, go to the host
 * when it implements ObletraPlayerClient.
 */
package com.Obletra.VideoPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.Obletra.VideoPlayer.Cenc.CencUtils;
import com.Obletra.VideoPlayer.Helpers.ILoggingService;
import com.Obletra.VideoPlayer.Helpers.LoggingService;
import com.Obletra.VideoPlayer.Models.ExoPlayerEventListeners;
import com.Obletra.VideoPlayer.Models.MobilePlayInfo;
import com.Obletra.VideoPlayer.Models.Video;
import com.Obletra.VideoPlayer.ServiceClients.MobilePlayInfoService;
import com.Obletra.VideoPlayer.ServiceClients.ServiceEvent;
import com.Obletra.VideoPlayer.ServiceClients.ObletraSettingsService;
import com.Obletra.flixtercaptions.CaptionView;
import com.Obletra.flixtercaptions.ObletraCaptionManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the surface callback and the player view's listener interfaces, so it receives
 * surface, completion, progress, error and subtitle events from whichever player view is active.
 * The static shared field holds the most recently created or attached instance.
 */
@SuppressWarnings("unused,deprecation")
public class ObletraPlayerFragment
        extends Fragment
        implements SurfaceHolder.Callback,
        VideoPlayer.CompletionListener,
        VideoPlayer.ProgressOffsetListener,
        VideoPlayer.ErrorListener,
        VideoPlayer.SubtitleListener {

    public static final String FRAGMENT_NAME = "ObletraPlayerFragment";
    public Video currentVideo;
    public Uri compositeRequestUri;

    private static final String TAG = FRAGMENT_NAME;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Argument key read by open(). Only newInstance(Activity) sets it, and it sets it to false; a
     * missing key reads as true, so every other creation path is treated as inflated from a
     * layout.
     */
    private static final String CREATED_BY_LAYOUT_ARG = "createdByLayout";

    private boolean _includeControls = true;
    /**
     * Set on the first back press so onBackKeyPressed finishes the activity once. resetForPlayback
     * clears it.
     */
    private boolean _backKeyPressReceived = false;
    private ObletraCaptionManager _captionManager = new ObletraCaptionManager();
    /**
     * True between changeSubtitles and stopSubtitles, so stopCaptions is only called when captions
     * were started.
     */
    private boolean _playingSubtitles = false;
    private CompletionListener _onCompletionCallback = null;
    /**
     * True while a 2000 ms Widevine error batch is pending. The delayed task clears it together
     * with _errorList.
     */
    private Boolean _errorReceived = false;
    private ArrayList<WidevineError> _errorList = new ArrayList<WidevineError>();
    private VideoPlayer _playerView;
    private Activity _parentActivity;
    private OnExoPlayerCreatedListener onExoPlayerCreatedListener;
    private OnObletraSettingsListener onObletraSettingsListener;
    private ExoPlayerEventListeners exoPlayerEventListeners;
    private String _videoUrl;
    private String _settingsUrl;
    private String _streamingServerBaseUrl;
    /**
     * Queue of videos still to play. playNextInPlayList removes entries from the head, and onPause
     * puts the current video back at the head.
     */
    private List<Video> _playList;
    private String _portalOverride;
    /**
     * Start position in seconds that replaces the play-info position. The value -1, set by
     * resetForPlayback, means no override.
     */
    private int _startPositionOverride;
    private String _filmId;
    private CaptionView[] _captionViews;
    /**
     * Keys differ by path. The explicit play overload stores url, DeviceId,
     * getWidevineSettingsUrl, portal, drmType and filmId. The composite Uri path stores Url,
     * Title, the service URLs and defaults for the remaining keys.
     */
    private Map<String, String> playbackProperties;
    /**
     * Set once a surface callback has started a settings fetch. onCompletion and onPause clear it
     * so the next surface starts a fresh fetch.
     */
    private boolean _surfaceCreated = false;
    /**
     * Created only in the play-info callback, after the view's play call. changeSubtitles hands it
     * to the caption manager.
     */
    private PlayerAdapterImpl _player;
    private ObletraPlayerControl _obletraPlayerControl = new ObletraPlayerControl();
    private ObletraSettings _obletraSettings;
    /**
     * Set by the first play call, and nothing in this class clears it, so an instance accepts one
     * play call.
     */
    private boolean _playCalled = false;
    /**
     * Lets play start the queue at once when onResume has already run; otherwise onResume starts
     * it.
     */
    private boolean _onResumeCalled = false;
    /**
     * Assigned by newInstance(Activity), or by onCreate and onAttach when empty; cleared in
     * onDetach.
     */
    public static ObletraPlayerFragment shared;
    private PlaybackType _playbackType;
    private Drawable _volumeIcon;
    private Drawable _captionIcon;
    private Drawable _audioIcon;
    private boolean _includeVolumeControl = true;
    private String mParam1;
    private String mParam2;
    /**
     * True from newInstance(Activity) until close or onDestroy; read through isActive.
     */
    private static boolean active;
    private MobilePlayInfoService _playInfoService;
    /**
     * True for the composite Uri overload of play, false for the explicit one.
     */
    private boolean _isInUseByObletraMediaPlayer;

    /**
     * Creates a fragment bound to clientActivity and publishes it through shared and active before
     * any lifecycle callback runs.
     */
    public static final ObletraPlayerFragment newInstance(Activity clientActivity) {
        ObletraLog.d(TAG, "newInstance() called with: clientActivity = [" + clientActivity + "]");

        ObletraPlayerFragment newFragment = new ObletraPlayerFragment();
        newFragment._parentActivity = clientActivity;

        // Assign last instantiation to shared field
        ObletraLog.i(TAG, "Setting fragment shared instance to newFragment");
        shared = newFragment;
        active = true;

        // createdByLayout == false signals to open() that the fragment
        // transaction has to be managed here
        Bundle args = new Bundle();
        args.putBoolean(CREATED_BY_LAYOUT_ARG, false);
        newFragment.setArguments(args);
        return newFragment;
    }

    public void includeControls(boolean value) {
        _includeControls = value;
    }

    public void includeVolumeControl(boolean value) {
        _includeVolumeControl = value;
    }

    /**
     * Explicit-argument play with no playback type and no film id. The filmId property then
     * becomes an empty string.
     */
    public void play(String mediaUrl, String widevineSettingsUrl, int startPositionSeconds, String portal) {
        this.play(mediaUrl, widevineSettingsUrl, startPositionSeconds, portal, null, null);
    }

    /**
     * Stores the arguments, builds a one-item queue from mediaUrl and opens the fragment.
     * resetForPlayback has just cleared compositeRequestUri, so the first inner branch is the one
     * taken. This path sets no contentId, displayAppSplashLogo, serviceBaseUrl or contentUrlScheme
     * property, so later steps use 0 as the content id and keep the logo visible.
     */
    public void play(String mediaUrl, String widevineSettingsUrl, int startPositionSeconds, String portal, PlaybackType playbackType, String filmId) {
        ObletraLog.d(TAG, "play() called with: videoUrl = [" + mediaUrl + "], settingsUrl = [" +
                widevineSettingsUrl + "], offsetSeconds = [" + startPositionSeconds +
                "], portal = [" + portal + "], playbackType = [" + playbackType + "], filmId = [" +
                filmId + "]");

        if (_playCalled) {
            ObletraLog.w(TAG, "Ignoring duplicate play() call.");
            return;
        }
        _playCalled = true;
        // Clears state left by a previous playback, including setting the start position to -1;
        // the startPositionSeconds argument then overwrites that value just below.
        resetForPlayback();
        _isInUseByObletraMediaPlayer = false;

        _videoUrl = mediaUrl;
        _portalOverride = portal;
        _startPositionOverride = startPositionSeconds;
        _settingsUrl = widevineSettingsUrl;
        _playbackType = playbackType;
        _filmId = filmId;
        _captionManager.windowManager = _parentActivity.getWindowManager();
        // The queue and properties are built only when no queue exists yet.
        if (_playList == null || _playList.isEmpty()) {
            if (compositeRequestUri == null) {
                this.initPlaybackProperties(_videoUrl, _settingsUrl, _portalOverride, _playbackType, _filmId);
                this.initPlaylistFromVideoUrl(_videoUrl);
            } else {
                this.initPlaylistFromCompositeUri();
            }
        }
        open();
        // Playback starts from whichever of play and onResume runs second, because each one checks
        // the flag the other sets.
        if (_onResumeCalled) {
            this.playNextInPlayList();
        }
    }

    /**
     * Pauses the active view and returns its position in whole seconds, truncated: 61999 ms gives
     * 61. Requires a player view, which exists only after the first item has been activated.
     */
    public int pause() {
        _playerView.pause(true);
        return _playerView.getCurrentPosition()/1000;
    }

    /**
     * Unpauses through pause(false) and returns the position in seconds, truncated the same way.
     */
    public int resume() {
        _playerView.pause(false);
        return _playerView.getCurrentPosition()/1000;
    }

    /**
     * Stops the active view, clears the active flag and pops the top entry of the host's fragment
     * back stack, which is the entry open() adds for a fragment from newInstance(Activity).
     */
    public void close() {
        ObletraLog.i(TAG, "Close called. Stopping playback.");
        this.stopPlayer();
        active = false;
        ObletraLog.d(TAG, "Cleaning up fragment stack.");
        _parentActivity.getFragmentManager().popBackStackImmediate();
    }

    public void setVolumeIcon(Drawable volumeIcon) {
        this._volumeIcon = volumeIcon;
    }

    public void setCaptionIcon(Drawable captionIcon) {
        this._captionIcon = captionIcon;
    }

    public void setAudioIcon(Drawable audioIcon) {
        this._audioIcon = audioIcon;
    }

    public static boolean isActive() {
        return active;
    }

    boolean isInUseByObletraMediaPlayer() {
        return _isInUseByObletraMediaPlayer;
    }

    public boolean includeVolumeControl() {
        return _includeVolumeControl;
    }

    @Override
    public void onProgressOffset(int offset) {
        ObletraLog.v(TAG, "onProgressOffset() called with: offset = [" + offset + "]");
        // Offsets are forwarded only when the host activity implements ObletraPlayerClient.
        // Otherwise they are dropped.
        if (this._parentActivity instanceof ObletraPlayerClient) {
            ObletraLog.v(TAG, "Calling parentActivity onOffsetFired with: offset = [" + offset + "]");
            ((ObletraPlayerClient) _parentActivity).onOffsetFired(offset);
        }
    }

    /**
     * Composite Uri variant, where every playback property comes from the Uri's query parameters.
     * Unlike the explicit overload, it marks the fragment as in use by ObletraMediaPlayer. It also
     * stops early when no property map was built, which happens only for a null Uri.
     */
    public void play(Uri compositeUrl) {
        ObletraLog.d(TAG, "Obletra play() called with: compositeUrl = [" + compositeUrl + "]");

        if (_playCalled) {
            ObletraLog.w(TAG, "Ignoring duplicate play() call.");
            return;
        }
        _playCalled = true;
        resetForPlayback();
        _isInUseByObletraMediaPlayer = true;

        this.compositeRequestUri = compositeUrl;
        this.initPlaybackPropertiesFromCompositeUri();
        if (playbackProperties == null) {
            return;
        }
        _captionManager.windowManager = _parentActivity.getWindowManager();
        if (_playList == null || _playList.isEmpty()) {
            // compositeRequestUri is non-null at this point, so the composite branch builds the
            // queue.
            if (compositeRequestUri == null) {
                this.initPlaybackProperties(_videoUrl, _settingsUrl, _portalOverride, _playbackType, _filmId);
                this.initPlaylistFromVideoUrl(_videoUrl);
            } else {
                this.initPlaylistFromCompositeUri();
            }
        }
        open();
        if (_onResumeCalled) {
            this.playNextInPlayList();
        }
    }

    public Activity getParentActivity() {
        return _parentActivity;
    }

    /**
     * Resets per-playback fields. Clearing compositeRequestUri makes the explicit play overload
     * take its non-composite branch.
     */
    private void resetForPlayback() {
        compositeRequestUri = null;
        _backKeyPressReceived = false;
        _portalOverride = null;
        _startPositionOverride = -1;
    }

    @Override
    public void onResume() {
        ObletraLog.d(TAG, "PlayerFragment - onResume called");
        super.onResume();

        this._onResumeCalled = true;

        if (_playerView != null) {
            ((PlayerView) _playerView).hideSystemUI();
        }
        View decorView = _parentActivity.getWindow().getDecorView();
        // Full-screen flags are applied only when controls are included and the decor view is
        // visible.
        if ((decorView.getVisibility() == View.VISIBLE) && _includeControls) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // Starts or restarts the queue. After onPause has pushed the current video back, this
        // plays it again from the saved position.
        if (_playCalled) {
            playNextInPlayList();
        }
    }

    /**
     * A single feature entry with no bumpers; the title is left unset.
     */
    private void initPlaylistFromVideoUrl(String videoUrl) {
        _playList = new ArrayList<Video>();
        Video video = new Video();
        video.url = videoUrl;
        video.isBumper = false;
        _playList.add(video);
    }

    /**
     * Property map for the explicit play overload. A null portal is left out, and a null filmId is
     * stored as an empty string.
     */
    private void initPlaybackProperties(String url, String widevineSettingsUrl, String portal,
                                        PlaybackType playbackType, String filmId) {
        playbackProperties = new HashMap<String, String>();
        playbackProperties.put("DeviceId", getDeviceId());
        playbackProperties.put("url", url);
        playbackProperties.put("getWidevineSettingsUrl", widevineSettingsUrl);
        if (portal != null) {
            playbackProperties.put("portal", portal);
        }
        String drmType = Utility.getDrmType(playbackType);
        playbackProperties.put("drmType", drmType);
        if (filmId != null) {
            playbackProperties.put("filmId", filmId);
        } else {
            playbackProperties.put("filmId", "");
        }
    }

    /**
     * Reads the ANDROID_ID value through the host activity's content resolver.
     */
    private String getDeviceId() {
        return Settings.System.getString(_parentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Requires compositeRequestUri to be non-null.
     */
    private boolean isQueryParameter(String query) {
        return compositeRequestUri.getQueryParameterNames().contains(query);
    }

    private void open() {
        ObletraLog.d(TAG, "open() called");
        Bundle args = this.getArguments();

        // If the fragment was created by newInstance(),
        // open() is called in the context of play() or
        // play(Uri) and therefore requires fragment
        // management. If created by layout the fragment
        // will have been created prior to the play() call
        // and therefore doesn't need to be managed
        if (args != null &&
                !args.getBoolean(CREATED_BY_LAYOUT_ARG, true)) {
            FragmentTransaction transaction = _parentActivity
                    .getFragmentManager()
                    .beginTransaction();
            // Replaces whatever the activity's content container shows with this fragment and
            // records it under FRAGMENT_NAME so close() can pop it. commitAllowingStateLoss lets
            // the commit proceed even after the activity has saved its state.
            transaction.replace(android.R.id.content, this);
            transaction.addToBackStack(FRAGMENT_NAME);
            transaction.commitAllowingStateLoss();
        } else {
            ObletraLog.i(TAG, "open: Skipping fragment creation. Fragment already created by layout.");
        }
    }

    /**
     * Finishes the host activity on the first press only. Later presses are ignored until
     * resetForPlayback clears the flag.
     */
    public void onBackKeyPressed() {
        if (_backKeyPressReceived) {
            return;
        }
        _backKeyPressReceived = true;
        this.getActivity().finish();
    }

    @Override
    public void onDestroy() {
        ObletraLog.d(TAG, "PlayerFragment - onDestroy called");
        if (_playerView != null) {
            _playerView.stop();
        }
        active = false;

        // onClose is posted to the main looper, so the client receives it after this onDestroy,
        // including super.onDestroy, has returned.
        final Handler handler = new Handler(_parentActivity.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (_parentActivity instanceof ObletraPlayerClient) {
                    ObletraLog.d(TAG, "PlayerFragment - calling ObletraPlayerClient onClose()");
                    ((ObletraPlayerClient) _parentActivity).onClose();
                }
            }
        });

        // Writes the collected log to a file when diagnostics are on; see saveLogs.
        if (isDiagnosticsEnabled()) {
            saveLogs();
        }

        super.onDestroy();
    }

    /**
     * Bumpers from the semicolon-separated bumperUrl parameter go first, in order, then the
     * feature. For bumperUrl=a;b the queue is bumper a, bumper b, feature. String.split drops
     * trailing empty parts, so a;b; also gives two bumpers.
     */
    private void initPlaylistFromCompositeUri() {
        _playList = new ArrayList<Video>();
        String bumperUrlList = this.compositeRequestUri.getQueryParameter("bumperUrl");
        if (bumperUrlList != null) {
            String[] bumperUrls = bumperUrlList.split(";");
            for (int i = 0; i < bumperUrls.length; i++) {
                Video bumper = new Video();
                bumper.url = bumperUrls[i];
                bumper.title = "";
                bumper.isBumper = true;
                _playList.add(bumper);
            }
        }

        // Add the video specified by the root composite URI last.
        String featureTitle = this.compositeRequestUri.getQueryParameter("title");
        // Reads the capitalised Url key, which only initPlaybackPropertiesFromCompositeUri sets,
        // so that method must run first.
        String contentUrl = playbackProperties.get("Url");
        Video feature = new Video();
        feature.url = contentUrl;
        feature.isBumper = false;
        feature.title = featureTitle;
        _playList.add(feature);
    }

    /**
     * Takes the head of the queue and shows the matching view; an empty queue closes the fragment.
     * Loading then continues from surfaceCreated.
     */
    private void playNextInPlayList() {
        currentVideo = popNextPlaybackFromPlaylist();
        if (currentVideo == null) {
            this.close();
            return;
        }
        if (currentVideo.isBumper) {
            activateBumperView();
        } else {
            activateFeatureView();
        }
    }

    private boolean isPlayListEmpty() {
        return _playList == null || _playList.isEmpty();
    }

    /**
     * Removes and returns the first entry, or returns null when the queue is missing or empty.
     */
    private Video popNextPlaybackFromPlaylist() {
        if (isPlayListEmpty()) {
            return null;
        }
        Video nextPlayback = _playList.get(0);
        _playList.remove(0);
        return nextPlayback;
    }

    private void activateFeatureView() {
        ObletraLog.d(TAG, "activateFeatureView() called");
        activateView(R.id.ObletraMediaPlayerView1);
    }

    private void activateBumperView() {
        ObletraLog.d(TAG, "activateBumperView() called");
        activateView(R.id.BumperPlayerView);
    }

    /**
     * Stops and hides the previous view before switching. The new view receives the stored
     * ExoPlayer listeners and becomes the target of the player control object, and then it is
     * configured.
     */
    private void activateView(int id) {
        ObletraLog.d(TAG, "activateView() called with: id = [" + id + "]");
        if (_playerView != null) {
            _playerView.stop();
            ((PlayerView)_playerView).setVisibility(View.GONE);
        }
        _playerView = (PlayerView) getView().findViewById(id);
        _playerView.setOnExoPlayerCreatedListener(onExoPlayerCreatedListener);
        _playerView.setExoPlayerEventListeners(exoPlayerEventListeners);
        _obletraPlayerControl.setVideoPlayer(_playerView);

        configurePlayerView();
    }

    private void setViewVisibility(int id, int visibility) {
        PlayerView playerView = getView().findViewById(id);
        if (playerView != null) {
            playerView.setVisibility(visibility);
        }
    }

    /**
     * Wires the active view in order: secure flag, icons, surface callback, controls and
     * listeners, then visibility. Icons the caller did not supply fall back to built-in white
     * drawables.
     */
    private void configurePlayerView() {
        ObletraLog.d(TAG, "configurePlayerView() called");
        PlayerView surfaceView = (PlayerView)_playerView;
        ImageView imageView = getView().findViewById(R.id.company_logo);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            setViewAsSecure();
        }

        if (_captionIcon == null) {
            _captionIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_closed_caption_white);
        }
        if (_volumeIcon == null) {
            _volumeIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white);
        }
        if (_audioIcon == null) {
            _audioIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_mic_white);
        }
        // Attach view to the callback.
        surfaceView.getHolder().addCallback(this);
        // Set up visible controls.
        _playerView.mediaPlayerControlsEnabled(_includeControls);
        // Set up listeners
        _playerView.setOffsetListener(this, 30);
        _playerView.setCompletionListener(this);
        _playerView.setErrorListener(this);
        _playerView.setSubtitleListener(this);
        _playerView.setCompanyLogoImageView(imageView);

        _playerView.setAudioLanguageIcon(_audioIcon);
        _playerView.setVolumeThumbnail(_volumeIcon);
        _playerView.setSubtitleIcon(_captionIcon);
        if (_includeControls) {
            surfaceView.hideSystemUI();
        }
        // The logo is hidden only when displayAppSplashLogo equals false, ignoring case. The
        // explicit play overload never sets this key, so the logo stays visible on that path.
        if (!TextUtils.isEmpty(playbackProperties.get("displayAppSplashLogo")) &&
                playbackProperties.get("displayAppSplashLogo").equalsIgnoreCase("false")) {
            imageView.setVisibility(View.INVISIBLE);
        }
        surfaceView.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the player view as secure.
     */
    private void setViewAsSecure() {
        ((PlayerView)_playerView).setSecure(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        ObletraLog.i(TAG, "Surface created.");
        // A repeated surface callback for the same DASH item is ignored, while other content
        // restarts the fetch on each callback. onCompletion and onPause clear the flag.
        if (_surfaceCreated && CencUtils.isDash(currentVideo.url)) {
            ObletraLog.i(TAG, "Surface already created. Skipping.");
            return;
        }
        _surfaceCreated = true;
        setupCaptionViews();
        // Applies the contentUrlScheme property to the current video's URL before the URL is used
        // for settings. Only the composite path sets this key, with http as the default.
        currentVideo.fixupUrl(playbackProperties.get("contentUrlScheme"));
        String servicesUrl = playbackProperties.get("serviceBaseUrl");
        ServiceEvent event = new ServiceEvent<ObletraSettings>() {
            @Override
            public void onServiceEvent(ObletraSettings obletraSettings) {
                onSettingsFetch(obletraSettings);
            }
        };
        // Settings come back through the event above into onSettingsFetch, which continues to
        // startPlayerViewPlayback.
        this.getSettings(currentVideo.url, servicesUrl, event);
    }

    /**
     * Adds the portal override to settings that were fetched, notifies the settings listener, and
     * then either reports an error or starts playback.
     */
    private void onSettingsFetch(ObletraSettings obletraSettings) {
        if (_portalOverride != null && obletraSettings != null) {
            obletraSettings.addSettingFor("Portal", _portalOverride);
        }

        if (onObletraSettingsListener != null) {
            onObletraSettingsListener.onSettingsFetch(obletraSettings);
        }

        // Missing settings are fatal only for Widevine-protected or DASH content. Any other
        // content plays with an empty ObletraSettings.
        if (currentVideo.isWidevineProtected() && obletraSettings == null) {
            onError(getString(R.string.error_516), false, true);
        } else if (CencUtils.isDash(currentVideo.url) && obletraSettings == null) {
            onError(getString(R.string.error_616), false, true);
        } else {
            startPlayerViewPlayback(obletraSettings);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        ObletraLog.d(TAG, "surfaceChanged() called with: format = [" + format + "], width = [" + width + "], height = [" + height + "]");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        ObletraLog.i(TAG, "Surface destroyed.");
    }

    /**
     * A null settings object is replaced by an empty one. The device id, service URLs and playback
     * properties are then added. The service URLs are built from _streamingServerBaseUrl, which
     * getSettings sets, so settings must be fetched first. A null view aborts with error 599.
     */
    private void startPlayerViewPlayback(ObletraSettings obletraSettings) {
        if (obletraSettings == null) {
            _obletraSettings = new ObletraSettings();
        } else {
            _obletraSettings = obletraSettings;
        }
        String deviceId = playbackProperties.get("DeviceId");
        View view = this.getView();
        if (view == null) {
            ObletraLog.w(TAG, "getView() returned null");
            onError("Error Starting Video: Error code 599", false, true);
            return;
        }
        final View contentView = view.findViewById(android.R.id.content);
        int contentId = 0;
        if (playbackProperties.containsKey("contentId")) {
            // The composite path defaults contentId to 0, and the explicit path leaves it out, so
            // it stays 0 there. A non-numeric value throws NumberFormatException.
            contentId = Integer.parseInt(playbackProperties.get("contentId"));
        }
        _obletraSettings.addSettingFor("DeviceId", deviceId);
        _obletraSettings.addSettingFor("PlayInfoUrl", this._streamingServerBaseUrl + "/services/s3services/mobile/postplayinfo");
        _obletraSettings.addSettingFor("AnaliticsUrl", this._streamingServerBaseUrl + "/Analytics/PushEvent/");
        _obletraSettings.addSettingFor("postPlaybackInfoUrl", playbackProperties.get("postPlaybackInfoUrl"));
        _obletraSettings.addSettingFor("postTrackingEventUrl", playbackProperties.get("postTrackingEventUrl"));
        _obletraSettings.addSettingFor("drmType", playbackProperties.get("drmType"));
        _obletraSettings.addSettingFor("filmId", playbackProperties.get("filmId"));
        _obletraSettings.addSettingFor("sessionId", playbackProperties.get("sessionId"));
        _obletraSettings.addSettingFor("contentId", String.valueOf(contentId));

        ServiceEvent event = new ServiceEvent<MobilePlayInfo>() {
            @Override
            public void onServiceEvent(MobilePlayInfo info) {
                // An override of 0 or more replaces the server position, and -1 keeps the server
                // value. After onPause at 95500 ms the override is 95, so the play-info position
                // becomes 95.
                if (_startPositionOverride > -1) {
                    info.setPlaybackPosition(_startPositionOverride);
                }
                // The view is initialised with the settings before play. The adapter used for
                // captions is created only after play.
                _playerView.Initialize(_obletraSettings);
                currentVideo.startTime = info.getPlaybackPosition();
                ((PlayerView) _playerView).setStatusMessageView(getStatusMessageView());
                _playerView.play(currentVideo.url, currentVideo.startTime, currentVideo.title, currentVideo.isBumper.booleanValue());
                _player = new PlayerAdapterImpl(contentView, _playerView);
            }
        };

        String playInfoUrl = null;
        // Without a getPlaybackInfoUrl property, the service is built with a null URL.
        if (playbackProperties.containsKey("getPlaybackInfoUrl")) {
            playInfoUrl = playbackProperties.get("getPlaybackInfoUrl");
        }
        _playInfoService = new MobilePlayInfoService(playInfoUrl, this);
        _playInfoService.getMobilePlayInfo(this._streamingServerBaseUrl, deviceId, currentVideo.url, contentId, event);
    }

    /**
     * Collects the four caption views from the layout. With no view yet, the array is empty rather
     * than null, so getCaptionViews does not build it again.
     */
    private void setupCaptionViews() {
        if (getView() == null) {
            _captionViews = new CaptionView[0];
            return;
        }
        _captionViews = new CaptionView[4];
        _captionViews[0] = getView().findViewById(R.id.caption1);
        _captionViews[1] = getView().findViewById(R.id.caption2);
        _captionViews[2] = getView().findViewById(R.id.caption3);
        _captionViews[3] = getView().findViewById(R.id.caption4);
    }

    private TextView getStatusMessageView() {
        View view = getView();
        if (view == null) {
            return null;
        }
        return view.findViewById(R.id.statusMessageTextView);
    }

    /**
     * Derives _streamingServerBaseUrl from the video URL and servicesUrl before requesting
     * settings. startPlayerViewPlayback builds its service URLs from this field.
     */
    private void getSettings(final String videoUrl, final String servicesUrl, ServiceEvent<ObletraSettings> event) {
        this._streamingServerBaseUrl = WebServiceHelper.correctBaseUrl(WebServiceHelper.stripIpOffUrl(videoUrl), servicesUrl);
        ObletraSettingsService obletraSettingsService = new ObletraSettingsService(playbackProperties.get("getWidevineSettingsUrl"), this);
        obletraSettingsService.getObletraSettings(this._streamingServerBaseUrl, event);
    }

    /**
     * Stops any captions already running, then prepares captions from subtitleUrl using the player
     * adapter and the caption views.
     */
    @Override
    public void changeSubtitles(String subtitleUrl) {
        ObletraLog.i(TAG, "ObletraPlayerFragment changeSubtitles called");
        this.stopSubtitles();
        _captionManager.prepareCaptions(_player, _captionViews, subtitleUrl);
        _playingSubtitles = true;
    }

    @Override
    public void stopSubtitles() {
        ObletraLog.i(TAG, "ObletraPlayerFragment stopSubtitles called");
        if (_playingSubtitles) {
            _captionManager.stopCaptions();
        }
        _playingSubtitles = false;
    }

    @Override
    public void onError(String error, boolean automaticallyRetry, Boolean ableToRetry) {
        ObletraLog.e(TAG, "onError Called msg: " + error + " automaticallyRetry: " + automaticallyRetry + " ableToRetry: " + ableToRetry);
        // Pass errors back to ObletraPlayerClient
        if (_parentActivity instanceof ObletraPlayerClient) {
            ((ObletraPlayerClient) _parentActivity).onError(error, automaticallyRetry, ableToRetry);
        }
    }

    @Override
    public void onWidevineError(WidevineError e) {
        ObletraLog.e(TAG, "onWidevineError Called: " + e.toString());
        _errorList.add(e);

        // Only the first error of a window schedules a report. Later errors are appended to
        // _errorList and included in that single delayed report.
        if (!_errorReceived) {
            _errorReceived = true;
            // new Handler() binds to the looper of the thread that calls onWidevineError, so the
            // report runs on that thread.
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            // Example: an error with code 8 and event 2006 plus one unknown error
                            // give a report containing only the first, with automaticallyRetry
                            // true and ableToRetry null.
                            ArrayList<WidevineError> uniqueList = getFilteredErrorList(_errorList);
                            StringBuilder errorString = new StringBuilder();
                            Boolean automaticallyRetry = false;
                            // Stays null unless the batch contains a code 44 error.
                            Boolean ableToRetry = null;
                            for (WidevineError w : uniqueList) {
                                errorString.append(w.toString());
                                errorString.append(System.getProperty("line.separator"));
                                // Retry playback automatically for error code 8
                                // with event type 2008 or 2006.
                                if ((w.code == 8) && (w.event.getType() == 2008)
                                        || (w.code == 8) && (w.event.getType() == 2006)) {
                                    automaticallyRetry = true;
                                }
                                // Error code 44 is not retry-able.
                                if (w.code == 44) {
                                    ableToRetry = false;
                                }

                            }
                            onError(errorString.toString(), automaticallyRetry, ableToRetry);
                            // The next error starts a new report window.
                            _errorList.clear();
                            _errorReceived = false;
                        }
                    }, 2000
            );  // collect errors for 2000 ms before reporting them
        }
    }

    /**
     * The dialog cannot be cancelled, so only the confirm button dismisses it, and that button
     * also finishes the host activity.
     */
    public void onWidevineNotEnabled() {
        ObletraLog.e(TAG, "Playback of protected content is not supported on this device.");

// Build a dialog listening for a confirmation button click so the parent activity can be closed.
        AlertDialog.Builder builder = new AlertDialog.Builder(_parentActivity);
        builder.setMessage(R.string.widevineNotSupported);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.widevineNotSupportedConfirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                _parentActivity.finish();
            }
        });
// Show dialog to notify the user.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Drops errors whose isUnknownError is true. If that leaves nothing, the full list is
     * returned, so a batch of only unknown errors is still reported.
     */
    private ArrayList<WidevineError> getFilteredErrorList(ArrayList<WidevineError> errorList) {
        ArrayList<WidevineError> uniqueErrorList = new ArrayList<>();
        for (WidevineError w : errorList) {
            if (!w.isUnknownError()) {
                uniqueErrorList.add(w);
            }
        }
        if (uniqueErrorList.size() > 0) {
            return uniqueErrorList;
        }
        return errorList;
    }

    /**
     * Clearing _surfaceCreated lets the next view's surface callback start a fresh fetch. The
     * completion callback fires after the next item has been activated or the fragment has closed.
     */
    @Override
    public void onCompletion() {
        ObletraLog.i(TAG, "onCompletion Called");
        _surfaceCreated = false;
        if (isPlayListEmpty()) {
            this.close();
        } else {
            playNextInPlayList();
        }
        if (_onCompletionCallback != null) {
            _onCompletionCallback.onCompletion();
        }
    }

    /**
     * The content URL comes from Utility and is replaced by a non-empty url parameter, and
     * deviceId falls back to ANDROID_ID. Missing keys get defaults: displayAppSplashLogo true,
     * drmType Unknown, filmId and sessionId empty, contentUrlScheme http (taken from the urlScheme
     * parameter when present), contentId 0. A null Uri clears the map, which makes play(Uri) stop.
     */
    private void initPlaybackPropertiesFromCompositeUri() {
        if (compositeRequestUri == null) {
            playbackProperties = null;
            return;
        }
        String contentUrl = Utility.getContentUrlFromComposite(compositeRequestUri);
        ObletraLog.d(TAG, "ObletraPlayerFragment initPlaybackPropertiesFromCompositeUri called. Uri: " + contentUrl);
        Map<String, String> properties = new HashMap<String, String>();
        String deviceId = null;
        if (isQueryParameter("deviceId") &&
                !TextUtils.isEmpty(compositeRequestUri.getQueryParameter("deviceId"))) {
            deviceId = compositeRequestUri.getQueryParameter("deviceId");
        } else {
            deviceId = getDeviceId();
        }
        properties.put("DeviceId", deviceId);
        if (!TextUtils.isEmpty(compositeRequestUri.getQueryParameter("title"))) {
            properties.put("Title", compositeRequestUri.getQueryParameter("title"));
        }
        if (!TextUtils.isEmpty(compositeRequestUri.getQueryParameter("url"))) {
            contentUrl = compositeRequestUri.getQueryParameter("url");
        }
        if (!TextUtils.isEmpty(compositeRequestUri.getQueryParameter("serviceBaseUrl"))) {
            properties.put("serviceBaseUrl", compositeRequestUri.getQueryParameter("serviceBaseUrl"));
        }
        if (!TextUtils.isEmpty(compositeRequestUri.getQueryParameter("getWidevineSettingsUrl"))) {
            properties.put("getWidevineSettingsUrl", compositeRequestUri.getQueryParameter("getWidevineSettingsUrl"));
        }
        if (!TextUtils.isEmpty(compositeRequestUri.getQueryParameter("getPlaybackInfoUrl"))) {
            properties.put("getPlaybackInfoUrl", compositeRequestUri.getQueryParameter("getPlaybackInfoUrl"));
        }
        if (!TextUtils.isEmpty(compositeRequestUri.getQueryParameter("postPlaybackInfoUrl"))) {
            properties.put("postPlaybackInfoUrl", compositeRequestUri.getQueryParameter("postPlaybackInfoUrl"));
        }
        if (!TextUtils.isEmpty(compositeRequestUri.getQueryParameter("postTrackingEventUrl"))) {
            properties.put("postTrackingEventUrl", compositeRequestUri.getQueryParameter("postTrackingEventUrl"));
        }
        if (!TextUtils.isEmpty(compositeRequestUri.getQueryParameter("displayAppSplashLogo"))) {
            properties.put("displayAppSplashLogo", compositeRequestUri.getQueryParameter("displayAppSplashLogo"));
        } else {
            properties.put("displayAppSplashLogo", "true");
        }
        if (!TextUtils.isEmpty(compositeRequestUri.getQueryParameter("drmType"))) {
            properties.put("drmType", compositeRequestUri.getQueryParameter("drmType"));
        } else {
            properties.put("drmType", "Unknown");
        }
        if (!TextUtils.isEmpty(compositeRequestUri.getQueryParameter("filmId"))) {
            properties.put("filmId", compositeRequestUri.getQueryParameter("filmId"));
        } else {
            properties.put("filmId", "");
        }
        if (!TextUtils.isEmpty(compositeRequestUri.getQueryParameter("sessionId"))) {
            properties.put("sessionId", compositeRequestUri.getQueryParameter("sessionId"));
        } else {
            properties.put("sessionId", "");
        }
        if (!TextUtils.isEmpty(compositeRequestUri.getQueryParameter("urlScheme"))) {
            properties.put("contentUrlScheme", compositeRequestUri.getQueryParameter("urlScheme"));
        } else {
            properties.put("contentUrlScheme", "http");
        }
        if (!TextUtils.isEmpty(compositeRequestUri.getQueryParameter("contentId"))) {
            properties.put("contentId", compositeRequestUri.getQueryParameter("contentId"));
        } else {
            properties.put("contentId", "0");
        }
        properties.put("Url", contentUrl);
        this.playbackProperties = properties;
    }

    private void stopPlayer() {
        if(_playerView != null) {
            _playerView.stop();
        }
    }

    /**
     * Calls purgeLogs, writes the current log text to a file, then clears the in-memory log, so
     * the next save from onPause or onDestroy starts from an empty log.
     */
    private void saveLogs() {
        ILoggingService loggingService = new LoggingService();
        loggingService.purgeLogs(9, getActivity());
        loggingService.writeLogToFile(ObletraLog.getLog(), getActivity());
        ObletraLog.clear();
    }

    /**
     * Stores two string arguments but no createdByLayout flag and no parent activity. open()
     * therefore treats this fragment as inflated from a layout, and the parent is taken in
     * onAttach.
     */
    public static ObletraPlayerFragment newInstance(String param1, String param2) {
        ObletraPlayerFragment fragment = new ObletraPlayerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        ObletraLog.d(TAG, "PlayerFragment - onPause called");
        if (_playerView != null) {
            // For a playing feature, the current position in seconds becomes the start override
            // and is reported as an offset, so the replay after onResume continues from there.
            // Bumpers leave the override unchanged.
            if (_playerView.isPlaying() && !currentVideo.isBumper) {
                _startPositionOverride = _playerView.getCurrentPosition()/1000;
                onProgressOffset(_playerView.getCurrentPosition() / 1000);
            }
        }
        if (_playerView != null) {
            ((PlayerView)_playerView).postPlaybackPosition();
        }
        stopPlayer();
        _surfaceCreated = false;
        // Putting the current video back at the head of the queue makes the next
        // playNextInPlayList, from onResume, play it again.
        if (currentVideo != null) {
            _playList.add(0, currentVideo);
        }
        if (isDiagnosticsEnabled()) {
            saveLogs();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        ObletraLog.d(TAG, "PlayerFragment - onStop called");
        super.onStop();
    }

    @Override
    public void onStart() {
        ObletraLog.d(TAG, "PlayerFragment - onStart called");
        super.onStart();
        this.getView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
            }

        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ObletraLog.d(TAG, "PlayerFragment - onCreate called");
        // Retaining the instance keeps the queue and playback state across configuration changes
        // of the host activity.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // If _parentActivity was not defined, the class was inflated by xml
        // and created from the onCreate callback.
        // Define _parentActivity so that error handling works.
        if (_parentActivity == null) {
            _parentActivity = this.getActivity();
        }

        // If shared was not assigned in newInstance(), then the fragment
        // was inflated by xml and therefore created prior to the play()
        // call. Assign shared here.
        if (ObletraPlayerFragment.shared == null) {
            ObletraLog.i(TAG, "Setting fragment shared instance");
            ObletraPlayerFragment.shared = this;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A retained fragment is attached again, without onCreate, to the activity recreated after
        // a configuration change, so the host and the shared instance are taken up again here.
        _parentActivity = activity;
        if (ObletraPlayerFragment.shared == null) {
            ObletraPlayerFragment.shared = this;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ObletraLog.d(TAG, "onCreateView() called");
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onDetach() {
        ObletraLog.d(TAG, "onDetach() called");
        super.onDetach();
        // Clear the framework's child fragment manager through reflection.
        try {
            // Sets the framework Fragment's mChildFragmentManager field to null through
            // reflection. shared is cleared in the same try block, so it is cleared only when the
            // reflection succeeds.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
            ObletraLog.i(TAG, "Setting fragment shared instance to null");
            shared = null;
        } catch (NoSuchFieldException e) {
            ObletraLog.e(TAG, e.toString());
        } catch (IllegalAccessException e) {
            ObletraLog.e(TAG, e.toString());
        }
    }

    public ObletraPlayerControl getObletraPlayerControl() {
        return this._obletraPlayerControl;
    }

    /**
     * Invoked at the end of onCompletion, after the next item or close has been handled.
     */
    public void setOnCompletionCallback(CompletionListener callback) {
        _onCompletionCallback = callback;
    }

    /**
     * Stored for views activated later, and applied at once to the current view if there is one.
     */
    public void setOnExoPlayerCreatedListener(OnExoPlayerCreatedListener listener) {
        ObletraLog.d(TAG, "setOnExoPlayerCreatedListener() called");
        this.onExoPlayerCreatedListener = listener;
        if (_playerView != null) {
            _playerView.setOnExoPlayerCreatedListener(listener);
        }
    }

    public void setOnObletraSettingsListener(OnObletraSettingsListener listener) {
        ObletraLog.d(TAG, "setOnObletraSettingsListener() called");
        this.onObletraSettingsListener = listener;
    }

    public void setExoPlayerEventListeners(ExoPlayerEventListeners listeners) {
        ObletraLog.d(TAG, "setExoPlayerEventListeners() called");
        this.exoPlayerEventListeners = listeners;
        if (_playerView != null) {
            _playerView.setExoPlayerEventListeners(listeners);
        }
    }

    /**
     * Builds the caption views on first access. An empty array from a call made before the view
     * existed is kept as it is.
     */
    public CaptionView[] getCaptionViews() {
        if (_captionViews == null) {
            setupCaptionViews();
        }
        return _captionViews;
    }

    public ObletraSettings getObletraSettings() {
        return this._obletraSettings;
    }

    @Deprecated
    public interface OnFragmentInteractionListener {
        @Deprecated
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Reads the diagnostics flag from the app's default shared preferences; false when unset.
     */
    private boolean isDiagnosticsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(getParentActivity().getApplicationContext()).getBoolean("diagnostics", false);
    }

    /**
     * Value in seconds. Both play overloads overwrite it, so a value set before play has no effect
     * on the first item; a value of 0 or more replaces the play-info position of the next started
     * item.
     */
    public void setStartPositionOverride(int startPositionOverride) {
        this._startPositionOverride = startPositionOverride;
    }

    /**
     * Returns false until a view has been activated.
     */
    public boolean isPlaying(){
        if(this._playerView != null){
            return this._playerView.isPlaying();
        }
        return false;
    }
}
