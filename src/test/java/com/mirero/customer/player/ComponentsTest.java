/*
 * Robolectric tests that build the app's custom widgets and helpers inside a bare Activity and
 * check what a user or caller would see. The video tests register a clip with ShadowMediaPlayer
 * and catch each MediaPlayer created in the player field through a create listener. They then fire
 * the SurfaceView's callbacks by hand and advance the main looper so that the shadow's preparation
 * delay and any posted work run. The other tests tap views, read the shown PopupWindow from the
 * application shadow, or enable GPS and grant a location permission before calling the helper
 * under test.
 */
package com.mirero.customer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mirero.customer.R;
import com.mirero.customer.utils.DataStorage;
import com.mirero.customer.utils.DatePicker;
import com.mirero.customer.utils.DateUtil;
import com.mirero.customer.utils.GpsManager;
import com.mirero.customer.view.component.MenuBar;
import com.mirero.customer.view.component.MyToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The components for layouts and callers: VideoPlayer_seek, MenuBar, DatePicker, MyToast and GpsManager. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    /**
     * Built through create, start and resume so views can be attached; JUnit makes a new instance
     * per test method, so every test gets its own Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Set by the ShadowMediaPlayer create listener, so it holds the MediaPlayer created last;
     * tests read its shadow for state and data source.
     */
    private MediaPlayer player;

    @Test
    public void seekPlayerInflatesAndPlaysAUrl() {
        // Registers the clip with a 61000 ms duration and a 100 ms preparation delay;
        // ShadowMediaPlayer refuses a data source it has no info or exception for, and the 61000
        // ms is what the 01:01 below is made of.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(61000, 100));
        // Set before the view exists, so the player the view creates is caught.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        VideoPlayer_seek view = new VideoPlayer_seek(activity, null);
        activity.setContentView(view);
        view.setParams(CLIP, "Clip");

        // No real surface is made under Robolectric, so every callback registered on the fake
        // holder is told surfaceCreated directly.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view.findViewById(R.id.surface_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // Runs the main-looper tasks due within 1.1 s of fake time, well past the 100 ms
        // preparation delay.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(CLIP), shadowOf(player).getDataSource());
        assertEquals("Clip", ((TextView) view.findViewById(R.id.title)).getText().toString());
        // 61000 ms is 61 s, shown as minutes and seconds: 01:01.
        assertEquals("01:01", ((TextView) view.findViewById(R.id.video_time_tx)).getText().toString());
        // The content of the included loading layout is hidden once playback runs.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.loading).findViewById(R.id.content).getVisibility());
    }

    @Test
    public void menuBarItemTapReportsItsPosition() {
        MenuBar bar = new MenuBar(activity, null);
        final List<Integer> positions = new ArrayList<>();
        // The method reference adds each reported index to the list in the order the taps happen.
        bar.setListener(positions::add);
        bar.findViewById(R.id.thirdItem).performClick();
        bar.findViewById(R.id.secondItm).performClick();
        // Indices are zero-based: the third item reports 2 and the second reports 1, in tap order.
        assertEquals(List.of(2, 1), positions);
    }

    @Test
    public void datePickerDoneReportsTheDateItWasSetTo() {
        final List<String> chosen = new ArrayList<>();
        DatePicker picker = new DatePicker();
        // Shown with both limits null; the last argument comes back unchanged as the listener's
        // callBack value.
        picker.showDatePopupWindow(activity, "Select Time", null, null, "cb");
        picker.setCurrentDate(DateUtil.strToDate("MM/dd/yyyy", "03/04/2027"));
        // The listener is set after the popup is shown and still receives the confirm click below;
        // month and day arrive zero-padded, as the expected 03/04 shows.
        picker.setDatePickerListener((month, day, year, callBack) -> chosen.add(month + "/" + day + "/" + year + " " + callBack));
        // The picker's popup, found as the last PopupWindow the application shadow saw shown.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.confirm_btn).performClick();
        assertEquals(List.of("03/04/2027 cb"), chosen);
        // Confirming also dismisses the popup.
        assertFalse(popup.isShowing());
    }

    @Test
    public void myToastShowsItsTextLongOrShort() {
        Toast toast = MyToast.makeText(activity, "Saved", Toast.LENGTH_LONG);
        assertEquals("Saved", ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        // A duration that is not LENGTH_LONG, 5 here, comes out as LENGTH_SHORT.
        assertEquals(Toast.LENGTH_SHORT, MyToast.makeText(activity, "Saved", 5).getDuration());
    }

    @Test
    public void gpsManagerStoresTheLastFixWhereThePagesReadIt() {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.9);
        fix.setLongitude(-77.03);
        // The simulated fix becomes the GPS provider's last known location in the LocationManager
        // shadow.
        shadowOf(locations).simulateLocation(fix);
        GpsManager.getInstance().getLocationInfo(activity);
        // With no location permission granted, getLocationInfo leaves the lat key unset, so
        // getString gives null.
        assertNull("no location permission, nothing stored", DataStorage.getInstance().getString(activity, "lat"));

        // Only the coarse permission is granted, and that is enough for the fix to be stored.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        GpsManager.getInstance().getLocationInfo(activity);
        // The coordinates are stored as their decimal strings, 38.9 and -77.03.
        assertEquals("38.9", DataStorage.getInstance().getString(activity, "lat"));
        assertEquals("-77.03", DataStorage.getInstance().getString(activity, "lng"));
    }

    /**
     * Used both as the URL that is played and, through DataSource.toDataSource, as the key its
     * media info is registered under.
     */
    private static final String CLIP = "http://media.example/clip.mp4";

    /** The view shown and given url; the device then creates its surface and the player's poll prepares the 61 s clip in 100 ms. */
    private VideoPlayer_seek shown(VideoPlayer_seek view, String url) {
        // Always registers CLIP, whatever url is passed; any other url needs its own registration
        // or exception first, as the failed-load test does.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(61000, 100));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        activity.setContentView(view);
        // Parameters are given before the surface exists; the surface callbacks follow.
        view.setParams(url, "Clip");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view.findViewById(R.id.surface_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        return view;
    }

    /** A finger dragged across the video from x to x + dx. */
    private static void swipe(View view, float x, float dx) {
        long t = android.os.SystemClock.uptimeMillis();
        // Four points 20 ms apart: down at x, a move to halfway, a move to the end and the lift
        // there, with y fixed at 100. For x 100 and dx 120 the points are 100, 160, 220 and 220.
        float[] xs = {x, x + dx / 2, x + dx, x + dx};
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE,
                android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, actions[i], xs[i], 100, 0));
    }

    @Test
    public void seekPlayerBuiltInCodePlaysAUrl() {
        // The same checks through the one-argument constructor, with no attribute set.
        VideoPlayer_seek view = shown(new VideoPlayer_seek(activity), CLIP);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals("Clip", ((TextView) view.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void seekPlayerSeekWhilePlayingKeepsTheBarsFiveUpdates() {
        VideoPlayer_seek view = shown(new VideoPlayer_seek(activity, null), CLIP);
        android.widget.SeekBar seekBar = view.findViewById(R.id.seekbar);
        seekBar.setProgress(40);
        // setProgress alone does not tell the listener that a drag ended, so onStopTrackingTouch
        // is called on it directly, as a lifted finger would cause.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS); // the play's update, the seek's and two more
        // The bottom bar is still shown 2.5 s after the seek.
        assertEquals(View.VISIBLE, view.findViewById(R.id.video_player_botton_bar).findViewById(R.id.content).getVisibility());
    }

    @Test
    public void seekPlayerLoadsAnotherUrlAfterOneFailedToLoad() {
        String bad = "http://media.example/missing.mp4";
        // Setting this data source makes ShadowMediaPlayer throw the given IOException, so the
        // first load fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new java.io.IOException("unreachable"));
        VideoPlayer_seek view = shown(new VideoPlayer_seek(activity, null), bad);
        view.setParams(CLIP, "Clip");
        // 200 ms covers the clip's 100 ms preparation delay.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // player is the last MediaPlayer created, so these checks read the one now given CLIP.
        assertEquals(DataSource.toDataSource(CLIP), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void seekPlayerIgnoresASwipeAfterStop() {
        VideoPlayer_seek view = shown(new VideoPlayer_seek(activity, null), CLIP);
        view.stop();
        swipe(view.findViewById(R.id.surface_view), 100, 120);
        // After stop, the drag does not bring up the seek hint.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.video_hint_layout).getVisibility());
    }

    @Test
    public void seekPlayerSwipeWhilePausedPlaysOnFromTheNewPlace() {
        VideoPlayer_seek view = shown(new VideoPlayer_seek(activity, null), CLIP);
        // Tapping play on a started clip pauses it.
        view.findViewById(R.id.play_btn).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        swipe(view.findViewById(R.id.surface_view), 100, 120); // 30 s forward: 60 px past where the drag turned horizontal
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals("00:31", ((TextView) view.findViewById(R.id.play_time_tx)).getText().toString());
    }

    @Test
    public void datePickerWithoutLimitsReportsTheMonthItShows() {
        final List<String> chosen = new ArrayList<>();
        DatePicker picker = new DatePicker();
        // No current date is set this time, so the reported date is the one the picker starts at.
        picker.showDatePopupWindow(activity, "Select Time", null, null, "cb");
        picker.setDatePickerListener((month, day, year, callBack) -> chosen.add(month + "/" + day + "/" + year));
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.confirm_btn).performClick();
        // With no limits, the picker reports December 31 of the current year, which is read from
        // Calendar when the test runs.
        assertEquals(List.of("12/31/" + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)), chosen);
    }
}
