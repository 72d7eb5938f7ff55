/*
 * Plays one video URL on a full-screen SurfaceView under a top bar that shows the seconds left and
 * offers back and mute buttons. setParams stores the url and builds a MediaPlayer once the surface
 * exists, polling every second until it does. Asynchronous preparation then calls play, which
 * starts playback, seeks to the saved position and starts a one-second tick that updates the
 * countdown and the VideoListener. Completion, an error or loss of the surface all lead to stop,
 * which releases the MediaPlayer, restores the volume if muted and reports onEnd. Muting works by
 * setting the device's music stream volume.
 */
package com.mirero.customer.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.mirero.customer.R;

public class AdVideoPlayer extends BasePlayer implements AdVideoPlayerTopBar.AdVideoPlayerTopBarListener {

    private static final String TAG = "VideoPlayer";

    /**
     * Both are delays in milliseconds for Handler posts: how often initRunnable checks for the
     * surface, and how often the countdown refreshes.
     */
    private static final int INIT_DURATION = 1000;
    private static final int UPDATE_DURATION = 1000;

    private MediaPlayer mediaPlayer;

    /**
     * Position in ms that play seeks to after starting; it is set from outside by setPlayTime and
     * saved by pause.
     */
    private int playLength = 0;
    private boolean barShown = true;
    private int hideBarCounter = 0;

    private SurfaceView surfaceView;
    private AdVideoPlayerTopBar topBar;
    /**
     * Set only by the surface callbacks; the MediaPlayer is built only while it is true, so
     * setDisplay gets a surface that has been created.
     */
    private boolean isSurfaceViewCreated;

    private String videoUrl;
    private String videoTitle;

    /**
     * Screen size in pixels, read once at construction; used for the surface's fixed size and for
     * fitting the video in setFitToFillAspectRatio.
     */
    private int screenWidth;
    private int screenHeight;

    private VideoListener listener;
    /**
     * Starts true, so a player that has not yet played reports paused; only play sets it false,
     * and pause and stop set it back.
     */
    private boolean isPause = true;
    /**
     * Stream volume to restore on unmute and on a stop while muted. It is taken at construction and
     * again at each mute.
     */
    private int volume;
    private boolean isMute;

    public AdVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_ad_video_player, this, true);

        surfaceView = findViewById(R.id.surface_view);
        topBar = findViewById(R.id.video_player_top_bar);
        topBar.setListener(this);

        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.getHolder().setKeepScreenOn(true);
        surfaceView.getHolder().setFixedSize(screenWidth, screenHeight);
        surfaceView.setOnClickListener(surfaceViewOnClickListener);
        surfaceView.getHolder().addCallback(surfaceViewCallBack);

        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVideoListener(VideoListener listener) {
        this.listener = listener;
    }

    /**
     * If the surface is ready the player is built at once. Otherwise initRunnable is posted and
     * checks again every 1000 ms, so a surface created 2.5 s later gets its player at the third
     * check, at 3 s.
     */
    @Override
    public void setParams(String url, String title) {
        videoUrl = url;
        videoTitle = title;
        if (isSurfaceViewCreated) {
            initMediaPalyer();
        } else {
            initHandler.postDelayed(initRunnable, INIT_DURATION);
        }
    }

    @Override
    public void setPlayTime(int playLength) {
        this.playLength = playLength;
    }

    @Override
    public int getDuration() {
        if (mediaPlayer == null) {
            return 0;
        } else {
            return mediaPlayer.getDuration();
        }
    }

    @Override
    public int getCurrentTime() {
        if (mediaPlayer == null) {
            return 0;
        } else {
            return mediaPlayer.getCurrentPosition();
        }
    }

    @Override
    public boolean isPause() {
        return this.isPause;
    }

    /**
     * Seeking after start applies the saved position, so a play after a pause at 42000 ms resumes
     * at 42000 ms. The countdown refreshes at once and then each second. onPlay receives the
     * requested start position, not a position read back from the player.
     */
    @Override
    public void play() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            isPause = false;
            mediaPlayer.start();

            mediaPlayer.seekTo(playLength);
            updateTime();
            updateTimeHandler.postDelayed(updateTimeRunnable, UPDATE_DURATION);

            if (listener != null) {
                listener.onPlay(playLength);
            }
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            isPause = true;
            // Saving the position here lets the next play seek back to it.
            playLength = mediaPlayer.getCurrentPosition();

            mediaPlayer.pause();
            updateTimeHandler.removeCallbacks(updateTimeRunnable);

            if (listener != null) listener.onPause(playLength);
        }
    }

    @Override
    public void stop() {
        if (mediaPlayer == null) return;
        isPause = true;

        try {
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            // Not allowed while preparing or after an error; release() below frees it anyway.
        }
        mediaPlayer.release();
        // A released MediaPlayer cannot be reused, so the field is nulled; a later setParams then
        // builds a fresh one through initMediaPalyer.
        mediaPlayer = null;
        updateTimeHandler.removeCallbacks(updateTimeRunnable);

        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Only a muted stop restores the volume, using the level saved at the last mute.
        if (isMute) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

        // Both completion and surface loss reach this point, so onEnd does not mean the clip
        // played to its end.
        if (listener != null) listener.onEnd();
    }

    private void initMediaPalyer() {
        // Does nothing when a player already exists, so repeated setParams calls keep the current
        // player and do not switch its url.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDisplay(surfaceView.getHolder());
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(videoUrl);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        stop();
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // Finishing preparation leads straight to play, which uses playLength as
                        // the start.
                        if (!mediaPlayer.isPlaying()) {
                            play();
                        }
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        if (listener != null) {
                            listener.onError();
                        }
                        // Returning false tells MediaPlayer the error was not handled, so it then
                        // calls the completion listener, which runs stop and reports onEnd after
                        // onError.
                        return false;
                    }
                });
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                        setFitToFillAspectRatio(mediaPlayer, width, height);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Released and nulled, so a later setParams can try again.
                mediaPlayer.release();
                mediaPlayer = null;
                if (listener != null) {
                    listener.onError();
                }
            }
        }
    }

    private Handler updateTimeHandler = new Handler();
    /**
     * Reposts itself each second until pause or stop removes it.
     */
    private Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            updateTime();
            updateTimeHandler.postDelayed(updateTimeRunnable, UPDATE_DURATION);
        }
    };

    private void updateTime() {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            if (listener != null) {
                listener.onTimeUpdate(currentPosition);
            }
            // Whole seconds left, truncated: with a duration of 15000 ms at position 4200 ms, the
            // bar shows 10.
            topBar.setTimeLast((getDuration() - currentPosition) / 1000);
        }
    }

    private void showBar() {
        barShown = true;
        hideBarCounter = 0;
        topBar.show();
    }

    private void hideBar() {
        barShown = false;
        hideBarCounter = 0;
        topBar.hide();
    }

    private Handler initHandler = new Handler();
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            // Keeps polling until surfaceCreated sets the flag or the view is detached.
            if (isSurfaceViewCreated) {
                initMediaPalyer();
            } else {
                initHandler.postDelayed(initRunnable, INIT_DURATION);
            }
        }
    };
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A view that is gone stops waiting for its surface.
        initHandler.removeCallbacks(initRunnable);
    }

    /**
     * Losing the surface stops and releases the player, since there is nothing left to draw on.
     * Once playback has started, a later surfaceCreated only sets the flag, so a new player needs
     * another setParams.
     */
    private SurfaceHolder.Callback surfaceViewCallBack = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            isSurfaceViewCreated = true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            isSurfaceViewCreated = false;
            stop();
        }
    };
    private View.OnClickListener surfaceViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {}
    };

    /**
     * Fits the video inside the screen while keeping its shape. On a 1080x1920 screen, a landscape
     * 1280x720 video becomes 1080x607 and a portrait 720x1280 one becomes 1080x1920; square videos
     * take the else branch and are sized by the screen height.
     */
    private void setFitToFillAspectRatio(MediaPlayer mp, int videoWidth, int videoHeight) {
        // The reported size is 0 while unknown or when there is no video track
        if (mp != null && videoWidth > 0 && videoHeight > 0) {
            ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
            if (videoWidth > videoHeight) {
                layoutParams.width = screenWidth;
                layoutParams.height = screenWidth * videoHeight / videoWidth;
            } else {
                layoutParams.width = screenHeight * videoWidth / videoHeight;
                layoutParams.height = screenHeight;
            }
            surfaceView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onBackBtnClick() {
        if (listener != null) {
            listener.onBackBtnClick();
        }
    }

    /**
     * On mute, the current music volume is saved into the field and the stream is set to 0. On
     * unmute the saved level goes back, so with a volume of 7, mute sets 0 and unmute sets 7
     * again. The local volume shadows the field, and flag 0 asks for no volume UI.
     */
    @Override
    public void onMuteBtnClick(boolean isMute) {
        this.isMute = isMute;
        int volume;
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (isMute) {
            this.volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volume = 0;
        } else {
            volume = this.volume;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
}
