/*
 * Drives an on-screen playback overlay for remote and D-pad input, working on views found in
 * rootView. The overlay's child controls forward their key events to dispatchKeyEvent. That method
 * shows the controls, toggles pause, and steps a signed play speed through fastForward and rewind.
 * A UiUpdateRunner tick repeats every 100 ms while the layout is visible. At normal speed the tick
 * refreshes the seek bar and time text and arranges a 5-second auto-hide; at any other speed it
 * emulates trick play by seeking. One handler carries the ticks and another the pending hide, and
 * both are cleared when the view detaches.
 */
package com.Obletra.VideoPlayer.Controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Obletra.VideoPlayer.MediaPlayerWrapper;
import com.Obletra.VideoPlayer.R;
import com.Obletra.VideoPlayer.ObletraLog;
import com.Obletra.VideoPlayer.ObletraPlayerFragment;
import com.Obletra.VideoPlayer.Utility;

import java.util.concurrent.TimeUnit;

/**
 * Listeners set on the overlay's views route their keys back into this class's dispatchKeyEvent.
 */
public class RemoteControls extends FrameLayout {

    private final MediaPlayerWrapper _mediaPlayerWrapper;
    private boolean _showVolumeIcon;
    /**
     * Signed speed: 1 is normal playback, values above 1 fast-forward and negative values rewind,
     * with the step methods keeping the magnitude within MAX_SEEK_SPEED.
     */
    private int _playSpeed = 1;
    /**
     * Playback state as this class tracks it; pausePlay reads it together with _playSpeed to
     * choose between pause and start.
     */
    private boolean _isPlaying = true;
    private final ViewGroup _parentView;
    private final RelativeLayout _remoteControlLayout;
    private final SeekBar _progressBar;
    private final ImageButton _closedCaption;
    private final ImageButton _audioLanguage;
    private final ImageButton _volumeIcon;
    private final Context _context;
    private Runnable _uiUpdateRunner;
    private static final int MAX_SEEK_SPEED = 4;
    private static final String TAG = "RemoteControls";

    /**
     * Carries the repeating 100 ms UiUpdateRunner ticks.
     */
    private Handler _repeatUpdateHandler = new Handler();
    /**
     * Holds the pending auto-hide runnable; callers clear it to keep the controls on screen.
     */
    private Handler _uiHideHandler = new Handler();

    public RemoteControls(Context context, View rootView, MediaPlayerWrapper mediaPlayerWrapper, boolean showVolumeIcon) {
        super(context);

        _context = context;
        _parentView = (ViewGroup)rootView;
        _mediaPlayerWrapper = mediaPlayerWrapper;
        _showVolumeIcon = showVolumeIcon;

        _remoteControlLayout = rootView.findViewById(R.id.remoteControlControls);
        _progressBar = _parentView.findViewById(R.id.progressBar);
        _closedCaption = _parentView.findViewById(R.id.closed_caption);
        _audioLanguage = _parentView.findViewById(R.id.audio_language);
        _volumeIcon = _parentView.findViewById(R.id.volume_control);

        // The views must be looked up before initControls, which wires listeners onto them.
        _uiUpdateRunner = new UiUpdateRunner();

        initControls();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops queued ticks and the pending hide so neither touches the views after this view
        // leaves the window.
        _repeatUpdateHandler.removeCallbacksAndMessages(null);
        _uiHideHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        ObletraLog.i(TAG, String.format("Remote Controls dispatchKeyEvent called with action %s and keycode %s", event.getAction(), event.getKeyCode()));

        int keyCode = event.getKeyCode();

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // A key press cancels any pending hide; the next normal-speed tick then schedules a
            // fresh 5-second one.
            _uiHideHandler.removeCallbacksAndMessages(null);

            showControls();

            switch(keyCode){
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    ObletraLog.i(TAG, String.format("Is Android TV: %s", Utility.isDeviceAndroidTv(_context)));

                    // Select only returns to normal speed, which the running tick picks up, and is
                    // not consumed: it falls through to super.dispatchKeyEvent below.
                    if (_playSpeed != 1) {
                        _playSpeed = 1;
                    }

                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    ObletraLog.i(TAG, "Remote Controls - Pause Play");
                    this.pausePlay();
                    return true;
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_PROG_RED:
                    ObletraLog.i(TAG, "Remote Controls - Home");
                    // Brings up the home screen as a new task, then closes the player through the
                    // static ObletraPlayerFragment.shared instance.
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ObletraPlayerFragment.shared.startActivity(startMain);
                    ObletraPlayerFragment.shared.close();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    ObletraLog.i(TAG, "Remote Controls - Media next");
                    this.fastForward();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    ObletraLog.i(TAG, "Remote Controls - Media previous");
                    this.rewind();
                    return true;
                default:
                    break;
            }
        }

        // Back is consumed on both down and up so nothing else acts on it, but the controls hide
        // only on the up event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                ObletraLog.i(TAG, "Remote Controls - Back");
                hideControls();
            }
            return true;
        }

        ObletraLog.i(TAG, String.format("Remote Controls super.dispatchKeyEvent called with action %s and keycode %s", event.getAction(), event.getKeyCode()));
        return super.dispatchKeyEvent(event);
    }

    public int getPlaySpeed() {
        return _playSpeed;
    }

    public void pausePlay() {
        showControls();

        // Pauses only when playing at normal speed; when paused, or at any trick speed, it starts
        // at speed 1, so play/pause during a 3x fast-forward resumes normal playback instead of
        // pausing.
        if (_isPlaying == true && _playSpeed == 1) {
            _mediaPlayerWrapper.pause();
            _mediaPlayerWrapper.pause();
            _isPlaying = false;
        } else {
            _mediaPlayerWrapper.start();
            _isPlaying = true;
            _playSpeed = 1;
        }

        // Restarts the tick chain at once so the speed label and position refresh without waiting.
        this.adjustPlaySpeed();
    }

    public void showControls() {
        // Acts only when hidden, since a visible layout already has its tick chain; the direct run
        // paints immediately and then reposts itself while visible.
        if (_remoteControlLayout.getVisibility() != View.VISIBLE) {
            Animation controlShowAnimation = AnimationUtils.loadAnimation(_context, android.R.anim.fade_in);
            _remoteControlLayout.setAnimation(controlShowAnimation);
            _remoteControlLayout.setVisibility(View.VISIBLE);
            _progressBar.requestFocus();

            _uiUpdateRunner.run();
        }
    }

    /**
     * Fade away the controls after the given period of time
     * @param delaySeconds Number of seconds before controls should disappear
     */
    public void hideControls(int delaySeconds) {
        // A new call replaces any pending hide, so only the latest delay counts; even a delay of 0
        // is posted and runs on a later pass of the main looper.
        _uiHideHandler.removeCallbacksAndMessages(null);
        _uiHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Setting GONE also ends the tick chain, because UiUpdateRunner reposts itself
                // only while the layout is visible.
                if (_remoteControlLayout.getVisibility() != View.GONE) {
                    Animation controlHideAnimation = AnimationUtils.loadAnimation(_context, android.R.anim.fade_out);
                    _remoteControlLayout.setAnimation(controlHideAnimation);
                    _remoteControlLayout.setVisibility(View.GONE);
                    _remoteControlLayout.clearFocus();
                }
            }
        }, TimeUnit.SECONDS.toMillis(delaySeconds));
    }

    /**
     * Fade away the controls without delay
     */
    public void hideControls() {
        hideControls(0);
    }

    public void fastForward() {
        _isPlaying = true;
        _uiHideHandler.removeCallbacksAndMessages(null);

        // Forward presses cycle 1 → 2 → 3 → 4 → 2; from a rewind speed (or 0) the first press
        // returns to 1.
        if (_playSpeed >= MAX_SEEK_SPEED) {
            _playSpeed = 2;
        } else if (_playSpeed < MAX_SEEK_SPEED && _playSpeed > 0) {
            _playSpeed += 1;
        } else if (_playSpeed <= 0) {
            _playSpeed = 1;
        }

        this.adjustPlaySpeed();
    }

    public void rewind() {
        _isPlaying = true;
        _uiHideHandler.removeCallbacksAndMessages(null);

        // Rewind presses cycle 1 → -2 → -3 → -4 → -2; from a fast-forward speed (or 0) the first
        // press returns to 1.
        if (_playSpeed > -MAX_SEEK_SPEED && _playSpeed < 0) {
            _playSpeed -= 1;
        } else if (_playSpeed >= 0 && _playSpeed != 1) {
            _playSpeed = 1;
        } else {
            _playSpeed = -2;
        }

        this.adjustPlaySpeed();
    }

    private void initControls() {
        // Controls start hidden; the first key press shows them.
        _remoteControlLayout.setVisibility(GONE);

        this.initKeyListener();
        this.initProgressBar();
        this.initClosedCaption();
        this.initAudioLanguage();
        this.initVolume();
    }

    private void initKeyListener() {
        // Forwarding into dispatchKeyEvent gives every focusable control the same key handling.
        _remoteControlLayout.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return dispatchKeyEvent(event);
            }
        });
    }

    private void initProgressBar() {
        _progressBar.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return dispatchKeyEvent(event);
            }
        });

        _progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skips programmatic changes, which include each setProgress from updateRemoteUi,
                // so ticks never seek the player onto its own position.
                if (fromUser == false)
                    return;

                ObletraLog.i(TAG, String.format("seek bar progress %d", progress));
                _mediaPlayerWrapper.seekTo(progress);
                // While a touch drags the bar, onStopTrackingTouch restarts playback on release.
                if (seekBar.isPressed())
                    return;
                // When no touch holds the bar, for example when keys move it, playback resumes at
                // normal speed right away.
                _mediaPlayerWrapper.start();
                _playSpeed = 1;
                _isPlaying = true;
                adjustPlaySpeed();
            }

            // Stops the tick and the auto-hide while dragging, so the timer does not move the bar
            // under the finger. onStopTrackingTouch restarts the ticks through adjustPlaySpeed.
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (_mediaPlayerWrapper != null) {
                    _mediaPlayerWrapper.pause();
                    _isPlaying = false;
                }

                _repeatUpdateHandler.removeCallbacksAndMessages(null);
                _uiHideHandler.removeCallbacksAndMessages(null);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                _mediaPlayerWrapper.start();
                _playSpeed = 1;
                _isPlaying = true;
                adjustPlaySpeed();
            }
        });

        _progressBar.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ObletraLog.i(TAG, String.format("seek bar focus %s", hasFocus));
            }
        });
    }

    private void initClosedCaption() {
        // Without subtitle tracks the button becomes invisible with zero width and left margin, so
        // it takes no room; the cast requires the parent's layout params to be MarginLayoutParams.
        if (ControlsUtils.lacksSubtitleTracks(_mediaPlayerWrapper)) {
            _closedCaption.setVisibility(INVISIBLE);
            _closedCaption.getLayoutParams().width = 0;
            ((MarginLayoutParams) (_closedCaption.getLayoutParams())).leftMargin = 0;
            return;
        }

        if (_mediaPlayerWrapper.getSubtitleIcon() != null) {
            _closedCaption.setImageDrawable(_mediaPlayerWrapper.getSubtitleIcon());
        }

        _closedCaption.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return dispatchKeyEvent(event);
            }
        });

        _closedCaption.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ObletraLog.i(TAG, "Remote Controls closed caption OnClick called");
                // Opening the picker marks the state as playing, so a later pausePlay at normal
                // speed will pause.
                _mediaPlayerWrapper.createSubtitleDialog();
                _isPlaying = true;
            }
        });
    }

    private void initAudioLanguage() {
        if (ControlsUtils.lacksMultipleAudioTracks(_mediaPlayerWrapper)) {
            _audioLanguage.setVisibility(INVISIBLE);
            _audioLanguage.getLayoutParams().width = 0;
            ((MarginLayoutParams) (_audioLanguage.getLayoutParams())).leftMargin = 0;
            return;
        }

        if (_mediaPlayerWrapper.getAudioLanguageIcon() != null) {
            _audioLanguage.setImageDrawable(_mediaPlayerWrapper.getAudioLanguageIcon());
        }

        _audioLanguage.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return dispatchKeyEvent(event);
            }
        });

        _audioLanguage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ObletraLog.i(TAG, "Remote Controls audio language OnClick called");
                _mediaPlayerWrapper.createVideoStreamOrAudioLanguagePickerDialog();
                _isPlaying = true;
            }
        });
    }

    private void initVolume() {
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        final Activity activity = (Activity)_context;

        // The button appears only when the caller asked for it and the device has a touch screen.
        if (_showVolumeIcon == false || Utility.isDeviceTouchScreen(this) == false) {
            _volumeIcon.setVisibility(INVISIBLE);
            _volumeIcon.getLayoutParams().width = 0;
            ((MarginLayoutParams) (_volumeIcon.getLayoutParams())).leftMargin = 0;
            return;
        }

        if (_mediaPlayerWrapper != null && _mediaPlayerWrapper.getVolumeThumbNail() != null) {
            _volumeIcon.setImageDrawable(_mediaPlayerWrapper.getVolumeThumbNail());
        }

        _volumeIcon.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return dispatchKeyEvent(event);
            }
        });

        _volumeIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ObletraLog.i(TAG, "Remote Controls volume OnClick called");
                AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
                // Only brings up the system volume UI, the level is left unchanged
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            }
        });
    }

    private void adjustPlaySpeed() {
        // Clearing first stops an already queued tick from running alongside the chain started
        // here.
        _repeatUpdateHandler.removeCallbacksAndMessages(null);
        _uiUpdateRunner.run();
    }

    /**
     * Each run updates the speed label, moves or reads the position, decides on auto-hide and
     * reposts itself.
     */
    private class UiUpdateRunner implements Runnable {
        @Override
        public void run() {
            // The views are looked up again on every tick, which happens every 100 ms.
            TextView speedText = _parentView.findViewById(R.id.speed);
            TextView currentPositionInfo = _parentView.findViewById(R.id.currentPosition);

            ObletraLog.v(TAG, "adjustPlaySpeed run() with playSpeed " + _playSpeed);

            if (_playSpeed == 1) {
                speedText.setText("");
            } else if (_playSpeed > 0) {
                speedText.setText(String.format("%s: %dx", _context.getString(R.string.fast_forwarding), _playSpeed));
            } else if (_playSpeed < 0) {
                // %d prints the negative speed with its sign, for example "-3x".
                speedText.setText(String.format("%s: %dx", _context.getString(R.string.rewinding), _playSpeed));
            }

            final int currentPosition = _mediaPlayerWrapper.getCurrentPosition();
            if (_playSpeed != 1) {
                // Trick play is done by seeking: at 2x the position moves 4800 ms per tick,
                // clamped to 0..duration so rewind stops at the start and fast-forward at the end.
                final int newPosition = Math.max(0, Math.min(getNextPosition(currentPosition, 100, _playSpeed), _mediaPlayerWrapper.getDuration()));
                _mediaPlayerWrapper.seekTo(newPosition);
                updateRemoteUi(newPosition, _mediaPlayerWrapper.getDuration(), _progressBar, currentPositionInfo);
            } else {
                updateRemoteUi(currentPosition, _mediaPlayerWrapper.getDuration(), _progressBar, currentPositionInfo);

                // Messages posted by postDelayed carry what 0, so this is true while a hide waits;
                // steady normal-speed ticks therefore do not keep pushing the hide back. Trick
                // speeds schedule no hide, so the controls stay up while seeking.
                if (_uiHideHandler.hasMessages(0) == false) {
                    hideControls(5);
                }
            }

            if (_remoteControlLayout.getVisibility() == View.VISIBLE) {
                // Reposts only while visible, so hiding ends the chain.
                _repeatUpdateHandler.postDelayed(this, 100);
            }
        }
    }

    /**
     * Shows the elapsed position and the duration, for example "01:05 / 1:02:05".
     */
    private void updateRemoteUi(int currentPosition, int duration, SeekBar progressBar, TextView currentPositionInfo) {
        final String elapsedTime = getHumanTime(currentPosition);
        final String totalTime = getHumanTime(duration);

        currentPositionInfo.setText(String.format("%s / %s", elapsedTime, totalTime));

        // Max is set before progress because setProgress clamps to the current max.
        progressBar.setMax(duration);
        progressBar.setProgress(currentPosition);
    }

    private String getHumanTime(int millisecondTime) {
        // Example: 3725000 ms gives 3725 s, so 5 seconds, 2 minutes and 1 hour, shown as
        // "1:02:05"; 65000 ms has no hours and shows "01:05".
        int seconds = (millisecondTime / 1000) % 60;
        int minutes = ((millisecondTime/1000) / 60) % 60;
        int hours = (millisecondTime/1000) / 3600;

        String timeString = "";
        if (hours > 0) {
            timeString = String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            timeString = String.format("%02d:%02d", minutes, seconds);
        }

        return timeString;
    }

    private int getNextPosition(int currentPosition, int divisor, int playSpeed) {
        // Each speed maps to a step multiplier: -1 → -1, ±2 → ±20, ±3 → ±60, ±4 → ±160, and
        // anything else, including 1, → 1.
        int speed = 1;
        if (playSpeed == -1) {
            speed = -1;
        } else if (Math.abs(playSpeed) == 2) {
            speed = playSpeed * 10;
        }
        else if (Math.abs(playSpeed) == 3) {
            speed = playSpeed * 20;
        }
        else if (Math.abs(playSpeed) == 4) {
            speed = playSpeed * 40;
        }

        // 24000 / divisor is evaluated first, giving 240 for divisor 100, so a tick moves 240 ×
        // speed ms: 2x → 4800, 3x → 14400, 4x → 38400, -2x → -4800.
        return currentPosition + 24000 / divisor * speed;
    }
}
