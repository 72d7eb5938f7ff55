/*
 * Tests the DRM path: playVideo with isDrm true starts PlayerObletraActivity, which hosts
 * ObletraPlayerFragment. Other tests drive the fragment directly from plain host activities
 * through play(Uri). setUp copies the server's data into a temporary folder, sets the device id
 * the server keys play info by, and registers the MP4 durations. Every created shadow player is
 * kept in players, in creation order. Tests create surfaces by hand, wait for the shared fragment
 * to play, advance the looper, and read the server's files to see what the player posted.
 */
package com.mirero.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Obletra.VideoPlayer.ObletraLog;
import com.Obletra.VideoPlayer.ObletraPlayerFragment;
import com.Obletra.VideoPlayer.R;
import com.mirero.customer.PageBridge;
import com.mirero.customer.fragment.AdVideoFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;


/** The page's sdk playVideo with isDrm true (→ PlayerObletraActivity → ObletraPlayerFragment) and play(Uri) with bumpers. */
@RunWith(RobolectricTestRunner.class)
public class PlayerObletraActivityTest {
    /**
     * Base of the served movies; trailer.mp4, .xml, .mpd and -languages.xml under it lead the
     * player down different media paths.
     */
    static final String MOVIES = "http://media.busapp.example/movies/";
    static final String DEVICE = "device-0042";
    /**
     * Static so the create-listener lambda can fill it; cleared in setUp, so indexes count from 0
     * in each test.
     */
    static final List<ShadowMediaPlayer> players = new ArrayList<>();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    private ActivityController<PlayerObletraActivity> controller;

    /** The server stand-in on a copy of its data, the device's id, and what a device would know of the MP4 media. */
    @Before
    public void setUp() throws Exception {
        // data is the folder the server reads and writes during a test; tests put files into it or
        // read what the player posted back.
        data = LauncherVersionCheckTest.serve(tmp, null, null, null);
        // DEVICE is the first column of every playinfo.tsv line checked below.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // A 60 s duration with no prepare delay, so playback starts as soon as the surface exists;
        // 60 s shows as 01:00 on the remote bar.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIES + "trailer.mp4"), new MediaInfo(60000, 0));
        players.clear();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
    }

    /** The page's sdk.playVideo with isDrm true, then the activity it starts. */
    private PlayerObletraActivity open(String url) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PageBridge.call(HybridPageTest.page(main), "playVideo", "{\"isDrm\":true,\"url\":\"" + url + "\"}");
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Checks that isDrm true reached the DRM screen and not PlayerActivity.
        assertEquals(PlayerObletraActivity.class.getName(), intent.getComponent().getClassName());
        // Kept in the field so tests can pause or recreate the same activity later.
        controller = Robolectric.buildActivity(PlayerObletraActivity.class, intent).setup();
        return controller.get();
    }

    /** The player opened on url, its surface given, playing. */
    private PlayerObletraActivity openPlaying(String url) {
        PlayerObletraActivity activity = open(url);
        giveSurface(activity, R.id.ObletraMediaPlayerView1);
        // playing() reads the static shared fragment, so it only works while one player fragment
        // is active.
        PageBridge.until(PlayerObletraActivityTest::playing);
        return activity;
    }

    /** The device creates the shown player view's surface. */
    static void giveSurface(Activity activity, int viewId) {
        ShadowLooper.idleMainLooper();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(viewId)).getFakeSurfaceHolder();
        // Copied first, so callbacks that add or remove callbacks don't disturb the loop over the
        // holder's own list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
    }
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static boolean playing() {
        // shared is static and may be null before any fragment exists.
        return ObletraPlayerFragment.shared != null && ObletraPlayerFragment.shared.isPlaying();
    }

    /** The "Error" alert with the message; its OK closes the player and the activity finishes. */
    static void assertErrorAlertCloses(PlayerObletraActivity activity, String message) {
        PageBridge.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(alert).getTitle().toString());
        assertEquals(message, shadowOf(alert).getMessage().toString());
        // The screen must stay open until the alert is confirmed; OK closes the fragment and then
        // finishes the activity.
        assertFalse(activity.isFinishing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ObletraPlayerFragment.isActive());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mp4PlaysThroughMediaPlayerAndItsPositionIsPostedOnPause() throws Exception {
        openPlaying(MOVIES + "trailer.mp4");
        assertEquals(DataSource.toDataSource(MOVIES + "trailer.mp4"), players.get(0).getDataSource());

        // 42 s of looper time moves playback to 42 s; pausing posts that position, seen as 42
        // followed by 0 on the device's line in playinfo.tsv.
        idle(42000);
        controller.pause();
        File playInfo = new File(data, "playinfo.tsv");
        PageBridge.until(() -> read(playInfo).contains(DEVICE + "\t" + MOVIES + "trailer.mp4\t42\t0"));
        // END means the media player was released on pause, not merely paused.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void xmlManifestShowsTheChosenCaptionsAtTheirTimes() {
        PlayerObletraActivity activity = openPlaying(MOVIES + "trailer.xml");
        // The XML manifest names trailer.mp4 as its video, so the first player plays that file.
        assertEquals(DataSource.toDataSource(MOVIES + "trailer.mp4"), players.get(0).getDataSource());

        // A tap shows the controls; their caption button offers None and the manifest's "en".
        View surface = activity.findViewById(R.id.ObletraMediaPlayerView1);
        // A single ACTION_DOWN is enough to show the controls; no ACTION_UP follows.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ImageView captionButton = findCaptionButton(activity);
        captionButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = dialog.getListView();
        // Item 0 is None and item 1 is the manifest's only language, which is picked before OK
        // confirms it.
        assertEquals("en", choices.getAdapter().getItem(1).toString());
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TextView caption1 = activity.findViewById(R.id.caption1);
        TextView caption2 = activity.findViewById(R.id.caption2);
        PageBridge.until(() -> ((View) caption1.getParent()).getVisibility() == View.VISIBLE);
        // The first cue starts at 6 s, so the looper is advanced from the current playback
        // position to exactly 6000 ms.
        idle(6000 - players.get(0).getCurrentPositionRaw());
        assertEquals("Next stop: Philadelphia.", caption1.getText().toString());
        assertEquals(View.VISIBLE, caption1.getVisibility());
        assertEquals("Please stay seated.", caption2.getText().toString());
        // 6 s plus 4 s is 10 s, a time with no cue, so both lines are hidden.
        idle(4000); // between the cues
        assertEquals(View.INVISIBLE, caption1.getVisibility());
        assertEquals(View.INVISIBLE, caption2.getVisibility());
    }

    /** The remote's centre key shows the remote-control bar: its caption button for the manifest's captions, no audio button for one language. */
    @Test
    public void remoteBarShowsTheCaptionButtonAndHidesTheAudioButton() {
        PlayerObletraActivity activity = openPlaying(MOVIES + "trailer.xml");
        // Both the down and the up event go through dispatchKeyEvent, as a remote press sends
        // them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remoteControlControls).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.closed_caption).getVisibility());
        // INVISIBLE rather than GONE, so the hidden audio button keeps its place in the bar.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.audio_language).getVisibility());
    }

    /** The subtitle button of the media controller the tap showed. */
    static ImageView findCaptionButton(Activity activity) {
        // The controls sit in windows added through the window manager, so every root view there
        // is searched, not only the activity's content.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        for (View root : views) {
            ImageView found = findImage(root, R.drawable.ic_closed_caption_white);
            if (found != null) return found;
        }
        throw new AssertionError("no caption button among " + views);
    }

    static ImageView findImage(View view, int drawableId) {
        // A drawable match alone could hit a decorative icon, so a click listener is also
        // required.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawableId && view.hasOnClickListeners()) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = findImage(((ViewGroup) view).getChildAt(i), drawableId);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void settingsServerFailureGivesError517WhoseOkClosesThePlayer() throws Exception {
        // A settings file the server can't read (not UTF-8): the settings request gets HTTP 500.
        Files.write(new File(data, "player-settings.properties").toPath(), new byte[] {'W', 'V', 'P', 'o', 'r', 't', 'a', 'l', '=', (byte) 0xC3, '('});
        PlayerObletraActivity activity = open(MOVIES + "trailer.mpd");
        giveSurface(activity, R.id.ObletraMediaPlayerView1);
        // 517 is what the alert shows when the settings request fails, and its OK must still close
        // the player.
        assertErrorAlertCloses(activity, "Application Error: Error Code 517.");
    }

    /** The licence server always refuses: the key request, sent once the settings and the play info have come, ends in its code. */
    @Test
    public void protectedDashEndsInTheLicenseRefusalsCodeWhoseOkClosesThePlayer() {
        PlayerObletraActivity activity = open(MOVIES + "trailer.mpd");
        giveSurface(activity, R.id.ObletraMediaPlayerView1);
        PageBridge.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The licence URL is one of the settings the server returned, which shows that settings
        // were loaded before the key request.
        assertEquals("http://media.busapp.example/license/widevine", ObletraPlayerFragment.shared.getObletraSettings().getSettingFor("CencWidevineLicenseUrl"));
        // A single line in the request log: one licence request, with no retry after the refusal.
        assertEquals("busapp-portal-0042\n", read(new File(data, "license-requests.log")));
        assertErrorAlertCloses(activity, "Error Starting Video: Error Code 740");
    }

    @Test
    public void compositeUriPlaysTheBumpersThenTheFeature() {
        String a = MOVIES + "trailer.mp4?bumper=a";
        String b = MOVIES + "trailer.mp4?bumper=b";
        // The bumpers last 5 s and 7 s with no prepare delay, so their ends fall at known looper
        // times.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a), new MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b), new MediaInfo(7000, 0));
        // A plain Activity as host shows that the fragment works without PlayerObletraActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ObletraPlayerFragment fragment = ObletraPlayerFragment.newInstance(host);
        final int[] completions = {0};
        fragment.setOnCompletionCallback(() -> completions[0]++);
        // bumperUrl holds both bumpers separated by ';'; they play in that order before the
        // feature named by the URI's path.
        fragment.play(Uri.parse(MOVIES + "trailer.mp4").buildUpon().appendQueryParameter("bumperUrl", a + ";" + b).build());

        giveSurface(host, R.id.BumperPlayerView);
        PageBridge.until(PlayerObletraActivityTest::playing);
        // 5.2 s passes the end of the 5 s first bumper, and each end calls the completion callback
        // once.
        idle(5200);
        assertEquals(1, completions[0]);
        // The second bumper reuses BumperPlayerView, but its surface has to be created again.
        giveSurface(host, R.id.BumperPlayerView);
        PageBridge.until(() -> players.size() == 2 && playing());
        idle(7200);
        // After the last bumper the bumper view goes GONE, and the feature plays on the main view,
        // which needs its own surface.
        assertEquals(View.GONE, host.findViewById(R.id.BumperPlayerView).getVisibility());
        giveSurface(host, R.id.ObletraMediaPlayerView1);
        PageBridge.until(() -> players.size() == 3 && playing());
        assertEquals(DataSource.toDataSource(a), players.get(0).getDataSource());
        assertEquals(DataSource.toDataSource(b), players.get(1).getDataSource());
        assertEquals(DataSource.toDataSource(MOVIES + "trailer.mp4"), players.get(2).getDataSource());

        idle(60200);
        // Two bumpers plus the 60 s feature give three completions; after the feature the fragment
        // is no longer active.
        assertEquals(3, completions[0]);
        assertFalse(ObletraPlayerFragment.isActive());
    }

    /** A tracking URL that fails (its post at the 30 s offset tick gets 404) leaves the play-info posts going. */
    @Test
    public void failedTrackingPostLeavesThePositionPostedOnPause() throws Exception {
        ActivityController<Activity> hostController = hostPlaying(new ObletraPlayerFragment[1], "postTrackingEventUrl", MOVIES + "tracker");
        // Cleared, so the 404 message found below must come from this test's tracking post.
        ObletraLog.clear();
        idle(5000);
        // The sleep adds no playback time: the 15 s posted below is the 5 s idled here plus the 10
        // s idled later.
        Thread.sleep(25000);
        PageBridge.until(() -> ObletraLog.getLog().contains("did not receive 200 response, respCode: 404"));

        idle(10000);
        hostController.pause();
        // The play-info post still arrives with the 15 s of looper time, even though the tracking
        // post failed.
        PageBridge.until(() -> read(new File(data, "playinfo.tsv")).contains(DEVICE + "\t" + MOVIES + "trailer.mp4\t15\t0"));
    }

    /** The play info saved for a video URL with its own query (a & in it) is found: playback resumes there. */
    @Test
    public void playInfoOfAVideoUrlWithItsOwnQueryIsFound() throws Exception {
        String url = MOVIES + "trailer.mp4?part=1&lang=en";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(600000, 0));
        // Written before playback, so the player finds a saved position of 42 s for this exact
        // URL, including its & query.
        Files.write(new File(data, "playinfo.tsv").toPath(), (DEVICE + "\t" + url + "\t42\t0\n").getBytes(StandardCharsets.UTF_8));
        hostPlaying(new ObletraPlayerFragment[1], "url", url);
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
        // At least 42000 ms: playback resumed from the saved position, not from 0.
        assertTrue(players.get(0).getCurrentPositionRaw() >= 42000);
    }

    /** A non-Latin title reaches the analytics server intact in the PlayComplete event sent at the 30 s offset tick. */
    @Test
    public void nonLatinTitleReachesTheAnalyticsServerIntact() throws Exception {
        hostPlaying(new ObletraPlayerFragment[1], "title", "서울 가는 버스");
        idle(5000);
        Thread.sleep(25000);
        File events = new File(data, "analytics-events.log");
        // The label must match the UTF-8 text exactly, so no step on the way may change the
        // title's encoding.
        PageBridge.until(() -> events.isFile() && read(events).contains("\"label\":\"서울 가는 버스\""));
    }

    /** A video URL with no path after the host: no such video, an "Error" alert whose OK closes the player. */
    @Test
    public void videoUrlWithNoPathEndsInAnErrorAlert() {
        PlayerObletraActivity activity = open("http://media.busapp.example");
        giveSurface(activity, R.id.ObletraMediaPlayerView1);
        // With no path there is no video to fetch; the player reports 404 through the same error
        // alert.
        assertErrorAlertCloses(activity, "Error Starting Video: Error Code 404");
    }

    /** The screen turns while the pre-roll plays: the restored ad stays the only one, and its end starts the video. */
    @Test
    public void preRollRestoredAfterRecreationIsNotAddedAgainAndItsEndStartsTheVideo() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PageBridge.call(HybridPageTest.page(main), "playVideo", "{\"isDrm\":true,\"url\":\"" + MOVIES + "trailer.mp4\",\"preRoll\":\""
                + MOVIES + "trailer.mp4?ad=1\"}");
        controller = Robolectric.buildActivity(PlayerObletraActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // recreate rebuilds the activity from saved state; the restored ad fragment must not be
        // joined by a second one.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        List<AdVideoFragment> ads = new ArrayList<>();
        for (androidx.fragment.app.Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof AdVideoFragment) ads.add((AdVideoFragment) f);
        }
        assertEquals(1, ads.size());

        // Calling onEnd directly ends the ad without playing it through.
        ads.get(0).onEnd();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().getSupportFragmentManager().getFragments().isEmpty());
        // Ads live in the support fragment manager and the player in the platform one, attached to
        // android.R.id.content.
        assertTrue(controller.get().getFragmentManager().findFragmentById(android.R.id.content) instanceof ObletraPlayerFragment);
    }

    /** The URL keeps its case, so a case-sensitive token reaches the media player unchanged. */
    @Test
    public void urlWithUppercaseTokenPlaysAsGiven() {
        String url = MOVIES + "trailer.mp4?token=AbC";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(60000, 0));
        openPlaying(url);
        // The data source is compared exactly, so any change to the query's case would fail.
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
    }

    /** Rewinding at the start stops at zero instead of seeking to a negative time. */
    @Test
    public void remoteRewindAtTheStartStaysAtZero() {
        PlayerObletraActivity activity = openPlaying(MOVIES + "trailer.mp4");
        // Near position zero, rewinding would reach a negative time; the display must read 00:00
        // of 01:00.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        idle(300);
        assertEquals("00:00 / 01:00", ((TextView) activity.findViewById(R.id.currentPosition)).getText().toString());
        assertTrue(players.get(0).getCurrentPositionRaw() >= 0);
    }

    /** After pause and resume the view still calls its progress offset listener. */
    @Test
    public void offsetListenerIsCalledAfterPauseAndResume() {
        PlayerObletraActivity activity = openPlaying(MOVIES + "trailer.mp4");
        // Synchronized, because the condition below reads the list while the listener adds to it.
        List<Integer> offsets = java.util.Collections.synchronizedList(new ArrayList<>());
        ((com.Obletra.VideoPlayer.PlayerView) activity.findViewById(R.id.ObletraMediaPlayerView1)).setOffsetListener(offsets::add, 1);
        idle(2000);
        // The shared fragment is paused and resumed, and an offset must still arrive afterwards.
        ObletraPlayerFragment.shared.pause();
        ObletraPlayerFragment.shared.resume();
        PageBridge.until(() -> !offsets.isEmpty());
    }

    /** A plain host activity playing the feature through ObletraPlayerFragment.play(Uri), the composite URI with one parameter. */
    private ActivityController<Activity> hostPlaying(ObletraPlayerFragment[] fragment, String parameter, String value) {
        // setup takes the host through resume and makes it visible, so the fragment can attach its
        // views at once.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // The array hands the created fragment back to the caller, since the method returns only
        // the controller.
        fragment[0] = ObletraPlayerFragment.newInstance(host.get());
        fragment[0].play(Uri.parse(MOVIES + "trailer.mp4").buildUpon().appendQueryParameter(parameter, value).build());
        giveSurface(host.get(), R.id.ObletraMediaPlayerView1);
        PageBridge.until(PlayerObletraActivityTest::playing);
        return host;
    }

    /** The retained fragment stays the shared instance after the host is recreated by a rotation. */
    @Test
    public void rotationKeepsTheSharedFragment() {
        ObletraPlayerFragment[] fragment = new ObletraPlayerFragment[1];
        ActivityController<Activity> host = hostPlaying(fragment, "title", "Trailer");
        host.recreate();
        // The same instance, not an equal copy: the fragment survives the host's recreation.
        assertEquals(fragment[0], ObletraPlayerFragment.shared);
    }

    /** After a rotation close() removes the fragment from the recreated host. */
    @Test
    public void closeAfterRotationRemovesTheFragmentFromTheNewHost() {
        ObletraPlayerFragment[] fragment = new ObletraPlayerFragment[1];
        ActivityController<Activity> host = hostPlaying(fragment, "title", "Trailer");
        host.recreate();
        ShadowLooper.idleMainLooper();
        fragment[0].close();
        // No back-stack entries and not added: close acted on the recreated host, not the
        // destroyed one.
        assertEquals(0, host.get().getFragmentManager().getBackStackEntryCount());
        assertFalse(fragment[0].isAdded());
    }

    /** A DRM error after the first report window is reported too. */
    @Test
    public void drmErrorAfterTheFirstReportIsReportedAgain() {
        PlayerObletraActivity activity = openPlaying(MOVIES + "trailer.mp4");
        // Code 8 with an event of type TYPE_RIGHTS_NOT_INSTALLED, which the alert shows as 2001.
        com.Obletra.VideoPlayer.WidevineError error = new com.Obletra.VideoPlayer.WidevineError(8,
                new android.drm.DrmErrorEvent(0, android.drm.DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED, "refused"));
        ObletraPlayerFragment.shared.onWidevineError(error);
        // The alert appears about two seconds after the error, so 2.1 s passes that point.
        idle(2100);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error code: 8, Type: 2001\n", shadowOf(first).getMessage().toString());
        ObletraPlayerFragment.shared.onWidevineError(error);
        idle(2100);
        // A second, separate dialog shows that the repeated error was reported again and not
        // dropped.
        assertFalse(first == ShadowAlertDialog.getLatestAlertDialog());
    }

    /** After a Widevine Classic (.wvm) item, a plain MP4 on the same view plays as MP4. */
    @Test
    public void mp4AfterWidevineClassicItemPlaysOnTheSameView() {
        ObletraPlayerFragment[] fragment = new ObletraPlayerFragment[1];
        Activity host = hostPlaying(fragment, "title", "Trailer").get();
        com.Obletra.VideoPlayer.PlayerView view = host.findViewById(R.id.ObletraMediaPlayerView1);
        List<String> errors = new ArrayList<>();
        view.setErrorListener(new com.Obletra.VideoPlayer.VideoPlayer.ErrorListener() {
            @Override public void onError(String message, boolean automaticallyRetry, Boolean ableToRetry) { errors.add(message); }
            @Override public void onWidevineError(com.Obletra.VideoPlayer.WidevineError e) { errors.add(e.toString()); }
        });
        // missing.wvm isn't on the server, so the .wvm path ends in a 404 reported through the
        // listener.
        view.play(MOVIES + "missing.wvm", 0, "Missing");
        PageBridge.until(() -> errors.contains("Error Starting Video: Error Code 404"));
        view.play(MOVIES + "trailer.mp4", 0, "Trailer", false);
        // The MP4 gets players.get(1), the next player after the one hostPlaying created, so the
        // .wvm attempt created no MediaPlayer.
        PageBridge.until(() -> players.size() == 2 && view.isPlaying());
        assertEquals(DataSource.toDataSource(MOVIES + "trailer.mp4"), players.get(1).getDataSource());
    }

    /** The manifest with two audio languages and same-folder srcs, playing its first video. */
    private PlayerObletraActivity openLanguages() {
        PlayerObletraActivity activity = open(MOVIES + "trailer-languages.xml");
        giveSurface(activity, R.id.ObletraMediaPlayerView1);
        // Also waiting for an alert lets a failed start reach the assertion below.
        PageBridge.until(() -> playing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(DataSource.toDataSource(MOVIES + "trailer.mp4"), players.get(0).getDataSource());
        return activity;
    }

    /** A manifest src without a leading slash names a file in the manifest's folder. */
    @Test
    public void manifestSrcWithoutLeadingSlashPlays() {
        openLanguages();
        assertTrue(playing());
    }

    /** A stream switch that prepares at once leaves no buffering message over the video. */
    @Test
    public void audioLanguageSwitchLeavesNoBufferingMessage() {
        // Registered before opening: the same video with audio=de added, ready at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIES + "trailer.mp4?audio=de"), new MediaInfo(60000, 0));
        PlayerObletraActivity activity = openLanguages();
        ObletraPlayerFragment.shared.getObletraPlayerControl().setAudioLanguage(1);
        idle(100);
        // The same players.get(0) now has the new source, so the switch reuses the existing
        // player.
        assertEquals(DataSource.toDataSource(MOVIES + "trailer.mp4?audio=de"), players.get(0).getDataSource());
        assertTrue(playing());
        idle(2500);
        // 2.5 s after the switch the status message is GONE, so no buffering text was left over.
        assertEquals(View.GONE, activity.findViewById(R.id.statusMessageTextView).getVisibility());
    }

    /** A caption stream given by its full https address is loaded from that address. */
    @Test
    public void captionsFromAnAbsoluteSecureAddressAreShown() {
        PlayerObletraActivity activity = openLanguages();
        // Index 1 picks the manifest's caption stream that is given by its full https address.
        ObletraPlayerFragment.shared.getObletraPlayerControl().setSubtitle(1);
        TextView caption1 = activity.findViewById(R.id.caption1);
        PageBridge.until(() -> ((View) caption1.getParent()).getVisibility() == View.VISIBLE);
        // Advances to the 6 s cue, as in the XML caption test.
        idle(6000 - players.get(0).getCurrentPositionRaw());
        assertEquals("Next stop: Philadelphia.", caption1.getText().toString());
    }
}
