package com.Obletra.VideoPlayer;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.Obletra.VideoPlayer.Models.Video;

/**
 * Base for overlay views shown over the player. Subclasses must set _targetView; until they do,
 * show() returns at once, hide() does nothing and isShowing() returns false.
 */
public abstract class AbstractViewController {

	private static final String TAG = "ViewController";
	
	Context _context;
	
	MediaPlayerWrapper _mediaPlayerWrapper;

	Runnable _hideControlRunnable;
	
	Handler _hideControlHandler;
	
	View _targetView;

	long _autoHideTimeout;
	
	RelativeLayout _parentLayout;

    public boolean shouldControlSystemUI = false;
	/**
	 * Default constructor
	 *
	 * @param context
	 * 	Current context
	 */
	public AbstractViewController(Context context, MediaPlayerWrapper mediaPlayerWrapper)
	{
		_context = context;
		_mediaPlayerWrapper = mediaPlayerWrapper;
	}
	
	/**
	 * Set media player
	 * @param mediaPlayerWrapper Media player wrapper instance
	 */
	public void setMediaPlayerWrapper(MediaPlayerWrapper mediaPlayerWrapper) {
		_mediaPlayerWrapper = mediaPlayerWrapper;
	}
	
	/**
	 * Show the view
	 * @param timeoutInMilliseconds Timeout
	 */
	public void show(long timeoutInMilliseconds) {
		if (_targetView == null) return;
		
		_autoHideTimeout = timeoutInMilliseconds;
		_targetView.setVisibility(View.VISIBLE);
		
		// Cancel any pending auto-hide first, so only the latest call's timeout applies.
		if (_hideControlHandler != null) {
			_hideControlHandler.removeCallbacks(_hideControlRunnable);
		}
		
		// Auto-hide is scheduled only while a bumper plays; otherwise the view stays visible until
		// hide() is called.
		if (shouldBeHiddenAfterTimeout()) {
			// The no-argument Handler binds to the calling thread's Looper, so show() must run on
			// a thread that has one.
			_hideControlHandler = new Handler();
			_hideControlRunnable = new Runnable() {

				@Override
				public void run() {
					// INVISIBLE keeps the view's layout space, unlike hide(), which uses GONE.
					_targetView.setVisibility(View.INVISIBLE);
					if (_mediaPlayerWrapper != null && shouldControlSystemUI) {
						_mediaPlayerWrapper.hideSystemUI();
					}
				}
			};
			_hideControlHandler.postDelayed(_hideControlRunnable, _autoHideTimeout);
		}
	}

	/**
	 * Hide the view
	 */
	public void hide() {
		// A pending auto-hide would turn the gone view back to invisible.
		if (_hideControlHandler != null) {
			_hideControlHandler.removeCallbacks(_hideControlRunnable);
		}
		try {
			if (_targetView != null) {
				_targetView.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ObletraLog.e(TAG, ex.toString());
			throw ex;
		}
	}

	/**
	 * Check the video controller visibility status
	 * @return Returns true if view is visible otherwise it returns false
	 */
	public boolean isShowing() {
		return _targetView != null && _targetView.getVisibility() == View.VISIBLE;
	}

	public void finish() {
		
	}

	/**
	 * Should the view be hidden after the timeout?
	 * @return true only while a bumper video is playing
	 */
	public boolean shouldBeHiddenAfterTimeout(){

		if (ObletraPlayerFragment.shared == null) {
			return false;
		}

		Video currentVideo = ObletraPlayerFragment.shared.currentVideo;
		if(currentVideo == null){
			return false;
		}

		return currentVideo.isBumper;
	}
	
}
