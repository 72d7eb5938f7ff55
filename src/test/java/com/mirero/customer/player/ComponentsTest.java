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

/** Job 22: the components for layouts and callers: VideoPlayer_seek, MenuBar, DatePicker, MyToast and GpsManager. */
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

    @Test
    public void datePickerDoneReportsTheDateItWasSetTo() {
        final List<String> chosen = new ArrayList<>();
        DatePicker picker = new DatePicker();
        picker.showDatePopupWindow(activity, "Select Time", null, null, "cb");
        picker.setCurrentDate(DateUtil.strToDate("MM/dd/yyyy", "03/04/2027"));
        picker.setDatePickerListener((month, day, year, callBack) -> chosen.add(month + "/" + day + "/" + year + " " + callBack));
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.confirm_btn).performClick();
        assertEquals(List.of("03/04/2027 cb"), chosen);
        assertFalse(popup.isShowing());
    }

    @Test
    public void myToastShowsItsTextLongOrShort() {
        Toast toast = MyToast.makeText(activity, "Saved", Toast.LENGTH_LONG);
        assertEquals("Saved", ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals(Toast.LENGTH_SHORT, MyToast.makeText(activity, "Saved", 5).getDuration());
    }

    @Test
    public void gpsManagerStoresTheLastFixWhereThePagesReadIt() {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.9);
        fix.setLongitude(-77.03);
        shadowOf(locations).simulateLocation(fix);
        GpsManager.getInstance().getLocationInfo(activity);
        assertNull("no location permission, nothing stored", DataStorage.getInstance().getString(activity, "lat"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        GpsManager.getInstance().getLocationInfo(activity);
        assertEquals("38.9", DataStorage.getInstance().getString(activity, "lat"));
        assertEquals("-77.03", DataStorage.getInstance().getString(activity, "lng"));
    }
}
