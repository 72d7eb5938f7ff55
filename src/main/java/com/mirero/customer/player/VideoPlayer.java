/*
 * Plays a MediaPlayer onto an inflated SurfaceView, with top and bottom control bars whose
 * callbacks come back to this class. setParams stores the URL and title, then creates the player
 * once the surface exists, retrying every second through initHandler until then. The prepared
 * callback starts playback and gives the bottom bar the duration. While playing,
 * updateTimeRunnable reposts itself each second to push the position to the seek bar and listener,
 * and it hides the bars after five updates. Pause, stop and onSeekBarChange cancel that loop, and
 * stop also releases and nulls the player, so the playback methods check for null first.
 */
package com.mirero.customer.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.mirero.customer.R;

public class VideoPlayer extends BasePlayer implements VideoPlayerBtmBarListener, VideoPlayerTopBarListener {
    private static final String TAG = "VideoPlayer";

    private static final int INIT_DURATION = 1000;
    private static final int UPDATE_DURATION = 1000;

    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private VideoPlayerTopBar topBar;
    private VideoPlayerBtmBar btmBar;

    private String videoUrl;
    private String videoTitle;
    /**
     * Position in milliseconds that play seeks to. setPlayTime sets it and pause saves the current
     * position into it.
     */
    private int playLength = 0;

    /**
     * barShown and hideBarCounter drive auto-hide: the counter counts updateTime ticks while the
     * bars are shown, and showBar, hideBar and resetHideBarCounter set it back to zero.
     */
    private boolean barShown = true;
    private int hideBarCounter = 0;

    private int screenWidth;
    private int screenHeight;

    /**
     * Starts true; only play and onSeekBarChange set it false.
     */
    private boolean isPause = true;

    private VideoListener listener;

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_video_player, this, true);

        surfaceView = findViewById(R.id.surface_view);
        topBar = findViewById(R.id.video_player_top_bar);
        btmBar = findViewById(R.id.video_player_botton_bar);

        topBar.setListener(this);
        btmBar.setListener(this);

        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.getHolder().setKeepScreenOn(true);
        // Fixes the surface buffer at full screen pixels; the on-screen size is set separately by
        // setFitToFillAspectRatio.
        surfaceView.getHolder().setFixedSize(screenWidth, screenHeight);

        surfaceView.setOnClickListener(surfaceViewOnClickListener);
        // The callback flips isSurfaceViewCreated, which setParams and initRunnable check before
        // creating the player.
        surfaceView.getHolder().addCallback(surfaceViewCallBack);
    }

    public void setVideoListener(VideoListener listener) {
        this.listener = listener;
    }

    @Override
    public void setParams(String videoUrl, String videoTitle) {
        this.videoUrl = videoUrl;
        this.videoTitle = videoTitle;

        topBar.setTitle(videoTitle);

        // initMediaPalyer returns early while a player exists, so a new URL only loads after stop
        // has released the current one.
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
        }

        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentTime() {
        if (mediaPlayer == null) {
            return 0;
        }

        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public boolean isPause() {
        return isPause;
    }

    /**
     * Returns early while already playing, so a second call starts no second update loop.
     */
    @Override
    public void play() {
        if (mediaPlayer == null || mediaPlayer.isPlaying()) {
            return;
        }
        isPause = false;

        mediaPlayer.start();
        // Seeking after start resumes from playLength. For example, pausing at 42000 ms stores
        // 42000, and the next play seeks back there.
        mediaPlayer.seekTo(playLength);

        updateTime();
        // add update time handler
        updateTimeHandler.postDelayed(updateTimeRunnable, UPDATE_DURATION);
        // The button was disabled in initMediaPalyer and is first enabled here, once prepared
        // playback begins.
        btmBar.enablePlayBtn();
        btmBar.setPlayStatus(true);

        if(listener != null) {
            // Reports the saved start position, not a position read back after the seek.
            listener.onPlay(playLength);
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            return;
        }
        isPause = true;

        // Saved before pausing so the next play resumes from here.
        playLength = mediaPlayer.getCurrentPosition();

        mediaPlayer.pause();

        // remove update time handler
        updateTimeHandler.removeCallbacks(updateTimeRunnable);
        btmBar.setPlayStatus(false);

        if(listener != null) {
            listener.onPause(playLength);
        }
    }

    @Override
    public void stop() {
        if (mediaPlayer == null) {
            return;
        }
        isPause = true;

        try {
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            // Not allowed while preparing or after an error; release() below frees it anyway.
        }
        mediaPlayer.release();
        // With the field null, getDuration and getCurrentTime return 0 and play and pause do
        // nothing until setParams builds a new player.
        mediaPlayer = null;

        // remove update time handler
        updateTimeHandler.removeCallbacks(updateTimeRunnable);
        btmBar.setPlayStatus(false);

        if(listener != null) {
            // onEnd fires on every stop, including completion and surface destruction, not only at
            // the end of the media.
            listener.onEnd();
        }
    }

    @Override
    public void onBackBtnClick() {
        if(listener != null) {
            listener.onBackBtnClick();
        }
    }

    @Override
    public void onPlayBtnClick() {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    @Override
    public void onSeekBarChange(int time) {
        if (mediaPlayer == null) {
            return;
        }

        // Seeking while paused also resumes playback.
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            btmBar.setPlayStatus(true);
        }

        mediaPlayer.seekTo(time);

        isPause = false;
        updateTime();
        // add update time handler, keeping a single update loop
        updateTimeHandler.removeCallbacks(updateTimeRunnable);
        // Removing first means a seek during playback leaves one loop, not two.
        updateTimeHandler.postDelayed(updateTimeRunnable, UPDATE_DURATION);
    }

    /**
     * Used by the bottom bar to turn seek-bar progress into milliseconds.
     */
    @Override
    public int getPlayerDuration() {
        if (mediaPlayer == null) {
            return 0;
        }

        return mediaPlayer.getDuration();
    }

    /**
     * Called on taps and scrolls on the seek bar. Unlike showBar, it sets barShown without making
     * the bars visible.
     */
    @Override
    public void resetHideBarCounter() {
        barShown = true;
        hideBarCounter = 0;
    }

    private void initMediaPalyer() {
        if (mediaPlayer != null) {
            return;
        }
        // Stays disabled until the prepared callback calls play.
        btmBar.disablePlayBtn();
        btmBar.setPlayStatus(false);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDisplay(surfaceView.getHolder());
        mediaPlayer.reset();

        try {
            mediaPlayer.setDataSource(videoUrl);
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion releases the player, so playing again needs another setParams.
                    stop();
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (!mp.isPlaying()) {
                        play();
                    }
                    // Set after play, so play's first updateTime sees duration still 0 (if no
                    // earlier duration was set) and leaves the seek bar alone.
                    btmBar.setDuration(mp.getDuration());
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (listener != null) {
                        listener.onError();
                    }
                    // Returning false makes MediaPlayer also call the completion listener, so an
                    // error ends in stop and onEnd as well.
                    return false;
                }
            });

            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    setFitToFillAspectRatio(mp, width, height);
                }
            });
        } catch (Exception e) {
            // Released and nulled, so a later setParams can try again.
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            if (listener != null) {
                listener.onError();
            }
        }
    }

    /**
     * Handler() binds to the constructing thread's Looper, so updates run on that thread.
     */
    private Handler updateTimeHandler = new Handler();
    private Runnable updateTimeRunnable = new Runnable() {

        @Override
        public void run() {
            updateTime();

            // loop update time handler (every 1s)
            updateTimeHandler.postDelayed(updateTimeRunnable, UPDATE_DURATION);
        }
    };

    private void updateTime() {
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            return;
        }

        int currentPosition = mediaPlayer.getCurrentPosition();

        btmBar.updateSeekBar(currentPosition);

        if(listener != null) {
            listener.onTimeUpdate(currentPosition);
        }

        // auto-hide top/bottom bar after a few updates while shown
        if (!barShown) {
            return;
        }

        hideBarCounter++;
        // With 1000 ms ticks, the bars hide about five seconds after they were last shown or
        // touched.
        if (hideBarCounter >= 5) {
            hideBar();
        }
    }

    private Handler initHandler = new Handler();
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            if (isSurfaceViewCreated) {
                initMediaPalyer();
            } else {
                // Keeps polling every INIT_DURATION ms until surfaceCreated has run.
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

    private boolean isSurfaceViewCreated;
    private SurfaceHolder.Callback surfaceViewCallBack = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            isSurfaceViewCreated = true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            isSurfaceViewCreated = false;
            // Losing the surface ends playback and releases the player.
            stop();
        }
    };

    private OnClickListener surfaceViewOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (barShown) {
                hideBar();
            } else {
                showBar();
            }
        }
    };

    private void showBar() {
        barShown = true;
        hideBarCounter = 0;

        topBar.show();
        btmBar.show();
    }

    private void hideBar() {
        barShown = false;
        hideBarCounter = 0;

        topBar.hide();
        btmBar.hide();
    }

    /**
     * Scales to the screen width for landscape video, otherwise to the screen height, keeping the
     * aspect ratio with integer math. On a 1080x1920 screen, a 1280x720 video gets 1080 by
     * 1080*720/1280 = 607, and a 720x1280 video gets 1920*720/1280 = 1080 by 1920.
     */
    private void setFitToFillAspectRatio(MediaPlayer mediaPlayer, int videoWidth, int videoHeight) {
        if (mediaPlayer == null) {
            return;
        }
        // size is unknown (e.g. no video track)
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }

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
