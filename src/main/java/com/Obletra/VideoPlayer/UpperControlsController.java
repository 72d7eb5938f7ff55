package com.Obletra.VideoPlayer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

/**
 * Upper Media Controller.
 * <p>
 * Adds a hidden container with the player background to the anchor layout and
 * keeps the volume slider in sync with the music stream volume.
 * </p>
 */
public class UpperControlsController extends AbstractViewController {

    private static final String TAG = "UpperControlsController";

    private RelativeLayout _containerLayout;
    private SeekBar _volumeControl;
    private int _oldVolume;
    private VolumeLevelObserver _volumeLevelObserver;
    private AudioManager _audioManager;

    ImageView _speakerImageView;

    /**
     * The volume before ducking is kept in _oldVolume so that AUDIOFOCUS_GAIN can put it back.
     * Other focus changes leave the volume alone.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener =
        new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // Lower the volume to a fifth of the maximum
                _oldVolume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // 20 percent of the maximum, truncated: a maximum of 15 gives (int) 3.0 = 3, and a
                // maximum of 7 gives (int) 1.4 = 1. Flags 0 means no volume UI and no sound.
                _audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.2), 0);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Restore the previous volume
                _audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, _oldVolume, 0);
            }
        }
    };

    public UpperControlsController(Context context, MediaPlayerWrapper mediaPlayerWrapper) {
        super(context, mediaPlayerWrapper);
    }

    /**
     * Each call creates a new container and adds it to the given layout.
     */
    public void setAnchorView(RelativeLayout parentLayout) {
        _parentLayout = parentLayout;
        addContainer();
    }

    private void addContainer() {
        _containerLayout = new RelativeLayout(_context);
        // MATCH_PARENT for both dimensions makes the container cover the parent.
        // setBackground exists only from API 16, so older versions need setBackgroundDrawable.
        RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        //Build.VERSION_CODES. is the value for each version of android (16 for 4.1.2)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            _containerLayout.setBackground(_context.getResources().getDrawable(R.drawable.playerbackground));
        else
            _containerLayout.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.playerbackground));

        _containerLayout.setVisibility(View.INVISIBLE);



        _targetView = _containerLayout;

        _parentLayout.addView(_containerLayout, containerLayoutParams);
    }

    public void updateVolumeSlider() {
        // Does nothing until an AudioManager is available.
        if (_audioManager == null)
            return;
            
        _volumeControl.setProgress(_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private int pixelsFromDp(int dp) {
        // Truncates rather than rounds: at density 1.5, 7 dp gives (int) 10.5 = 10, while
        // Utility.dpToPx gives 11.
        return (int)(dp * _context.getResources().getDisplayMetrics().density);
    }

}
