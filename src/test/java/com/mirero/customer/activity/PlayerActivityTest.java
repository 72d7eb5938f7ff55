/*
 * Tests the non-DRM video path: the page's sdk playVideo starts PlayerActivity, which plays an
 * optional pre-roll ad and then hands over to a VideoFragment with the main video.
 * ShadowMediaPlayer is given each source's duration and prepare delay. Its create listener keeps
 * the newest MediaPlayer in player, so tests can check that player's data source and state.
 * Surfaces are created by hand in giveSurface, and idle advances the looper clock to drive the
 * player's once-a-second updates, timeouts and completion.
 */
package com.mirero.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirero.customer.PageBridge;
import com.mirero.customer.R;
import com.mirero.customer.fragment.VideoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** The page's sdk playVideo with isDrm false → PlayerActivity (pre-roll ad, then the video). */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    static final String AD = "http://media.example/ad.mp4";
    static final String URL = "http://media.example/movie.mp4";
    /**
     * Static, and overwritten on every creation, so after the ad hands over it refers to the
     * video's player, not the ad's.
     */
    static MediaPlayer player;
    private AudioManager audio;

    /** What a device would know of the media: the ad lasts 10.5 s, the video 2:05; each is ready 100 ms after prepareAsync. */
    @Before
    public void media() {
        // MediaInfo takes the duration and then the preparation delay, both in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AD), new MediaInfo(10500, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(125000, 100));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
    }

    private PlayerActivity open(String preRoll) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Starting from a known volume of 6 lets the mute test check that it drops to 0 and comes
        // back to 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        PageBridge.call(HybridPageTest.page(main), "playVideo", "{\"isDrm\":false,\"url\":\"" + URL + "\""
                + (preRoll == null ? "" : ",\"preRoll\":\"" + preRoll + "\"") + "}");
        return HybridPageTest.started(PlayerActivity.class);
    }

    /** The device creates the shown player's surface; the player's one-second poll then prepares and starts the media. */
    static void giveSurface(Activity activity) {
        ShadowLooper.idleMainLooper();
        SurfaceView view = activity.findViewById(R.id.surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Robolectric never creates surfaces itself, so every registered callback is called
        // directly; the 1100 ms then lets one full poll interval pass.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    static ShadowMediaPlayer.State state() {
        return shadowOf(player).getState();
    }

    @Test
    public void preRollPlaysFirstWithCountdownAndMuteThenTheVideo() {
        PlayerActivity activity = open(AD);
        giveSurface(activity);
        assertEquals(DataSource.toDataSource(AD), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, state());
        // The countdown shows whole seconds, so the 10.5 s ad reads as 10.
        assertEquals("10", text(activity, R.id.time_text));
        idle(3500); // three updates later: 7.5 s left
        assertEquals("7", text(activity, R.id.time_text));

        activity.findViewById(R.id.mute_btn).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.findViewById(R.id.mute_btn).performClick();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // 3.5 s plus 8 s is 11.5 s of looper time, past the end of the 10.5 s ad.
        idle(8000); // the ad ends
        // VideoFragment brings its own SurfaceView, which needs its own surfaceCreated before the
        // video prepares.
        giveSurface(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VideoFragment);
        assertEquals(DataSource.toDataSource(URL), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, state());
        // 125000 ms is 125 s, that is two minutes and five seconds.
        assertEquals("02:05", text(activity, R.id.video_time_tx));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backDuringTheAdFinishes() {
        PlayerActivity activity = open(AD);
        giveSurface(activity);
        activity.findViewById(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoWithoutPreRollPlaysWithItsBarsAndEndFinishes() {
        PlayerActivity activity = open(null);
        giveSurface(activity);
        assertEquals(DataSource.toDataSource(URL), shadowOf(player).getDataSource());
        assertEquals("02:05", text(activity, R.id.video_time_tx));

        View top = activity.findViewById(R.id.video_player_top_bar).findViewById(R.id.content);
        View bottom = activity.findViewById(R.id.video_player_botton_bar).findViewById(R.id.content);
        idle(3500); // the play's update and three more
        assertEquals(View.VISIBLE, bottom.getVisibility());
        idle(1000); // the fifth update
        // The bars hide after five updates, about a second apart, with no tap; tapping the surface
        // shows both again.
        assertEquals(View.INVISIBLE, top.getVisibility());
        assertEquals(View.INVISIBLE, bottom.getVisibility());
        activity.findViewById(R.id.surface_view).performClick();
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());

        ImageButton play = activity.findViewById(R.id.play_btn);
        // The icon shows pause while playing and play while paused.
        assertEquals(R.drawable.video_pause_btn, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, state());
        assertEquals(R.drawable.video_play_btn, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, state());
        assertEquals(R.drawable.video_pause_btn, shadowOf(play.getDrawable()).getCreatedFromResId());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Setting the progress doesn't seek by itself; the seek happens in onStopTrackingTouch, as
        // at the end of a drag.
        seekBar.setProgress(40);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        ShadowLooper.idleMainLooper();
        // Progress is a percentage of the duration: 40 × 125000 / 100 = 50000 ms.
        assertEquals(50000, player.getCurrentPosition()); // 40% of 2:05
        idle(1200); // the next update shows where playback went on from
        // 50 s plus the 1.2 s idled gives 51.2 s, shown truncated as 00:51.
        assertEquals("00:51", text(activity, R.id.play_time_tx));

        // About 74 s of video remain after the seek, so 80 s reaches completion, which finishes
        // the screen.
        idle(80000); // the video ends
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playerErrorFinishes() {
        // The error is scheduled 2 s into playback; 1.1 s after giveSurface the screen is still
        // open, and 2.5 s more passes the error.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(URL)).scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        PlayerActivity activity = open(null);
        giveSurface(activity);
        assertFalse(activity.isFinishing());
        idle(2500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoThatFailedToLoadLoadsAgainWhenTheScreenResumes() {
        // Preparing URL throws, so the screen is left with no playing video.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new java.io.IOException("unreachable"));
        PageBridge.call(HybridPageTest.page(Robolectric.buildActivity(MainActivity.class).setup().get()), "playVideo",
                "{\"isDrm\":false,\"url\":\"" + URL + "\"}");
        org.robolectric.android.controller.ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        giveSurface(screen.get());
        // resetStaticState also drops the media info and the create listener, so media() registers
        // them again before the retry.
        ShadowMediaPlayer.resetStaticState(); // the host answers again
        media();
        // The pause and resume are what trigger the new load; 200 ms covers the 100 ms prepare
        // delay.
        screen.pause().resume();
        idle(200);
        assertEquals(DataSource.toDataSource(URL), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, state());
    }

    /** The screen turns while the pre-roll plays: the restored ad still hands over to the video when it ends. */
    @Test
    public void preRollRestoredAfterRecreationStillLeadsToTheVideo() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PageBridge.call(HybridPageTest.page(main), "playVideo", "{\"isDrm\":false,\"url\":\"" + URL + "\",\"preRoll\":\"" + AD + "\"}");
        org.robolectric.android.controller.ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // recreate destroys and rebuilds the activity; the ad restored from saved state must be
        // the one that plays once the surface exists.
        controller.recreate();
        PlayerActivity activity = controller.get();
        giveSurface(activity);
        assertEquals(DataSource.toDataSource(AD), shadowOf(player).getDataSource());

        // 11000 ms is past the end of the 10.5 s ad.
        idle(11000); // the ad ends
        giveSurface(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VideoFragment);
        assertEquals(DataSource.toDataSource(URL), shadowOf(player).getDataSource());
    }
}
