/*
 * A custom view that plays one video URL through a MediaPlayer drawn on a SurfaceView, with top
 * and bottom bars, a loading indicator and drag gestures. setParams stores the URL and either
 * builds the player at once or polls every second until the surface exists. The player then
 * prepares asynchronously, and onPrepared starts playback. A one-second tick updates the seek bar
 * and the listener and hides the bars after five ticks. Touches go to a GestureDetector: a
 * horizontal drag previews and then seeks, and a vertical drag changes the music-stream volume.
 * Losing the surface stops and releases the player.
 */
package com.mirero.customer.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirero.customer.R;
import com.mirero.customer.utils.AppUtil;

import java.util.Locale;

/**
 * 视频播放
 */
public class VideoPlayer_seek extends BasePlayer_seek implements VideoPlayerBtmBarListener, VideoPlayerTopBarListener {

    private static final String TAG = "VideoPlayer";

    private VideoPlayerLoading loadingView;
    private VideoPlayerTopBar topBar;
    private VideoPlayerBtmBar btmBar;
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private String videoUrl;
    private String videoTitle;
    /**
     * Receives play, pause, end, error, time-update and back-button events; it may be null, and
     * every call to it is guarded.
     */
    private VideoListener listener;
    /**
     * Set true by play() and onPrepared, false by stop(); gates the gesture handling below.
     */
    private boolean enableTouch;

    /**
     * Puts the hint panel in backward-seek mode: rewind icon, visible time text, volume bar
     * hidden.
     */
    private void updateProgressBack(String timeStr) {
        if (null != hintImg) {
            hintImg.setImageResource(R.drawable.video_prev);
        }
        if (null != hintText) {
            hintText.setText(timeStr);
            hintText.setVisibility(View.VISIBLE);
        }
        if (null != hintVol) {
            hintVol.setVisibility(View.GONE);
        }
        setHintVisible(true);
    }

    private void updateProgessFront(String timeStr) {
        if (null != hintImg) {
            hintImg.setImageResource(R.drawable.video_next);
        }
        if (null != hintText) {
            hintText.setText(timeStr);
            hintText.setVisibility(View.VISIBLE);
        }
        if (null != hintVol) {
            hintVol.setVisibility(View.GONE);
        }
        setHintVisible(true);
    }

    /**
     * Puts the hint panel in volume mode; vol is on the scale of hintVol, whose maximum the
     * constructor sets to the stream's maximum volume.
     */
    public void updateVolume(int vol) {
        if (null != hintImg) {
            hintImg.setImageResource(R.drawable.video_touch_vol);
        }
        if (null != hintText) {
            hintText.setVisibility(View.GONE);
        }
        if (null != hintVol) {
            hintVol.setProgress(vol);
            hintVol.setVisibility(View.VISIBLE);
        }
        setHintVisible(true);
    }

    /**
     * INVISIBLE keeps the panel's place in the layout when it is hidden.
     */
    public void setHintVisible(boolean visible) {
        if (visible) {
            hintLayout.setVisibility(VISIBLE);
        } else {
            hintLayout.setVisibility(INVISIBLE);
        }
    }

    private RelativeLayout hintLayout;
    private ImageView hintImg;
    private TextView hintText;
    private ProgressBar hintVol;
    private int screenWidth;
    private int screenHeight;
    private GestureDetector gestureDetector;
    /**
     * Which action the current drag drives; onDown resets it to idle, and the first scroll event
     * of a drag fixes it.
     */
    private int touchState = STATE_IDEL;
    /**
     * When false, a mostly horizontal first scroll leaves the drag idle, so the following scroll
     * events decide again.
     */
    private boolean enableTouchProgress = true;
    private static final int STATE_IDEL = 1;
    private static final int STATE_PROGRESS = 2;
    private static final int STATE_VOLMNUE = 3;
    /**
     * Anchor x for a progress drag; it stays fixed for the whole drag.
     */
    private float downX;
    private float downY;
    /**
     * Seek offset in seconds for the current horizontal drag, worked out from pixels in onScroll.
     */
    private int progressValue;
    //滑动进度改变的限制距离
    private static final int PROGRESSCHANGE_LIMIT = 2;
    //音量改变的限制距离
    private static final int VOLUMNCHANGE_LIMIT = 15;
    private AudioManager audioManager;
    /**
     * Working music-stream volume; it is read again at the start of each vertical drag and kept
     * between 0 and the maximum.
     */
    private int volume;
    private int maxVolume;

    public void setVideoListener(VideoListener listener) {
        this.listener = listener;
    }

    /**
     * When a player already exists, initMediaPalyer does nothing, so a new URL is stored but not
     * loaded until stop() has released the old player.
     */
    @Override
    public void setParams(String videoUrl, String videoTitle) {
        this.videoUrl = videoUrl;
        this.videoTitle = videoTitle;
        this.topBar.setTitle(videoTitle);
        if (isSurfaceViewCreated) {
            initMediaPalyer();
        } else {
            initHandler.postDelayed(initRunnable, INIT_DURATION);
        }
    }

    @Override
    public void setPlayTime(int progress) {
        // Position in milliseconds that the next play() seeks to, so setting it before preparation
        // finishes makes the first start resume there.
        this.playLength = progress;
    }

    @Override
    public int getDuration() {
        // Returns 0 before the player is built and after stop() has released it.
        if (mediaPlayer == null) return 0;
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentTime() {
        if (mediaPlayer == null) return 0;
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public boolean isPause() {
        return this.isPause;
    }

    public void setEnableTouch(boolean enableTouch) {
        this.enableTouch = enableTouch;
    }

    @Override
    public void play() {
        // Acts only when a player exists and is idle; while it is already playing, the call does
        // nothing.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            isPause = false;
            enableTouch = true;
            loadingView.show();
            mediaPlayer.start();
            // Seeks to playLength, which is the position saved by pause(), 0 after replay(), or a
            // value from setPlayTime.
            mediaPlayer.seekTo(playLength);
            updateTime();
            // updateTime runs once now, and the runnable then repeats it every second.
            updateTimeHandler.postDelayed(updateTimeRunnable, UPDATE_DURATION);
            btmBar.enablePlayBtn();
            btmBar.setPlayStatus(true);
            if (listener != null) {
                listener.onPlay(playLength);
            }
        }
    }

    @Override
    public void replay() {
        // Zeroing playLength makes play() seek to the start; like play(), it does nothing while
        // playing or with no player.
        this.playLength = 0;
        play();
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            isPause = true;
            // The position is saved before pausing so that play() resumes from it.
            playLength = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
            updateTimeHandler.removeCallbacks(updateTimeRunnable);
            btmBar.setPlayStatus(false);
            if (listener != null) {
                listener.onPause(playLength);
            }
        }
    }

    @Override
    public void stop() {
        // Nulls the player after releasing it, so the getters return 0, most handlers return early
        // and play() does nothing until setParams builds a new one.
        if (mediaPlayer == null) return;
        isPause = true;
        // No player is left for the gestures to move.
        enableTouch = false;
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            // Not allowed while preparing or after an error; release() below frees it anyway.
        }
        mediaPlayer.release();
        mediaPlayer = null;
        updateTimeHandler.removeCallbacks(updateTimeRunnable);
        btmBar.setPlayStatus(false);
        if (listener != null) {
            listener.onEnd();
        }
    }

    private Handler updateTimeHandler = new Handler();
    /**
     * The tick loop re-posts itself every second until pause(), stop() or a seek removes it;
     * updateTime does work only while the player is playing.
     */
    private Runnable updateTimeRunnable = new Runnable() {
        public void run() {
            updateTime();
            updateTimeHandler.postDelayed(updateTimeRunnable, UPDATE_DURATION);
        }
    };
    private Handler initHandler = new Handler();
    private Runnable initRunnable = new Runnable() {
        public void run() {
            // Re-posts itself every second until the surface exists or the view is detached.
            if (isSurfaceViewCreated) {
                initMediaPalyer();
            } else {
                initHandler.postDelayed(initRunnable, INIT_DURATION);
            }
        }
    };

    public VideoPlayer_seek(Context context) { //代码中
        this(context, null);
    }

    /**
     * The music-stream volume and its maximum are read before inflating because the hint volume
     * bar is scaled by them further down.
     */
    public VideoPlayer_seek(Context context, AttributeSet attrs) { // XML中
        super(context, attrs);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_video_player_seek, this, true);
        surfaceView = findViewById(R.id.surface_view);
        topBar = findViewById(R.id.video_player_top_bar);
        btmBar = findViewById(R.id.video_player_botton_bar);
        loadingView = findViewById(R.id.loading);

        topBar.setListener(this);
        btmBar.setListener(this);

        // Screen size is read once here and later used only to fit the surface to the video's
        // aspect ratio.
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        hintLayout = findViewById(R.id.video_hint_layout);
        hintImg = hintLayout.findViewById(R.id.video_touch_icon);
        hintText = hintLayout.findViewById(R.id.video_touch_text);
        hintVol = hintLayout.findViewById(R.id.video_touch_vol);
        hintVol.setMax(maxVolume);
        hintVol.setProgress(volume);

        // This detector receives every touch event passed through onTouchListener.
        gestureDetector = new GestureDetector(context, new VideoGestureListener(), null);

        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.getHolder().setKeepScreenOn(true);
        surfaceView.getHolder().setFixedSize(AppUtil.getScreenWidth(context), AppUtil.getScreenHeight(context));
        surfaceView.setOnClickListener(surfaceViewOnClickListener);
        surfaceView.getHolder().addCallback(surfaceViewCallBack);
        // The touch listener returns false, so the SurfaceView still gets taps for the
        // bar-toggling click listener.
        surfaceView.setOnTouchListener(onTouchListener);
    }

    /**
     * Runs only when no player exists. The play button is disabled until play(), which onPrepared
     * calls, enables it again.
     */
    private void initMediaPalyer() {
        if (mediaPlayer == null) {
            btmBar.disablePlayBtn();
            btmBar.setPlayStatus(false);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDisplay(surfaceView.getHolder());
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(videoUrl);
                mediaPlayer.prepareAsync();

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // play() starts playback and seeks to playLength, so a resume position set
                        // earlier is honoured once preparation ends.
                        if (!mp.isPlaying()) {
                            play();
                        }
                        loadingView.hide();
                        btmBar.setDuration(mp.getDuration());
                        // Gestures work only after preparation, because they read the player's
                        // position and duration.
                        enableTouch = true;
                    }
                });

                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        // Hides the loading view that play(), onSeekBarChange and endGesture show
                        // before seeking.
                        loadingView.hide();
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (listener != null) {
                            listener.onEnd();
                        }
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        loadingView.hide();
                        if (listener != null) {
                            listener.onError();
                        }
                        // Returning false makes MediaPlayer go on to call the completion listener,
                        // so onEnd follows onError.
                        return false;
                    }
                });

                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                        // 设置SurfaceView自适应屏幕
                        setFitToFillAspectRatio(mediaPlayer, width, height);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Released and nulled, so a later setParams can try again.
                mediaPlayer.release();
                mediaPlayer = null;
                loadingView.hide();
                if (listener != null) {
                    listener.onError();
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A view that is gone stops waiting for its surface.
        initHandler.removeCallbacks(initRunnable);
    }

    /**
     * Set by the surface callback; setParams and initRunnable check it before building the player.
     */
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
            // Losing the surface releases the player, so playback only comes back when setParams
            // is called again.
            stop();
        }
    };

    @Override
    public void onBackBtnClick() {
        if (listener != null) {
            listener.onBackBtnClick();
        }
    }

    @Override
    public void onPlayBtnClick() {
        // Toggles between pause() and play(); before the player exists, or after stop(), the
        // button does nothing.
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    @Override
    public void onSeekBarChange(int progress) {
        // progress is passed straight to seekTo as milliseconds; a paused player is started first
        // so the seek resumes playback.
        if (mediaPlayer == null) return;
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            btmBar.setPlayStatus(true);
        }
        loadingView.show();
        mediaPlayer.seekTo(progress);
        isPause = false;
        updateTime();
        // Keeps a single update loop.
        updateTimeHandler.removeCallbacks(updateTimeRunnable);
        updateTimeHandler.postDelayed(updateTimeRunnable, UPDATE_DURATION);
    }

    @Override
    public int getPlayerDuration() {
        if (mediaPlayer == null) return 0;
        return mediaPlayer.getDuration();
    }

    @Override
    public void resetHideBarCounter() {
        // Restarts the countdown so the bars stay visible for another five ticks.
        barShown = true;
        hideBarCounter = 0;
    }

    /**
     * Counts ticks only while playing with the bars shown: after showBar, the fifth tick, about
     * five seconds later, hides them.
     */
    private void updateTime() {
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) {
            int progress = mediaPlayer.getCurrentPosition();
            btmBar.updateSeekBar(progress);
            if (listener != null) {
                listener.onTimeUpdate(progress);
            }
            if (!barShown) return;

            hideBarCounter = hideBarCounter + 1;
            if (hideBarCounter >= HIDE_INIT_COUNTER) {
                hideBar();
            }
        }
    }

    private static final int UPDATE_DURATION = 1000;
    private static final int INIT_DURATION = 1000;
    private static final int HIDE_INIT_COUNTER = 5;
    private int playLength = 0;
    private boolean barShown = true;
    private int hideBarCounter = 0;
    private boolean isPause = true;

    /**
     * A tap on the video flips the bars, and each flip also zeroes the hide countdown.
     */
    private View.OnClickListener surfaceViewOnClickListener = new OnClickListener() {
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

    private OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The detector is fed before the enableTouch check so it always sees the full stream
            // of events.
            gestureDetector.onTouchEvent(event);
            if (!enableTouch) return false;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                // Any finished drag ends here, and a progress drag commits its seek.
                case MotionEvent.ACTION_CANCEL:
                    endGesture();
                    break;
            }
            return false;
        }
    };


    private class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // When gestures are disabled, the previous drag state is left as it is.
            if (!enableTouch) return super.onDown(e);
            //每次down将方向设置为normal，不进行滑动
            touchState = STATE_IDEL;
            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The first scroll event picks the axis from that event's distances; for example,
            // distanceX −8 and distanceY 3 gives a progress drag. The anchor is the point of that
            // event, not the down point.
            if (!enableTouch) return true;
            if (touchState == STATE_IDEL) {//move状态未确定
                if (Math.abs(distanceX) > Math.abs(distanceY)) {//X为进度改变
                    if (enableTouchProgress) {
                        downX = e2.getX();
                        touchState = STATE_PROGRESS;
                    }
                } else {
                    downY = e2.getY();
                    volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    touchState = STATE_VOLMNUE;
                }
            } else if (touchState == STATE_PROGRESS) {//改变进度
                // For example, downX 100 and the current x 300 give (300 − 100) / 2 = 100 seconds
                // forward; a leftward drag gives a negative value.
                progressValue = (int) ((e2.getX() - downX) / PROGRESSCHANGE_LIMIT);
                showProgress(progressValue);
            } else if (touchState == STATE_VOLMNUE) {//改变音量
                if (Math.abs(e2.getY() - downY) >= VOLUMNCHANGE_LIMIT) {
                    // Dragging 32 px down gives index 2, and changeVolume lowers the volume by 2
                    // because y grows downward. downY then moves to the current point, so the 2 px
                    // left over are dropped.
                    int index = (int) ((e2.getY() - downY) / VOLUMNCHANGE_LIMIT);
                    changeVolume(index);
                    downY = e2.getY();
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }
    }

    /**
     * 显示进度
     */
    private void showProgress(int time) {
        String timeStr = getPlayingTimeStr(time);
        // A zero offset counts as backward and shows the rewind icon.
        if (time > 0) {
            updateProgessFront(timeStr);
        } else {
            updateProgressBack(timeStr);
        }

        // Moves only the seek bar as a preview; unlike the time text, this position is not clamped
        // to the video's length.
        int currPosition = mediaPlayer.getCurrentPosition() + progressValue * 1000;
        btmBar.updateSeekBar(currPosition);
    }

    /**
     * 改变音量
     */
    private void changeVolume(int value) {
        if (null != hintVol) {
            // The value is subtracted, so a positive index from a downward drag lowers the volume,
            // and the result is clamped to hintVol's range of 0 to the maximum.
            volume -= value;
            if (volume < 0) volume = 0;
            else if (volume > hintVol.getMax()) volume = hintVol.getMax();
            updateVolume(volume);
            // Flag 0 changes the volume without showing the system volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    /**
     * Adds the offset in seconds to the current position and clamps the result to between 0 and
     * the duration. For example, position 65000 ms with an offset of 30 gives 95000 ms, shown as
     * 01:35. Minutes do not wrap, so 75 minutes shows as 75:00.
     */
    private String getPlayingTimeStr(int currProgress) {
        int playingTime = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        playingTime = playingTime + 1000 * currProgress;
        if (playingTime > duration) {
            playingTime = duration;
        } else if (playingTime < 0) {
            playingTime = 0;
        }
        int playingSecond = (playingTime / 1000) % 60;
        int playingMinute = playingTime / (60 * 1000);
        int durationSecond = (duration / 1000) % 60;
        int durationMinute = duration / (60 * 1000);

        return String.format(Locale.getDefault(), "%02d:%02d | %02d:%02d", playingMinute, playingSecond, durationMinute, durationSecond);
    }

    private void endGesture() {
        // Only a progress drag seeks here; a volume drag has already applied each step while
        // dragging. touchState is not reset until the next onDown.
        if (touchState == STATE_PROGRESS) {
            loadingView.show();
            // The same offset that showProgress previewed, added to the live position as
            // milliseconds, without clamping.
            int currPosition = mediaPlayer.getCurrentPosition() + progressValue * 1000;
            mediaPlayer.seekTo(currPosition);
            mediaPlayer.start();
            isPause = false;
            updateTimeHandler.removeCallbacks(updateTimeRunnable);
            updateTimeHandler.postDelayed(updateTimeRunnable, UPDATE_DURATION);
            btmBar.enablePlayBtn();
            btmBar.setPlayStatus(true);
        }
        setHintVisible(false);
    }

    /**
     * A wider-than-tall video fills the screen width: 1920×1080 on a 1080 px wide screen gives a
     * height of 1080·1080/1920 = 607. A tall or square video fills the screen height instead, and
     * its width is scaled to match.
     */
    private void setFitToFillAspectRatio(final MediaPlayer mediaPlayer, final int videoWidth, final int videoHeight) {
        // 视频尺寸未知时（宽或高为0）不调整
        if (null != mediaPlayer && videoWidth > 0 && videoHeight > 0) {
            ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
            if (videoWidth > videoHeight) {
                layoutParams.width = screenWidth;
                layoutParams.height = videoHeight * screenWidth / videoWidth;
            } else {
                layoutParams.width = videoWidth * screenHeight / videoHeight;
                layoutParams.height = screenHeight;
            }
            surfaceView.setLayoutParams(layoutParams);
        }
    }

}
