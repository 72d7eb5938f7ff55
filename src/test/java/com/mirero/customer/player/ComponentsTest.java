package com.mirero.customer.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.mirero.customer.R;
import com.mirero.customer.view.component.MenuBar;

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

/** Job 22: the layout components VideoPlayer_seek and MenuBar. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private MediaPlayer player;

    @Test
    public void seekPlayerInflatesAndPlaysAUrl() {
        String url = "http://media.example/clip.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(61000, 100));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        VideoPlayer_seek view = new VideoPlayer_seek(activity, null);
        activity.setContentView(view);
        view.setParams(url, "Clip");

        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view.findViewById(R.id.surface_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        assertEquals("Clip", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("01:01", ((TextView) view.findViewById(R.id.video_time_tx)).getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.loading).findViewById(R.id.content).getVisibility());
    }

    @Test
    public void menuBarItemTapReportsItsPosition() {
        MenuBar bar = new MenuBar(activity, null);
        final List<Integer> positions = new ArrayList<>();
        bar.setListener(positions::add);
        bar.findViewById(R.id.thirdItem).performClick();
        bar.findViewById(R.id.secondItm).performClick();
        assertEquals(List.of(2, 1), positions);
    }
}
