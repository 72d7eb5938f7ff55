/*
 * Extends the platform media controller with optional buttons for subtitles, audio language or
 * video stream choice, and the system volume panel, all added over the controller when an anchor
 * view is set. Callers first pass in the icons, the player wrapper, the XML video and subtitle
 * node lists, the Marlin audio tracks and the ExoPlayer through the setters; setAnchorView reads
 * them at that moment to decide which buttons to build. Button taps hand off to the
 * MediaPlayerWrapper, which opens the pickers. The navigation-bar helpers read platform resource
 * identifiers to pad the controller away from a software navigation bar.
 */
package com.Obletra.VideoPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.Obletra.VideoPlayer.Cenc.CencUtils;
import com.google.android.exoplayer.ExoPlayer;

import java.util.List;

import org.w3c.dom.NodeList;

class CustomControls extends MediaController {

	private static final String TAG = "CustomControls";
	
	private Drawable _volumeControlThumbNail;
	private Drawable _audioLanguageIcon;

    private Context _context;
	private MediaPlayerWrapper _mediaPlayerWrapper;
	private Drawable _subtitleIcon;
	private NodeList _videoNodes;
	private NodeList _subtitleNodes;
	private Resources _resources;
	private List<String> _marlinAudioTracks;
	private ExoPlayer _exoPlayer;
	private AudioManager _leftAm;
	private final int _autoHideTimeout = 5000;
	private int _oldVolume;
	
    public CustomControls(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _context = context;
        _resources = context.getResources();
    }

    public CustomControls(Context context)
    {
        super(context);
        _context = context;
        _resources = context.getResources();
    }
    
    public void setContext(Context context){
    	_context = context;
    }
    
    @Override
    public void setAnchorView(View view) {
        // The super call builds the standard controller view first; the extra views are added
        // after it, so they are drawn above it in this frame.
        super.setAnchorView(view);

        FrameLayout.LayoutParams frameParams =
        		new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout sl = new LinearLayout(_context);
        frameParams.gravity = Gravity.RIGHT;
		
        // Right padding gets the navigation bar width, which is non-zero only on phones, and
        // bottom padding gets its height, which is non-zero only on larger devices, so at most one
        // of the two is non-zero for a given configuration.
        setPadding(0, 0, getNavigationBarWidth(), getNavigationBarHeight());
        addView(sl, frameParams);

        // The subtitle icon gates both left-side pickers, so the audio picker is not built when
        // only the audio icon is set; each picker then checks its own track data.
        if (_subtitleIcon != null) {
            createSubtitlePicker();
            createVideoStreamOrAudioLanguagePicker();
        }
        
        // The volume button also needs the shared player fragment to exist and to allow volume
        // control.
        if (_volumeControlThumbNail != null && ObletraPlayerFragment.shared != null && ObletraPlayerFragment.shared.includeVolumeControl()){
        	createVolumeSlider();
        }
    }
    
    public void createSubtitlePicker(){
    	
    	// Returns without adding anything when there are no subtitle tracks, so setting the icon
    	// alone does not create a button.
    	if(!showSubtitlePicker()){
    		return;
    	}
    	
		ObletraLog.i(TAG, "CustomControls createSubtitlePicker called"); 
		
        FrameLayout.LayoutParams frameParams =
        		new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.LEFT;
		
		int padding = Utility.dpToPx(12, _context);
		frameParams.leftMargin = Utility.dpToPx(16, _context);
		frameParams.topMargin = Utility.dpToPx(4, _context);
		
		ImageView imgBtn = new ImageView(_context);
		imgBtn.setImageDrawable(_subtitleIcon);
		imgBtn.setPadding(padding, padding, padding, padding);
		imgBtn.setFocusable(true);
		addView(imgBtn, frameParams);

		imgBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				ObletraLog.i(TAG, "CustomControls imgBtn OnClick called"); 
				// The wrapper must be set before the button is tapped; the dialog itself is built
				// there.
				_mediaPlayerWrapper.createSubtitleDialog();
			}
		});

    }
    
    public void createVolumeSlider(){
    	// The context must be an Activity, otherwise this cast throws; it is kept final so the
    	// click handler can use it.
    	final Activity activity = (Activity)_context;
    	ObletraLog.i(TAG, "CustomControls createVolumeSlider called");
        FrameLayout.LayoutParams frameParams =
        		new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.RIGHT;
		
		int padding = Utility.dpToPx(12, _context);
		frameParams.rightMargin = Utility.dpToPx(16, _context);
		frameParams.topMargin = Utility.dpToPx(4, _context);
		
		ImageView imgBtn = new ImageView(_context);
		imgBtn.setImageDrawable(_volumeControlThumbNail);
		imgBtn.setPadding(padding, padding, padding, padding);
		imgBtn.setFocusable(true);
		addView(imgBtn, frameParams);

		imgBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				ObletraLog.i(TAG, "CustomControls imgBtn OnClick called");
				
		    	AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		    	// Show the system volume UI without changing the volume
		        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
			}
		});

    }
    
    public void createVideoStreamOrAudioLanguagePicker(){
    	if(!showAudioPicker()){
    		return;
    	}
    	
    	ObletraLog.i(TAG, "CustomControls createVideoStreamOrAudioLanguagePicker called"); 
		
        FrameLayout.LayoutParams frameParams =
        		new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.LEFT;
		
		int padding = Utility.dpToPx(12, _context);
		// When the subtitle button is present at 16dp, this button moves to 64dp so the two sit
		// side by side instead of on top of each other.
		if(showSubtitlePicker()){
			frameParams.leftMargin = Utility.dpToPx(64, _context);
		}else{
			frameParams.leftMargin = Utility.dpToPx(16, _context);
		}
		frameParams.topMargin = Utility.dpToPx(4, _context);
		
		ImageView imgBtn = new ImageView(_context);
		imgBtn.setImageDrawable(_audioLanguageIcon);
		imgBtn.setPadding(padding, padding, padding, padding);
		imgBtn.setFocusable(true);
		addView(imgBtn, frameParams);

		imgBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				ObletraLog.i(TAG, "CustomControls imgBtn OnClick called"); 
				_mediaPlayerWrapper.createVideoStreamOrAudioLanguagePickerDialog();
			}
		});
    	
    }
    
    private boolean showAudioPicker(){
    	// True only when there is a choice to make: more than one video stream node, several audio
    	// languages reported for the ExoPlayer, or more than one Marlin audio track. With one
    	// node, one track and a single-language stream, no button is built.
    	if((_videoNodes != null && _videoNodes.getLength() > 1) || 
		   (CencUtils.hasMultipleAudioLanguages(_exoPlayer))     || 
		   (_marlinAudioTracks != null && _marlinAudioTracks.size() > 1)){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    private boolean showSubtitlePicker(){
    	// A single subtitle node is enough here, while the audio check needs more than one entry.
    	return (_subtitleNodes != null && _subtitleNodes.getLength() > 0) || (CencUtils.hasSubtitles(_exoPlayer));
    }

    public void setVolumeThumbNail(Drawable volumeThumbNail) {
		_volumeControlThumbNail = volumeThumbNail;
	}
    
    public void setSubtitleIcon(Drawable subtitleIcon){
    	_subtitleIcon = subtitleIcon;
    }
    
    public void setMediaPlayerWrapper(MediaPlayerWrapper mediaPlayerWrapper) {
		_mediaPlayerWrapper = mediaPlayerWrapper;
	}
    
    public void setVideoNodes(NodeList videoNodes) {
		_videoNodes = videoNodes;
	}
    
    public void setSubtitleNodes(NodeList subtitleNodes) {
		_subtitleNodes = subtitleNodes;
	}
    
    public void setMarlinAudioTracks(List<String> marlinAudioTracks){
    	_marlinAudioTracks = marlinAudioTracks;
    } 

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		ObletraLog.i(TAG, "dispatchKeyEvent called");
		// Back is consumed for both press and release: it hides the controller and, by returning
		// true, is not passed on to the rest of the view hierarchy.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			hide();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// When the controller's window goes away, the system bars are hidden again; this needs the
		// wrapper to be set.
		if (visibility == View.GONE) {
			_mediaPlayerWrapper.hideSystemUI();
		}
	}

	public void setAudioLanguageIcon(Drawable audioLanguage) {
		_audioLanguageIcon = audioLanguage;
		
	}

	public void setExoPlayer(ExoPlayer exoPlayer) {
		_exoPlayer = exoPlayer;
	}
	
	/**
	 * A helper method to determine if the device has a
	 * software navigation bar
	 *
	 * @return true if the navigation bar exists
	 */
	public boolean hasNavBar() {
		// Looks up the platform's own boolean resource by name; an id of 0 means the resource
		// doesn't exist and is treated as no navigation bar.
		int id = _resources.getIdentifier("config_showNavigationBar", "bool", "android");

		if (id > 0) {
			return _resources.getBoolean(id);
		} else {
			return false;
		}
	}

	/**
	 * A helper to get the navigation bar height
	 * This method takes orientation into the equation.
	 * If the device is a phone (smallest width below 600dp) it will return 0
	 *
	 * @return The navigation bar height for the current orientation and device
	 */
	public int getNavigationBarHeight() {
		if (!hasNavBar()) {
			return 0;
		}

		Configuration c = _resources.getConfiguration();
		int orientation = c.orientation;
		// A smallest width under 600dp counts as a phone; for example 360dp returns 0 here, while
		// an 800dp device in landscape reads navigation_bar_height_landscape.
		boolean isPhone = c.smallestScreenWidthDp < 600;

		if (isPhone) {
			return 0;
		}

		int id = _resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");

		if (id > 0) {
			return _resources.getDimensionPixelSize(id);
		} else {
			return 0;
		}
	}

	/**
	 * Navigation bar width.
	 *
	 * @return the navigation bar width if the device is a phone (smallest width below 600dp), 0 otherwise
	 */
	public int getNavigationBarWidth() {
		if (!hasNavBar()) {
			return 0;
		}

		Configuration c = _resources.getConfiguration();
		int orientation = c.orientation;
		boolean isPhone = c.smallestScreenWidthDp < 600;

		if (isPhone) {
			// The width resource is read whatever the orientation, so a phone in portrait also
			// gets a non-zero right padding when the resource exists.
			int id = _resources.getIdentifier("navigation_bar_width", "dimen", "android");

			if (id > 0) {
				return _resources.getDimensionPixelSize(id);
			}
		}

		return 0;
	}
}
