/*
 * Hosts video playback on a SurfaceView. It takes a media or XML manifest URL, picks a playback
 * path (classic DRM, Marlin or Widevine DASH, or plain video), checks the URL with a remote
 * service and then hands the media to a lazily created MediaPlayerWrapper. Most steps finish in
 * asynchronous callbacks (manifest download, URL validation, DASH and HLS manifest fetches,
 * personalization), each of which starts the next step. A background loop thread samples the
 * playback position at a set interval to feed the progress listener and post position and
 * completion tracking. Initialize must run before play, because the validation callback and the
 * Marlin path read the settings and the manifest cache it creates.
 */
package com.Obletra.VideoPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Obletra.VideoPlayer.Cenc.AudioTrackUtils;
import com.Obletra.VideoPlayer.Cenc.CencPlayer;
import com.Obletra.VideoPlayer.Cenc.CencUtils;
import com.Obletra.VideoPlayer.Cenc.ManifestFetcherUtils;
import com.Obletra.VideoPlayer.Cenc.MarlinPlayer;
import com.Obletra.VideoPlayer.Cenc.WasabiWrapper;
import com.Obletra.VideoPlayer.Cenc.WasabiWrapperImpl;
import com.Obletra.VideoPlayer.Controls.RemoteControls;
import com.Obletra.VideoPlayer.Helpers.DrmUtilities;
import com.Obletra.VideoPlayer.Models.ExoPlayerEventListeners;
import com.Obletra.VideoPlayer.Models.MobilePlayInfo;
import com.Obletra.VideoPlayer.ServiceClients.MobilePlayInfoPostService;
import com.Obletra.VideoPlayer.ServiceClients.ServiceEvent;
import com.Obletra.VideoPlayer.ServiceClients.VideoUriValidationWebService;
import com.Obletra.VideoPlayer.ServiceClients.XmlManifestDownloader;
import com.Obletra.VideoPlayer.Validators.SettingsValidator;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Also implements DrmStatus, so the classic DRM manager created in initiateWvmPlayback reports
 * back through onDrmStatus and onDrmError, which release the polling in waitForDrmReady.
 */
public class PlayerView extends SurfaceView implements VideoPlayer, IWvDrmManager.DrmStatus {
	//Video Player Object
	private volatile MediaPlayerWrapper _mediaPlayerWrapper;
	//Passed in Context
	private Context _context;

	/**
	 * Both ExoPlayer hooks are kept here so a wrapper created later receives them. Their setters
	 * also forward to a wrapper that already exists.
	 */
	private OnExoPlayerCreatedListener onExoPlayerCreatedListener;
	private ExoPlayerEventListeners exoPlayerEventListeners;

	/**
	 * Created fresh for each processed Marlin manifest. setupMarlinProxy needs it to get the proxy
	 * URL for the selected language.
	 */
	private WasabiWrapperImpl _wasabiWrapper; //Marlin
	/**
	 * Language list read from the Marlin manifest. Its first entry is the default when no language
	 * is requested, and it is also handed to every new wrapper.
	 */
	private List<String> _marlinAudioTracks; //Marlin

	//Progress Offset Callback Variables
	private VideoPlayer.ProgressOffsetListener _progressOffsetListener;
	/**
	 * Seconds between loop samples; OffsetCallbackLoop multiplies it by 1000, so the default 30
	 * becomes a 30000 ms sleep.
	 */
	private int _progressOffsetCallbackFrequency = 30; //in seconds
	/**
	 * The thread reference and the running flag are set and cleared together, so start and stop
	 * each act only once per loop.
	 */
	private Thread _offsetCallbackThread = null;
	/**
	 * Volatile so the worker sees the false written by stopOffsetCallbackLoop and leaves its while
	 * loop.
	 */
	private volatile boolean _offsetCallbackRunning = false;

	//session Settings for configuring tracking calls
	private ObletraSettings _obletraSettings;
	/**
	 * Built again each time a URL passes validation. Its position is overwritten before each post.
	 */
	private MobilePlayInfo _playInfo;
	/**
	 * Built in Initialize from the post URLs in the settings. Every tracking post goes through it.
	 */
	private MobilePlayInfoPostService _playInfoService;

	//Tracking Variables
	private String _analyticsUrl;
	/**
	 * Stays null until a URL passes validation, and stays null if the setting is absent. While
	 * null, position posts are skipped.
	 */
	private String _mobilePlayInfoUrl;

	//Media Player Control Fundamentals
	//Flag set by onPrepared event
	private boolean _prepared = false;
	/**
	 * Gates the system UI handling, the touch toggle, immersive mode and whether remote key
	 * handling is installed.
	 */
	private boolean _mediaPlayerControlsEnabled = true;

	//Xml Parsed Nodes
	private NodeList _videoNodes;
	/**
	 * Filled from an XML manifest and cleared for DASH. The nodes are handed to the wrapper before
	 * every play call.
	 */
	private NodeList _subtitleNodes;

	//True if preroll/bumper video is playing
	private boolean _playingBumper;

	//Video Playback Variables
	private String _title;
	/**
	 * The URL exactly as given to play, before XML resolution or the https rewrite. It is used as
	 * the content URL and the tracking URI.
	 */
	private String _incomingUrl;
	/**
	 * Seeded into the play info and passed to the wrapper. play() forces it to 0 for bumpers.
	 */
	private int _startTime;

	//Drm Variables
	private IWvDrmManager _wvDrmManager;
	/**
	 * Set to true only by the two DRM callbacks. waitForDrmReady polls it.
	 */
	private boolean _drmReady = false;
	/**
	 * Holds the status or error code from the DRM callbacks. initiateWvmPlayback starts playback
	 * only when it is 0.
	 */
	private int _rightsStatus;
	/**
	 * Upper bound in milliseconds on how long waitForDrmReady polls before giving up.
	 */
	private final long drmTimeOutms = 20000;

	//Listeners
	private CompletionListener _completionListener;
	private VideoPlayer.ErrorListener _errorListener;
	private VideoPlayer.SubtitleListener _subtitleListener;

	/**
	 * Reset to null at each play. Set by continueWithPlayback or initiateDashPlayback once the
	 * path is known.
	 */
	private PlaybackType _playbackType;

	/**
	 * One object is reused for every PlayComplete event. Its fields are overwritten just before
	 * each post.
	 */
	private TrackingEventInfo _eventInfo;

	/**
	 * Passed to each new wrapper and to Marlin personalization, so messages can be shown during
	 * setup.
	 */
	private TextView _statusMessageView;

	/**
	 * Latch that keeps postPlaybackConsideredComplete from sending PlayComplete more than once.
	 * Nothing in this view clears it.
	 */
	private boolean _playComplete = false;

	/**
	 * The icons and logo are only stored. initMediaPlayerWrapper applies the non-null ones, so
	 * they take effect when the next wrapper is created.
	 */
	private Drawable _volumeThumbNail;
	//Subtitle Icon displayed on media controller
	private Drawable _subtitleIcon;
	//Audio language icon displayed on media controller
	private Drawable _audioLanguageIcon;
	//Image displayed within the media controller
	private ImageView _companyLogoImageView;
	//Downloaded mpds are cached in this map
	private HashMap<String, MediaPresentationDescription> _downloadedMpds;

	/**
	 * Constructor for use inside of a Fragment Layout
	 *
	 * @param context
	 * @param attrs
	 */
	public PlayerView(Context context, AttributeSet attrs) {
		// Layout previews return right after the super call, so they skip logging and tracking
		// setup and leave _context unset.
		super(context, attrs);
		if (isInEditMode()) {
			return;
		}

		ObletraLog.i("PlayerView", "PlayerView constructor called");

		_context = context;
		// A single event object is created per view and reused by every completion post.
		_eventInfo = new TrackingEventInfo(this._context);
	}

	/**
	 * Initialize the Session with the settings provided
	 *
	 * @param obletraSettings
	 */
	@Override
	public void Initialize(ObletraSettings obletraSettings) {
		// Must be called before play. The validation callback, createNewPlayInfo and the DRM paths
		// all dereference these settings.
		_obletraSettings = obletraSettings;

		ObletraLog.d("PlayerView", "Received settings in initialize Portal: " + _obletraSettings.getSettingFor("Portal") + " LicenseServerUrl: " + _obletraSettings.getSettingFor("LicenseServerUrl"));

		//Setup MobilePlayInfo Service with obletraSettings
		_playInfoService = new MobilePlayInfoPostService(_obletraSettings.getSettingFor("postPlaybackInfoUrl"), _obletraSettings.getSettingFor("postTrackingEventUrl"));

		//Handle system ui changes
		Context context = this.getContext();
		((Activity) context).getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {
					// The decor view reports system bar changes, and the wrapper shows or hides
					// its controls to match. Nothing is forwarded before preparation or while
					// controls are disabled.
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if (!_prepared || !_mediaPlayerControlsEnabled) {
							return;
						}

						if (_mediaPlayerWrapper != null) {
							// SYSTEM_UI_FLAG_VISIBLE is 0, so any set visibility bit, such as a
							// hidden navigation bar, counts as hidden.
							if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
								//Show controls
								_mediaPlayerWrapper.onSystemUIShown();
							} else {
								//Hide controls
								_mediaPlayerWrapper.onSystemUIHidden();
							}

						}
					}
				});

		// getMpdForMarlin reads this map without a null check, so Marlin playback depends on
		// Initialize having run.
		_downloadedMpds = new HashMap<>();
	}

	public void setStatusMessageView(TextView statusMessage) {
		_statusMessageView = statusMessage;
	}

	/**
	 * Requests immersive full screen. When the bars come back, the listener set in Initialize
	 * tells the wrapper to show its controls.
	 */
	public void hideSystemUI() {
		if (_mediaPlayerControlsEnabled) {
			this.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	/**
	 * _prepared gates touch and system UI handling. It is cleared before preparation starts and
	 * set once it completes.
	 */
	public void onPrePrepare() {
		_prepared = false;
	}

	public void onPrepared() {
		_prepared = true;
	}

	/**
	 * Begin Video Playback
	 *
	 * @param sXmlFileUrl
	 * @param nStartTime
	 * @param sTitle
	 */
	@Override
	public void play(String sXmlFileUrl, int nStartTime, String sTitle) {
		// The short form passes true for bumper. The start time is therefore replaced by 0, and
		// position posts and PlayComplete are skipped for this playback.
		play(sXmlFileUrl, nStartTime, sTitle, true);
	}

	/**
	 * Begin Video Playback
	 *
	 * @param sXmlFileUrl
	 * @param nStartTime
	 * @param sTitle
	 * @param bBumper
	 */
	@Override
	public void play(String sXmlFileUrl, final int nStartTime, String sTitle, boolean bBumper) {
		// stop() posts the old position and releases the wrapper. It stops the loop only when a
		// wrapper exists, so the loop is stopped again explicitly. When a loop was running, that
		// call also clears the progress listener, so a listener set before play must be set again
		// afterwards.
		ObletraLog.d("PlayerView", "PlayerView play called with: url = [" + sXmlFileUrl + "], startTime = [" + nStartTime + "], title = [" + sTitle + "], isBumper = [" + bBumper + "]");
		//ensure any exist MediaPlayer objects are stopped
		stop();
		stopOffsetCallbackLoop();

		// Ensure lower case comparison to meet the formatting regardless of user; the url itself keeps its case
		final String sXmlFile = sXmlFileUrl;
		// Only the scheme and extension checks use the lowercase copy. The URL itself keeps its
		// case because paths can be case sensitive.
		final String sXmlFileLowerCase = sXmlFileUrl.toLowerCase(Locale.US);

		// Set the start time. If this is a bumper video then ignore the passed in time and
		// set the start time to 0
		final int adjustedStartTime = bBumper ? 0 : nStartTime;

		// Per-play state is reset here, before any asynchronous step, so every callback sees the
		// values of the current request.
		_playingBumper = bBumper;
		_playbackType = null;
		_incomingUrl = sXmlFile;
		_title = sTitle;
		_startTime = adjustedStartTime;

		//Verify the url ends in .xml
		boolean xmlPlayback = (sXmlFileLowerCase.startsWith("https://") || sXmlFileLowerCase.startsWith("http://")) && sXmlFileLowerCase.endsWith(".xml");

		if (!xmlPlayback) {
			continueWithPlayback(sXmlFile);
		} else {
			ObletraLog.d("PlayerView", "PlayerView Detected XML filetype url: " + sXmlFile);
			//Download and parse the XML Manifest
			ServiceEvent<Document> parseXmlHandler = new ServiceEvent<Document>() {
				@Override
				public void onServiceEvent(Document document) {
					ObletraLog.d("PlayerView", "Fetching and parsing xml complete. Xml path " + sXmlFile);

					// A failed download or parse arrives as a null document and is reported as a
					// hard error.
					if (document == null) {
						ObletraLog.w("PlayerView", "Parsed XML came back as null.");
						if (_errorListener != null) {
							_errorListener.onError("Error Starting Video: Error code 599", false, true);
						}
						return;
					}

					// Only the first video element is played. The subtitle text streams are kept
					// for the wrapper.
					_videoNodes = document.getElementsByTagName("video");
					_subtitleNodes = document.getElementsByTagName("textstream");
					// A relative src is resolved against the manifest URL by
					// getFullPathToResource.
					String sUrl = getFullPathToResource(((Element) _videoNodes.item(0)).getAttribute("src"), sXmlFile);

					ObletraLog.d("PlayerView", "Using first url in XML. Url: " + sUrl);
					continueWithPlayback(sUrl);
				}
			};

			ObletraLog.d("PlayerView", "Fetching and parsing xml " + sXmlFile);
			// Runs asynchronously; playback continues only from parseXmlHandler.
			new XmlManifestDownloader(sXmlFile, _errorListener, parseXmlHandler).execute();
		}//end else if(sXmlFile ends with xml)

	}//end play()

	/**
	 * Classifies the resolved URL, rewrites https classic URLs to http, then validates the URL
	 * remotely. The validation callback picks the playback path.
	 */
	private void continueWithPlayback(String sVideoFileUrl) {
		final String sVideoFileUrlLowerCase = sVideoFileUrl.toLowerCase(Locale.US);
		//Check if Widevine Classic Playback
		if (sVideoFileUrlLowerCase.startsWith("http://") && sVideoFileUrlLowerCase.endsWith(".wvm")) {
			ObletraLog.i("PlayerView", "PlayerView Detected WVM filetype url: " + sVideoFileUrl);
			_playbackType = PlaybackType.WIDEVINE_CLASSIC;
		} else if (sVideoFileUrlLowerCase.startsWith("http://") && CencUtils.isDash(sVideoFileUrl)) {
			//Allow standard DASH playback
			ObletraLog.i("PlayerView", String.format("PlayerView Detected MPD filetype url: %s", sVideoFileUrl));
		}

		//Widevine Classic does not support https
		if (sVideoFileUrlLowerCase.startsWith("https://")
				&& (sVideoFileUrlLowerCase.endsWith(".wvm") || sVideoFileUrlLowerCase.endsWith(".xml"))) {
			ObletraLog.w("PlayerView", String.format("Url is HTTPS and Widevine Classic. Widevine Classic does not support HTTPS. Url: %s", sVideoFileUrl));

			ObletraLog.i("PlayerView", "Attempting to load " + sVideoFileUrl + " on HTTP instead of HTTPS.");
			//Replace https with http protocol
			sVideoFileUrl = "http://" + sVideoFileUrl.substring("https://".length());
			ObletraLog.d("PlayerView", "HTTP url: " + sVideoFileUrl);

			//Tag the Widevine Classic Playback Type
			_playbackType = PlaybackType.WIDEVINE_CLASSIC;
		}

		// The final validated URL
		final String sValidatedVideoFileUrl = sVideoFileUrl;

		// Runs when the validation service answers, so every later step of every path starts from
		// this callback.
		ServiceEvent<Boolean> validateVideoUriHandler = new ServiceEvent<Boolean>() {
			@Override
			public void onServiceEvent(Boolean bIsValidUri) {
				if (bIsValidUri) {
					ObletraLog.i("PlayerView", "PlayerView validateVideoUri(" + sValidatedVideoFileUrl + ") returned true");

					//Setup urls for session tracking HttpCalls
					_mobilePlayInfoUrl = _obletraSettings.getSettingFor("PlayInfoUrl");
					// The tracking URLs are read only after validation, so a URL that fails
					// validation never enables position or completion posts.
					_analyticsUrl = _obletraSettings.getSettingFor("AnaliticsUrl");

					//Create the play info used for position tracking
					_playInfo = createNewPlayInfo();

					// Widevine Classic Playback
					if (_playbackType == PlaybackType.WIDEVINE_CLASSIC) {

						// On devices without classic support the player fragment is notified and
						// playback stops silently; the error listener is not called.
						if (!DrmUtilities.isWidevineClassicSupported(_context)) {
							if (ObletraPlayerFragment.shared != null) {
								ObletraPlayerFragment.shared.onWidevineNotEnabled();
							}

							return;
						}

						//Change http to widevine:// url
						String sDrmUrl = "widevine://" + sValidatedVideoFileUrl.substring("http://".length());

						initiateWvmPlayback(sDrmUrl, _startTime);
					} else if (CencUtils.isDash(sValidatedVideoFileUrl)) {
						// isDash is checked again here, so https DASH URLs also take this path
						// even though the earlier branch logged only http.
						initiateDashPlayback(sValidatedVideoFileUrl);
					} else {
						// Standard Playback
						_playbackType = PlaybackType.UNENCRYPTED_MP4;
						ObletraLog.i("PlayerView", "Starting playback of non drm video");
						startPlayback(sValidatedVideoFileUrl);
					}//end else validated Uri

				} else {
					// A false answer is reported as a hard error with a fixed message.
					ObletraLog.e("PlayerView", "Error Starting Video: Error Code 404");

					if (_errorListener != null) {
						_errorListener.onError("Error Starting Video: Error Code 404", false, true);
					}
				}

			}
		};
		new VideoUriValidationWebService().validateVideoUri(sValidatedVideoFileUrl, _errorListener, validateVideoUriHandler);
	}

	/**
	 * Builds the position record. A missing contentId becomes 0, and a non-numeric one makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private MobilePlayInfo createNewPlayInfo() {
		// Get the Content ID from the Obletra settings.
		final int nContentId = _obletraSettings.getSettingFor("contentId") != null ?
				Integer.parseInt(_obletraSettings.getSettingFor("contentId")) : 0;
		final MobilePlayInfo playInfo = new MobilePlayInfo();
		playInfo.setContentUrl(_incomingUrl);
		playInfo.setDeviceId(_obletraSettings.getSettingFor("DeviceId"));
		// Starts from the requested start time until the loop or stop() posts a real position.
		playInfo.setPlaybackPosition(_startTime);
		playInfo.setContentId(nContentId);
		return playInfo;
	}

	private void initiateWvmPlayback(String sDrmUrl, final int nStartTime) {
		ObletraLog.i("PlayerView", "Initializing WV with url: " + sDrmUrl);

		// Guards against play being called before Initialize.
		if (_obletraSettings == null) {
			String sErrorMessage = _context.getString(R.string.error_516);
			ObletraLog.e("PlayerView", sErrorMessage);

			if (_errorListener != null) {
				_errorListener.onError(sErrorMessage, false, true);
			}

			return;
		}

		//Get Configuration Values
		String sDeviceId = _obletraSettings.getSettingFor("DeviceId");
		String sPortal = _obletraSettings.getSettingFor("Portal");
		String sObletraPortal = _obletraSettings.getSettingFor("ObletraPortal");
		String sLicenseUrl = _obletraSettings.getSettingFor("LicenseServerUrl");

		// The validator reports failures to the error listener itself, so this method only
		// returns.
		if (!SettingsValidator.validateObletraSettingsForWidevineClassic(sDeviceId, sPortal, sObletraPortal, sLicenseUrl, _errorListener)) {
			//Settings could not be validated.
			//Note that an error is logged, and and error callback was made to the error listener.
			//The caller should check that listener instead.
			return;
		}

		ObletraLog.i("PlayerView", "Settings: deviceId: " + sDeviceId + " portal: " + sPortal + " obletraPortal: " + sObletraPortal + " licenseUrl: " + sLicenseUrl);

		// A new manager is made per attempt. The listener is registered before WidevineInit so the
		// status from init reaches onDrmStatus or onDrmError.
		_wvDrmManager = new WvDrmManager(sDeviceId, sPortal, sObletraPortal, sLicenseUrl);

		//Register as the DrmStatus Listener
		_wvDrmManager.setDrmStatusListener(this);

		//Init the drm session and set the current Context and Video Url
		_wvDrmManager.WidevineInit(_context, sDrmUrl);

		//Record Time DRM Init Request was made
		long lStartTime = System.currentTimeMillis();

		// Blocks the calling thread, polling until a DRM callback arrives or 20 s pass. A timeout
		// returns without calling the error listener.
		if (!waitForDrmReady()) {
			return;
		}

		// Any nonzero status, including an error code stored by onDrmError, leaves the video
		// unplayed. onDrmError has already notified the error listener.
		if (_rightsStatus == 0) {
			//drmSuccess - Play the video
			startPlayback(sDrmUrl);
		}
	}

	/**
	 * Creates the wrapper first, then picks Marlin or Widevine DASH from the drmType setting. Both
	 * continue asynchronously.
	 */
	private void initiateDashPlayback(final String sUrl) {
		ObletraLog.i("PlayerView", String.format("Initializing DASH playback with mpdUrl: %s", sUrl));

		if (_obletraSettings == null) {
			String sErrorMessage = getContext().getString(R.string.error_616);
			ObletraLog.e("PlayerView", sErrorMessage);

			if (_errorListener != null) {
				_errorListener.onError(sErrorMessage, false, true);
			}

			return;
		}

		//Initialize video and subtitle nodes
		_videoNodes = null;
		_subtitleNodes = null;

		// Created before the Marlin branch so ProcessMpdForMarlin can give the audio tracks to the
		// wrapper.
		if (_mediaPlayerWrapper == null) {
			initMediaPlayerWrapper();
		}

		// The match is case-insensitive; any other or missing drmType falls back to
		// WIDEVINE_MODULAR.
		if (!TextUtils.isEmpty(_obletraSettings.getSettingFor("drmType"))
				&& _obletraSettings.getSettingFor("drmType").equalsIgnoreCase("Marlin")) {
			_playbackType = PlaybackType.MARLIN;
			getMpdForMarlin(sUrl, null);
		} else {
			_playbackType = PlaybackType.WIDEVINE_MODULAR;
			setupModularWidevine(sUrl);
		}
	}

	/**
	 * Public so a language change can reuse it: pass the same MPD URL with a language. A null
	 * language selects the first track.
	 */
	public void getMpdForMarlin(final String mpdUrl, final String audioLanguage) {
		ObletraLog.d("PlayerView", "PlayerView:getMpdForMarlin() called with: mpdUrl = [" + mpdUrl + "], audioLanguage = [" + audioLanguage + "]");

		ManifestFetcher.ManifestCallback<MediaPresentationDescription> mpdCallback = new ManifestFetcher.ManifestCallback<MediaPresentationDescription>() {
			@Override
			public void onSingleManifest(MediaPresentationDescription manifest) {
				// Cached before processing, so a later language switch for the same URL skips the
				// download.
				_downloadedMpds.put(mpdUrl, manifest);
				ProcessMpdForMarlin(manifest, mpdUrl, audioLanguage);
			}

			@Override
			public void onSingleManifestError(IOException e) {
				if (_errorListener != null) {
					String sMessage = getContext().getString(R.string.error_716);
					_errorListener.onError(sMessage, false, true);
				}
			}
		};

		// The first request for a URL fetches it on the main looper. Later requests process the
		// cached manifest at once.
		if (!_downloadedMpds.containsKey(mpdUrl)) {
			ManifestFetcherUtils.setupMpdManifest(mpdUrl, mpdCallback, _context, Looper.getMainLooper());
		} else {
			ProcessMpdForMarlin(_downloadedMpds.get(mpdUrl), mpdUrl, audioLanguage);
		}
	}

	private void ProcessMpdForMarlin(final MediaPresentationDescription manifest, final String mpdUrl, final String audioLanguage) {
		// The settings check and the license URL only matter for protected content, but the token
		// and URL are built either way.
		boolean isProtected = CencUtils.isContentProtected(manifest);
		String deviceId = _obletraSettings.getSettingFor("DeviceId");
		String obletraPortal = _obletraSettings.getSettingFor("ObletraPortal");
		String filmId = _obletraSettings.getSettingFor("filmId");
		String token = CencUtils.getEncryptedMarlinLicenseToken(filmId, obletraPortal);
		String formattedLicenseUrl = CencUtils.formatMarlinLicenseUrl(_obletraSettings.getSettingFor("CencMarlinLicenseUrl"), token, mpdUrl);

		// Unprotected manifests skip validation and continue to personalization with the formatted
		// URL as built.
		if (isProtected && !SettingsValidator.validateObletraSettingsForMarlinCenc(deviceId, obletraPortal, formattedLicenseUrl, _errorListener)) {
			ObletraLog.i("PlayerView", "onSingleManifest: Exiting due to missing setting values.");
			return;
		}

		// Collect the audio tracks
		_marlinAudioTracks = AudioTrackUtils.getMarlinAudioTracks(manifest);

		if (_mediaPlayerWrapper != null) {
			_mediaPlayerWrapper.setMarlinAudioTracks(_marlinAudioTracks);
		}

		String audioLanguageToPlay;
		if (audioLanguage == null) {
			audioLanguageToPlay = _marlinAudioTracks.get(0);
		} else {
			audioLanguageToPlay = audioLanguage;
		}

		// A new wrapper per call means every language switch personalizes again before the proxy
		// is set up.
		_wasabiWrapper = new WasabiWrapperImpl();

		try {
			// Personalization completes asynchronously. Only its success callback continues to
			// setupMarlinProxy; a failure is only logged.
			_wasabiWrapper.personalize(_context, _errorListener, _statusMessageView, new WasabiWrapper.WasabiPersonalizationEvent() {
				@Override
				public void onPersonalizationComplete() {
					setupMarlinProxy(manifest, formattedLicenseUrl, audioLanguageToPlay);
				}

				@Override
				public void onPersonalizationError() {
					// Playback cannot start if personalization isn't complete
					ObletraLog.e("PlayerView", "onPersonalizationError: Marlin playback cannot be initialized");
				}
			});
		} catch (Exception e) {
			// The third onError argument is false only when the exception message equals the
			// marlin_not_supported string resource; every other failure passes true.
			boolean softError = e.getMessage().equals(_context.getString(R.string.marlin_not_supported)) ? false : true;

			_errorListener.onError(e.getMessage(), false, softError);
		}
	}

	/**
	 * Gets a local proxy URL for the chosen language, fetches the HLS playlist from it on the main
	 * looper, then plays using both that playlist and the DASH manifest.
	 */
	private void setupMarlinProxy(final MediaPresentationDescription manifest, final String marlinLicenseUrl, final String audioLanguageToPlay) {
		try {
			final String proxyUrl = _wasabiWrapper.getMarlinProxyUrl(audioLanguageToPlay, _context, _errorListener, marlinLicenseUrl);

			ManifestFetcherUtils.setupHlsManifest(proxyUrl, new ManifestFetcher.ManifestCallback<HlsPlaylist>() {
				@Override
				public void onSingleManifest(HlsPlaylist hlsPlaylist) {
					try {
						startPlayback(hlsPlaylist, manifest, proxyUrl);
					} catch (Exception mpde) {
						ObletraLog.e("PlayerView", "Error during Marlin player setup", mpde);

						if (_errorListener != null) {
							String sMessage = getContext().getString(R.string.error_799);
							_errorListener.onError(sMessage, false, true);
						}
					}
				}

				@Override
				public void onSingleManifestError(IOException e) {
					if (_errorListener != null) {
						String sMessage = getContext().getString(R.string.error_716);
						_errorListener.onError(sMessage, false, true);
					}
				}
			}, _context, Looper.getMainLooper());
		} catch (Exception e) {
			_errorListener.onError(e.getMessage(), false, true);
		}
	}

	/**
	 * Fetches the MPD on the main looper each time; unlike Marlin, it is not cached.
	 */
	private void setupModularWidevine(String sUrl) {
		ManifestFetcherUtils.setupMpdManifest(sUrl, new ManifestFetcher.ManifestCallback<MediaPresentationDescription>() {
			@Override
			public void onSingleManifest(MediaPresentationDescription manifest) {
				boolean isProtected = CencUtils.isContentProtected(manifest);

				try {
					// The UnsupportedOperationException that setupDashPlayer throws for
					// unprotected content is also caught here and reported as error_699.
					setupDashPlayer(manifest, isProtected);
				} catch (Exception mpde) {
					ObletraLog.e("PlayerView", "Error during DASH player setup", mpde);

					if (_errorListener != null) {
						String sMessage = getContext().getString(R.string.error_699);
						_errorListener.onError(sMessage, false, true);
					}
				}
			}

			@Override
			public void onSingleManifestError(IOException e) {
				ObletraLog.e("PlayerView", "onSingleManifestError", e);

				if (_errorListener != null) {
					String sMessage = getContext().getString(R.string.error_616);
					_errorListener.onError(sMessage, false, true);
				}
			}
		}, _context, Looper.getMainLooper());
	}

	private void setupDashPlayer(final MediaPresentationDescription manifest, boolean isProtected) {
		// Unprotected DASH is rejected by throwing, which relies on the caller's catch to report
		// it.
		if (!isProtected) {
			ObletraLog.e("PlayerView", "setupDashPlayer - Playing non-protected mpd's is not implemented");
			throw new UnsupportedOperationException();
		} else {
			String deviceId = _obletraSettings.getSettingFor("DeviceId");
			String obletraPortal = _obletraSettings.getSettingFor("ObletraPortal");
			String licenseUrl = _obletraSettings.getSettingFor("CencWidevineLicenseUrl");

			// isProtected is always true in this branch. The validator reports any missing setting
			// itself.
			if (isProtected && !SettingsValidator.validateObletraSettingsForWidevineCenc(deviceId, obletraPortal, licenseUrl, _errorListener)) {
				return;
			}

			ObletraLog.i("PlayerView", String.format("Settings: deviceId: %s obletraPortal: %s licenseUrl: %s", deviceId, obletraPortal, licenseUrl));
			startPlayback(manifest);
		}
	}

	/**
	 * Polls every 100 ms from the time of entry. If ready arrives after 350 ms it returns true
	 * after about four sleeps; if nothing arrives, it returns false on the first check past 20000
	 * ms. An interrupt is logged and polling continues.
	 */
	private boolean waitForDrmReady() {
		//Record Time DRM Init Request was made
		long lastTime = System.currentTimeMillis();

		while (!_drmReady) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (System.currentTimeMillis() - lastTime > drmTimeOutms) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Plays a URL through the wrapper. Without the shared player fragment nothing is created or
	 * played.
	 */
	private void startPlayback(String sPlayUrl) {
		ObletraLog.i("PlayerView", "PlayerView startPlayback called");

		if (ObletraPlayerFragment.shared != null) {
			if (_mediaPlayerWrapper == null) {
				initMediaPlayerWrapper();
			}

			// The nodes are set before play so the wrapper uses the current manifest's video and
			// subtitle entries, or null for direct URLs.
			_mediaPlayerWrapper.setVideoNodes(_videoNodes);
			_mediaPlayerWrapper.setSubtitleNodes(_subtitleNodes);

			_mediaPlayerWrapper.play(sPlayUrl, _startTime, _playingBumper);
			// The loop and the remote keys are started only after play, once the wrapper exists.
			startOffsetCallbackLoop();
			setupRemoteControlListener();
		} else {
			ObletraLog.w("PlayerView", "ObletraPlayerFragment's shared object is null. Cannot setup MediaPlayer.");
		}
	}

	/**
	 * Unlike the URL version, this creates the wrapper and sets the nodes before checking for the
	 * shared fragment. It builds a CencPlayer on this view's surface with the Widevine license
	 * URL.
	 */
	private void startPlayback(MediaPresentationDescription mpd) {
		ObletraLog.i("PlayerView", "PlayerView startPlayback called with MPD manifest");

		if (_mediaPlayerWrapper == null) {
			initMediaPlayerWrapper();
		}

		_mediaPlayerWrapper.setVideoNodes(_videoNodes);
		_mediaPlayerWrapper.setSubtitleNodes(_subtitleNodes);

		String obletraPortal = _obletraSettings.getSettingFor("ObletraPortal");
		String widevineLicenseUrl = _obletraSettings.getSettingFor("CencWidevineLicenseUrl");

		if (ObletraPlayerFragment.shared != null) {
			CencPlayer cencPlayer = new CencPlayer(_context, this.getHolder().getSurface(), widevineLicenseUrl, obletraPortal, ObletraPlayerFragment.shared.getCaptionViews(), _errorListener, this.exoPlayerEventListeners);
			_mediaPlayerWrapper.play(mpd, cencPlayer, _startTime, _playingBumper);
			ObletraLog.d("PlayerView", "startPlayback _startTime: " + _startTime);
			startOffsetCallbackLoop();
			setupRemoteControlListener();
		} else {
			ObletraLog.w("PlayerView", "ObletraPlayerFragment's shared object is null. Cannot setup DASH player.");
		}
	}

	/**
	 * Builds a MarlinPlayer on this view's surface and gives the wrapper the HLS playlist, the
	 * DASH manifest and the proxy URL together.
	 */
	private void startPlayback(HlsPlaylist hlsPlaylist, final MediaPresentationDescription manifest, final String proxyUrl) {
		ObletraLog.i("PlayerView", "PlayerView startPlayback called with HLS manifest");

		if (_mediaPlayerWrapper == null) {
			initMediaPlayerWrapper();
		}

		_mediaPlayerWrapper.setVideoNodes(_videoNodes);
		_mediaPlayerWrapper.setSubtitleNodes(_subtitleNodes);

		if (ObletraPlayerFragment.shared != null) {
			MarlinPlayer marlinPlayer = new MarlinPlayer(_context, this.getHolder().getSurface(), ObletraPlayerFragment.shared.getCaptionViews(), _errorListener, this.exoPlayerEventListeners);
			_mediaPlayerWrapper.play(hlsPlaylist, manifest, proxyUrl, marlinPlayer, _startTime, _playingBumper);
			ObletraLog.d("PlayerView", "startPlayback _startTime: " + _startTime);
			startOffsetCallbackLoop();
			setupRemoteControlListener();
		} else {
			ObletraLog.w("PlayerView", "ObletraPlayerFragment's shared object is null. Cannot setup Marlin player.");
		}
	}

	/**
	 * Installs key handling on the player fragment's root view, but only when that view exists and
	 * controls are enabled.
	 */
	private void setupRemoteControlListener() {
		//Support Remote Controller
		View rootView = null;
		if (ObletraPlayerFragment.shared != null) {
			rootView = ObletraPlayerFragment.shared.getView();
		}

		if (rootView != null) {
			if (this._mediaPlayerControlsEnabled) {
				//Initialize the remote controls module with the base fragment root view
				final RemoteControls remoteControls = new RemoteControls(this._context, rootView, this._mediaPlayerWrapper, ObletraPlayerFragment.shared.includeVolumeControl());

				// The root must be focusable in touch mode and hold focus, or its key listener
				// receives no events.
				rootView.setFocusableInTouchMode(true);
				rootView.requestFocus();

				rootView.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View view, int keyCode, KeyEvent event) {
						ObletraLog.i("PlayerView", String.format("PlayerView onKey called with keyCode: %d", keyCode));

						// Volume keys act on ACTION_DOWN, so held keys repeat. Mute sets the music
						// stream to 0 rather than toggling it.
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							//Volume Up Key
							if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
								ObletraLog.v("PlayerView", "KEYCODE_VOLUME_UP");

								AudioManager audioManager = (AudioManager) PlayerView.this._context.getSystemService(Context.AUDIO_SERVICE);
								audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
										AudioManager.ADJUST_RAISE,
										AudioManager.FLAG_SHOW_UI);

								return true;
							}
							//Volume Down Key
							else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
								ObletraLog.v("PlayerView", "KEYCODE_VOLUME_DOWN");

								AudioManager audioManager = (AudioManager) PlayerView.this._context.getSystemService(Context.AUDIO_SERVICE);
								audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
										AudioManager.ADJUST_LOWER,
										AudioManager.FLAG_SHOW_UI);

								return true;
							}
							//Volume Mute Key
							else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
								ObletraLog.v("PlayerView", "KEYCODE_VOLUME_MUTE");

								AudioManager audioManager = (AudioManager) PlayerView.this._context.getSystemService(Context.AUDIO_SERVICE);
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
										0,
										AudioManager.FLAG_SHOW_UI);

								return true;
							}
						} else if (event.getAction() == KeyEvent.ACTION_UP) {
							// Navigation and media keys act on ACTION_UP. Next and previous show
							// the controls and then skip.
							switch (keyCode) {
								case KeyEvent.KEYCODE_MEDIA_NEXT:
									remoteControls.showControls();
									remoteControls.fastForward();
									return true;
								case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
									remoteControls.showControls();
									remoteControls.rewind();
									return true;
								case KeyEvent.KEYCODE_DPAD_LEFT:
								case KeyEvent.KEYCODE_DPAD_RIGHT:
								case KeyEvent.KEYCODE_DPAD_UP:
								case KeyEvent.KEYCODE_DPAD_DOWN:
								case KeyEvent.KEYCODE_DPAD_CENTER:
								case KeyEvent.KEYCODE_ENTER:
									remoteControls.showControls();
									return true;
								case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
									remoteControls.pausePlay();
									return true;
								case KeyEvent.KEYCODE_BACK:
									//Close the player
									if (ObletraPlayerFragment.shared != null) {
										ObletraPlayerFragment.shared.close();
									}
									return true;
								// PROG_RED and HOME launch the home screen in a new task and then
								// close the player.
								case KeyEvent.KEYCODE_PROG_RED:
								case KeyEvent.KEYCODE_HOME:
									//Go Home
									Intent startMain = new Intent(Intent.ACTION_MAIN);
									startMain.addCategory(Intent.CATEGORY_HOME);
									startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

									if (ObletraPlayerFragment.shared != null) {
										ObletraPlayerFragment.shared.startActivity(startMain);
										ObletraPlayerFragment.shared.close();
									}

									return true;
								default:
									ObletraLog.i("PlayerView", String.format("PlayerView onKeyDown unhandled. keyCode: %d", keyCode));
									break;
							}//end switch keycode

							// Unhandled keys, and any event that is neither ACTION_DOWN nor
							// ACTION_UP, still return true, so the root consumes every key event
							// it receives.
							return true;
						} //end ACTION_UP

						return true;
					}//end onKey()
				});

			}//end if mediaPlayerControlsEnabled
		}//end if rootView != null
	}

	/**
	 * Copies every stored listener, view and icon into a new wrapper. Most setters in this class
	 * only store their value, so changes made during playback reach the next wrapper created.
	 */
	private void initMediaPlayerWrapper() {
		_mediaPlayerWrapper = new MediaPlayerWrapper(_context, this);
		_mediaPlayerWrapper.setOnErrorListener(_errorListener);
		_mediaPlayerWrapper.setOnCompletionListener(_completionListener);
		_mediaPlayerWrapper.setSubtitleListener(_subtitleListener);
		_mediaPlayerWrapper.setStatusMessageView(_statusMessageView);
		_mediaPlayerWrapper.setMarlinAudioTracks(_marlinAudioTracks);
		_mediaPlayerWrapper.setOnExoPlayerCreatedListener(this.onExoPlayerCreatedListener);
		_mediaPlayerWrapper.setExoPlayerEventListeners(this.exoPlayerEventListeners);

		if (_volumeThumbNail != null) {
			_mediaPlayerWrapper.setVolumeThumbNail(_volumeThumbNail);
		}
		if (_subtitleIcon != null) {
			_mediaPlayerWrapper.setSubtitleIcon(_subtitleIcon);
		}
		if (_audioLanguageIcon != null) {
			_mediaPlayerWrapper.setAudioLanguageIcon(_audioLanguageIcon);
		}
		if (_companyLogoImageView != null) {
			_mediaPlayerWrapper.setCompanyLogoImageView(_companyLogoImageView);
		}
	}

	/**
	 * Pause Video Playback
	 *
	 * @param bPause
	 * @return Current MediaPlayer position in seconds
	 */
	@Override
	public int pause(boolean bPause) {
		ObletraLog.d("PlayerView", "pause() called with: bPause = [" + bPause + "]");
		int position = 0;

		if (_mediaPlayerWrapper != null) {
			// Milliseconds are converted to whole seconds by integer division, for example 95432
			// ms becomes 95.
			position = _mediaPlayerWrapper.getCurrentPosition() / 1000;

			if (bPause) {
				// The listener stays set, so the loop started on resume calls it again
				VideoPlayer.ProgressOffsetListener progressOffsetListener = _progressOffsetListener;
				stopOffsetCallbackLoop();
				_progressOffsetListener = progressOffsetListener;
				_mediaPlayerWrapper.pause();
			} else {
				// Starting is a no-op if the loop is already running.
				startOffsetCallbackLoop();
				_mediaPlayerWrapper.start();
			}
		}

		return position;
	}

	/**
	 * Stop Video Playback and Release MediaPlayer Objects
	 *
	 * @return Current Media Player position in seconds
	 */
	@Override
	public int stop() {
		ObletraLog.i("PlayerView", "PlayerView stop called");

		// Posts the position first, while the wrapper can still report that it is playing.
		postPlaybackPosition();

		int position = 0;

		if (_mediaPlayerWrapper != null) {
			// The loop is stopped before the wrapper is released, so the worker does not sample a
			// player that is being stopped.
			stopOffsetCallbackLoop();

			position = _mediaPlayerWrapper.getCurrentPosition() / 1000;

			_mediaPlayerWrapper.stopPlayback();

			_mediaPlayerWrapper.hideUpperControls();
			_mediaPlayerWrapper.hideBumperCountdownIndicator();
		}

		// Cleared even when already null, so the next play path always builds a new wrapper.
		_mediaPlayerWrapper = null;
		return position;
	}

	/**
	 * Hide All Controls Provided by the SDK
	 *
	 * @param bEnabled Flag to enable System Ui and Android Media Controller
	 */
	@Override
	public void mediaPlayerControlsEnabled(boolean bEnabled) {
		ObletraLog.i("PlayerView", "mediaPlayerControlsEnabled() called with: controlsEnabled = [" + bEnabled + "]");
		// Affects later checks only. The remote key listener already installed for a playback
		// stays in place.
		_mediaPlayerControlsEnabled = bEnabled;
	}

	/**
	 * Set the volume slider thumbnail
	 *
	 * @param drawable: Volume slider thumbnail image
	 */
	@Override
	public void setVolumeThumbnail(Drawable drawable) {
		_volumeThumbNail = drawable;
	}

	/**
	 * @param listener
	 * @param nSecondsFrequency
	 */
	@Override
	public void setOffsetListener(VideoPlayer.ProgressOffsetListener listener, int nSecondsFrequency) {
		ObletraLog.i("PlayerView", "PlayerView setOnProgressOffsetListener called");
		_progressOffsetListener = listener;
		// The loop reads this field at each iteration, so a new frequency applies from the next
		// sleep.
		_progressOffsetCallbackFrequency = nSecondsFrequency;
	}

	/**
	 * @param listener
	 */
	@Override
	public void setCompletionListener(VideoPlayer.CompletionListener listener) {
		ObletraLog.i("PlayerView", "PlayerView setCompletionListener called");
		_completionListener = listener;
	}

	/**
	 * @param listener
	 */
	@Override
	public void setErrorListener(VideoPlayer.ErrorListener listener) {
		ObletraLog.i("PlayerView", "PlayerView setErrorListener called");
		_errorListener = listener;
	}

	/**
	 * If the back key is being pressed then stop the player
	 *
	 * @param keyCode
	 * @param event
	 * @return
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ObletraLog.i("PlayerView", "PlayerView onKeyDown called");
		// Back stops playback before the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stop();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ObletraLog.d("PlayerView", "onTouchEvent called");

		//Toggle the media controls on touch
		if (_mediaPlayerControlsEnabled && _mediaPlayerWrapper != null && _prepared) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				_mediaPlayerWrapper.toggleMediaControls(5);
			}
		} else if (_mediaPlayerWrapper == null || !_prepared) {
			ObletraLog.i("PlayerView", "onTouchEvent skipped as no media player is setup");
		}

		// Every touch is consumed, even when nothing is toggled.
		return true;
	}

	@Override
	//Return position in milliseconds
	public int getCurrentPosition() {
		// Returns -1 when there is no wrapper, for example after stop().
		return _mediaPlayerWrapper != null ? _mediaPlayerWrapper.getCurrentPosition() : -1;
	}

	@Override
	//Return duration in milliseconds
	public int getDuration() {
		return _mediaPlayerWrapper != null ? _mediaPlayerWrapper.getDuration() : -1;
	}

	@Override
	//Pass in a millisecond value to seek to
	public void setCurrentPosition(int ms) {
		if (_mediaPlayerWrapper != null) {
			_mediaPlayerWrapper.seekTo(ms);
		}
	}

	@Override
	public List<String> getAvailableSubtitles() {
		List<String> subtitleOptions;

		// A new empty list is returned when there is no wrapper or the wrapper has no subtitle
		// items.
		if (_mediaPlayerWrapper != null && (subtitleOptions = _mediaPlayerWrapper.getSubtitleItems()) != null) {
			return subtitleOptions;
		}

		return new ArrayList<>();
	}

	@Override
	public void setSubtitle(int subtitleIndex) {
		if (_mediaPlayerWrapper != null) {
			_mediaPlayerWrapper.setSubtitle(subtitleIndex);
		}
	}

	@Override
	public List<String> getAvailableAudioLanguages() {
		List<String> audioOptions;

		// Same fallback as subtitles: a new empty list when there is no wrapper or it has no
		// tracks.
		if (_mediaPlayerWrapper != null && (audioOptions = _mediaPlayerWrapper.getAudioTracks()) != null) {
			return audioOptions;
		}

		return new ArrayList<>();
	}

	@Override
	public void setAudioLanguage(int languageIndex) {
		if (_mediaPlayerWrapper != null) {
			_mediaPlayerWrapper.setAudioLanguage(languageIndex);
		}
	}

	@Override
	//Return buffer level from 0 to 100 percent
	public int getBufferPercentage() {
		if (_mediaPlayerWrapper != null) {
			return _mediaPlayerWrapper.getBufferPercentage();
		} else {
			return 0;
		}
	}

	@Override
	public long getBufferedPosition() {
		// Only an ExoPlayer-backed wrapper reports a buffered position; every other case gives 0.
		if (_mediaPlayerWrapper == null || _mediaPlayerWrapper.getExoPlayer() == null) {
			return 0;
		}

		return _mediaPlayerWrapper.getExoPlayer().getBufferedPosition();
	}

	@Override
	public void setOnExoPlayerCreatedListener(final OnExoPlayerCreatedListener onExoPlayerCreatedListener) {
		this.onExoPlayerCreatedListener = onExoPlayerCreatedListener;
		if (_mediaPlayerWrapper != null) {
			_mediaPlayerWrapper.setOnExoPlayerCreatedListener(onExoPlayerCreatedListener);
		}
	}

	@Override
	public void setExoPlayerEventListeners(ExoPlayerEventListeners exoPlayerEventListeners) {
		this.exoPlayerEventListeners = exoPlayerEventListeners;

		if (_mediaPlayerWrapper != null) {
			_mediaPlayerWrapper.setExoPlayerEventListeners(exoPlayerEventListeners);
		}
	}

	@Override
	public boolean isPlaying() {
		// A wrapper that holds neither kind of player counts as not playing without asking the
		// wrapper.
		if (_mediaPlayerWrapper == null || (_mediaPlayerWrapper.getMediaPlayer() == null && _mediaPlayerWrapper.getExoPlayer() == null)) {
			return false;
		}

		return _mediaPlayerWrapper.isPlaying();
	}

	/**
	 * Called from the loop thread, so the listener runs off the main thread.
	 */
	public void sendOffsetToListeners(int currentTime) {
		//if a progressOffsetListener exists then fire the callback with the progress offset
		if (_progressOffsetListener != null) {
			ObletraLog.i("PlayerView", "OffsetCallbackLoop calling onProgressOffsetListener");
			_progressOffsetListener.onProgressOffset(currentTime);
		}
	}

	/**
	 * Sends PlayComplete once per view when more than 90% is watched or 60 s or less remain,
	 * whichever comes first. For 5400 s it fires past 4860 s; for 300 s it fires at 240 s.
	 */
	private void postPlaybackConsideredComplete(int currentTime) {
		//Fire off analytics event once 90% of the video or all but the last 60 seconds have been played, unless a bumper is playing
		final MediaPlayerWrapper mediaPlayerWrapper = _mediaPlayerWrapper;
		if (_analyticsUrl == null || mediaPlayerWrapper == null || _playingBumper || _playComplete) {
			return;
		}

		// Get the time remaining
		final int timeRemaining = ((mediaPlayerWrapper.getDuration() / 1000) - currentTime);

		// Check current viewing time and remaining seconds
		if (currentTime > (mediaPlayerWrapper.getDuration() / 1000) * 0.90 || timeRemaining <= 60) {
			ObletraLog.i("PlayerView", "OffsetCallbackLoop sending PlayComplete event analyticsUrl = " + _analyticsUrl);
			_playComplete = true;
			_eventInfo.setAction("PlayComplete");
			_eventInfo.setCategory("Video");
			_eventInfo.setLabel(_title);
			_eventInfo.setUri(_incomingUrl);
			_eventInfo.setPortalId(_obletraSettings.getSettingFor("ObletraPortal"));
			_eventInfo.setSessionId(_obletraSettings.getSettingFor("sessionId"));
			_playInfoService.postTrackingEvent(_analyticsUrl, _eventInfo);
		}
	}

	/**
	 * Posts only while playing, in whole seconds.
	 */
	public void postPlaybackPosition() {
		if (_mediaPlayerWrapper != null && _mediaPlayerWrapper.isPlaying()) {
			postPlaybackPosition(_mediaPlayerWrapper.getCurrentPosition() / 1000);
		}
	}

	private void postPlaybackPosition(int currentTime) {
		//Fire off mobilePlayInfo if we have a setting configured and bumper is not playing
		if (_mobilePlayInfoUrl != null && !_playingBumper) {
			ObletraLog.i("PlayerView", "OffsetCallbackLoop calling mobilePlayInfoUrl: " + _mobilePlayInfoUrl);
			_playInfo.setPlaybackPosition(currentTime);
			_playInfoService.postMobilePlayInfo(_mobilePlayInfoUrl, _playInfo);
		}
	}

	//Create and Start Worker Thread
	private void startOffsetCallbackLoop() {
		ObletraLog.i("PlayerView", "startOffsetCallbackLoop called");

		//only create the thread if it is not currently running
		if (_offsetCallbackThread == null && !_offsetCallbackRunning) {
			_offsetCallbackThread = new Thread(new OffsetCallbackLoop());
			_offsetCallbackRunning = true;
			ObletraLog.i("PlayerView", "starting offsetCallBackThread");
			_offsetCallbackThread.start();
		} else {
			ObletraLog.i("PlayerView", "startOffsetCallbackLoop called with already started thread");
		}
	}

	//Interrupt Offset Callback thread
	public void stopOffsetCallbackLoop() {
		ObletraLog.i("PlayerView", "stopOffsetCallbackLoop called");

		//only stop the thread if it exists and the loop is currently running
		if (_offsetCallbackThread != null && _offsetCallbackRunning) {
			//clear out listener
			_progressOffsetListener = null;
			ObletraLog.i("PlayerView", "stopping _offsetCallbackThread");
			_offsetCallbackThread.interrupt();
			_offsetCallbackRunning = false;
			_offsetCallbackThread = null;
		} else {
			ObletraLog.i("PlayerView", "stopOffsetCallbackLoop called with already stopped thread");
		}
	}

	/**
	 * Sleeps first and samples afterwards, so the first callback comes one full interval after
	 * start. Each sample feeds the listener, the position post and the completion check.
	 */
	private class OffsetCallbackLoop implements Runnable {
		@Override
		public void run() {
			ObletraLog.i("PlayerView", "OffsetCallbackLoop run called");

			while (_offsetCallbackRunning) {

				try {
					//Note sleep is in milliseconds
					int sleepMilliSeconds = _progressOffsetCallbackFrequency * 1000;

					Thread.sleep(sleepMilliSeconds);

					//fire off the progress callback if the media player is still active and playing
					final MediaPlayerWrapper mediaPlayerWrapper = _mediaPlayerWrapper;
					if (mediaPlayerWrapper != null && mediaPlayerWrapper.isPlaying()) {
						//Get currentTime in seconds
						int currentTime = mediaPlayerWrapper.getCurrentPosition() / 1000;

						//Only send callback when current time has a value set
						if (currentTime > 0) {
							ObletraLog.i("PlayerView", "OffsetCallbackLoop fired, offset: " + currentTime);

							//Call the offset callback listener and send postPlaybackTimes
							sendOffsetToListeners(currentTime);
							postPlaybackPosition(currentTime);
							postPlaybackConsideredComplete(currentTime);
						}
					}

				} catch (InterruptedException e) {
					ObletraLog.i("PlayerView", "OffsetCallbackLoop run received interrupt");
					return;
				}
			}

			ObletraLog.i("PlayerView", "OffsetCallbackLoop run exiting");
		}//end run()

	}//end class OffsetCallbackLoop

	private String getFullPathToResource(String sVideoPath, String sXmlPath) {
		String sFullVideoPath;

		if (!sVideoPath.toLowerCase(Locale.US).startsWith("http:") && !sVideoPath.toLowerCase(Locale.US).startsWith("https:")) {
			// A path without a leading slash keeps the slash after the manifest's folder
			sFullVideoPath = sXmlPath.substring(0, sXmlPath.lastIndexOf("/") + (sVideoPath.startsWith("/") ? 0 : 1));
			sFullVideoPath += sVideoPath;
		} else {
			sFullVideoPath = sVideoPath;
		}

		return sFullVideoPath;
	}

	/**
	 * Returns the URL as passed to play, not the resolved or rewritten one.
	 */
	public String getUrl() {
		return _incomingUrl;
	}

	/**
	 * Used by the next startPlayback or play info; play overwrites it.
	 */
	public void setStartTime(int startTime) {
		_startTime = startTime;
	}

	// DrmStatus
	@Override
	public void onDrmStatus(int status, String msg) {
		ObletraLog.i("PlayerView", "view - onDrmStatus called with msg: " + msg + " , status: " + status);
		// The status is stored before the ready flag is set, so the poller reads the status that
		// goes with readiness.
		_rightsStatus = status;
		_drmReady = true;
	}

	@Override
	public void onDrmError(WidevineError we) {
		ObletraLog.i("PlayerView", "view - onDrmError called: : " + we.toString());
		// The error listener is called first. The error code then becomes the rights status that
		// initiateWvmPlayback compares against 0.
		_errorListener.onWidevineError(we);
		_rightsStatus = we.code;
		_drmReady = true;
	}

	@Override
	public void setCompanyLogoImageView(ImageView imageView) {
		// The icon, logo and subtitle listener setters only store their value. They take effect
		// when initMediaPlayerWrapper builds the next wrapper.
		_companyLogoImageView = imageView;
	}

	@Override
	public void setSubtitleIcon(Drawable drawable) {
		_subtitleIcon = drawable;
	}

	@Override
	public void setSubtitleListener(VideoPlayer.SubtitleListener listener) {
		_subtitleListener = listener;
	}

	@Override
	public void setAudioLanguageIcon(Drawable drawable) {
		_audioLanguageIcon = drawable;
	}

}//end class
