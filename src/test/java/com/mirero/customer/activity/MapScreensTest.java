/*
 * Drives the three map screens the web page opens, the station picker, the single-station view and
 * the bus tracker, end to end under Robolectric. Each test boots MainActivity and has the page
 * call an sdk method with JSON. open() then builds the activity that MainActivity started from the
 * captured intent. Play services are absent, so the test calls onMapReady itself with MapDouble's
 * recording map and checks the pins, camera moves and polylines it records. The tracker tests need
 * the stub server, started once for the class, which answers the schedule requests.
 */
package com.mirero.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mirero.customer.PageBridge;
import com.mirero.customer.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import stubserver.StubServer;

/**
 * The map screens the page opens through sdk. The test plays Google Play services' part
 * (not on these machines): it hands each screen's onMapReady a recording GoogleMap (MapDouble).
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
    /**
     * The three station coordinates used in the payloads; LatLng equality is by value, so they
     * compare directly with the positions MapDouble records.
     */
    private static final LatLng PENN = new LatLng(40.7506, -73.9935);
    private static final LatLng UNION = new LatLng(38.8973, -77.0063);
    private static final LatLng PHILLY = new LatLng(39.9557, -75.182);

    @BeforeClass
    public static void server() {
        // Started once, before any activity exists; serves the files under stubs/server/data, from
        // which the tracker's route schedules such as R-1001 and R-1002 are read.
        StubServer.start(new File("stubs/server/data"));
    }

    @Test
    public void stationPickerMarksTheGivenStationAndTheChosenOneGoesBackToThePage() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WebView page = HybridPageTest.page(main.get());
        // A station's time is minutes after midnight: 570 becomes 09:30 AM, 600 becomes 10:00 AM
        // and 780 becomes 01:00 PM in the rows asserted below; locationId '2' preselects Union
        // Station.
        StationMapActivity picker = open(main, page, "openStationMapView", "{'type':'1','locationId':'2','locations':["
                + "{'id':'1','stationName':'Penn Station','time':570,'latitude':40.7506,'longitude':-73.9935,'address':'7th Ave'},"
                + "{'id':'2','stationName':'Union Station','time':600,'latitude':38.8973,'longitude':-77.0063,'address':'50 Massachusetts Ave'},"
                + "{'id':'3','stationName':'30th Street','time':780,'latitude':39.9557,'longitude':-75.182,'address':'2955 Market St'}]}");
        MapDouble map = new MapDouble();
        // Called only after open(), so the list already exists when the map callback adds a pin
        // for each parsed location.
        picker.onMapReady(map.map);

        assertEquals("Select pick up location", text(picker, R.id.tv_station_title));
        ListView list = picker.findViewById(R.id.listView);
        assertEquals(Arrays.asList("09:30 AM Penn Station", "10:00 AM Union Station", "01:00 PM 30th Street"), rows(list));
        // marks reads each row's check icon, so [false, true, false] shows that locationId '2'
        // selected the second row.
        assertEquals(Arrays.asList(false, true, false), marks(list));
        assertEquals(Arrays.asList(PENN, UNION, PHILLY), positions(map));
        // Each pin's tag is its station id, which ties marker clicks back to list rows.
        assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(map.pins.get(0).tag, map.pins.get(1).tag, map.pins.get(2).tag));
        assertTrue(map.pins.get(1).infoShown);
        assertEquals("Union Station", text(picker.getInfoWindow(map.pins.get(1).marker), R.id.tv_name));
        // The camera first zooms to 16, then centres on the selected station, then fits every
        // station. The bounds run from Union's south-west corner to Penn's north-east corner, with
        // Philadelphia between them and 200 px padding.
        assertEquals(Arrays.asList("zoomTo [16.0]", "newLatLng [" + UNION + "]",
                "newLatLngBounds [" + new LatLngBounds(new LatLng(38.8973, -77.0063), new LatLng(40.7506, -73.9935)) + ", 200]"),
                map.camera);

        picker.onMarkerClick(map.pins.get(0).marker);
        // The selection change is posted to the main looper, so the rows update only after it
        // runs.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(true, false, false), marks(list));

        // A row click moves the check, recentres on that station without a new bounds fit, and
        // opens that pin's info window.
        shadowOf(list).performItemClick(2);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(false, false, true), marks(list));
        assertEquals("newLatLng [" + PHILLY + "]", map.lastCamera());
        assertTrue(map.pins.get(2).infoShown);
        assertEquals("2955 Market St", text(picker.getInfoWindow(map.pins.get(2).marker), R.id.tv_address));

        picker.findViewById(R.id.btn_done).performClick();
        assertTrue(picker.isFinishing());
        main.resume();
        // The last script the page received; resuming MainActivity is what hands the chosen
        // station back to the page.
        String reload = PageBridge.js(page).get(PageBridge.js(page).size() - 1);
        assertTrue(reload, reload.startsWith("Global.onReload('"));
        // Only the text between "Global.onReload('" and "');" is parsed, and it is compared as
        // JSON so key order doesn't matter; time comes back as the string '780', not a number.
        assertEquals(JSON.parseObject("{'type':'1','time':'780','stationName':'30th Street','id':'3'}"),
                JSON.parseObject(reload.substring("Global.onReload('".length(), reload.length() - "');".length())));
    }

    @Test
    public void stationPickerWithoutLocationIdChoosesTheOnlyStationWithoutFittingBoundsAndItsListFolds() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Type '2' switches the title to drop-off, and with no locationId the first and only
        // station is selected.
        StationMapActivity picker = open(main, HybridPageTest.page(main.get()), "openStationMapView", "{'type':'2','locations':["
                + "{'id':'7','stationName':'Union Station','time':600,'latitude':38.8973,'longitude':-77.0063,'address':'50 Massachusetts Ave'}]}");
        MapDouble map = new MapDouble();
        picker.onMapReady(map.map);

        assertEquals("Select drop off location", text(picker, R.id.tv_station_title));
        assertEquals(Arrays.asList(true), marks(picker.findViewById(R.id.listView)));
        // With a single station the camera stops after centring, and no newLatLngBounds entry is
        // recorded.
        assertEquals(Arrays.asList("zoomTo [16.0]", "newLatLng [" + UNION + "]"), map.camera);
        assertTrue(map.pins.get(0).infoShown);

        View arrow = picker.findViewById(R.id.iv_down);
        // Each click on the arrow flips the list content between GONE and VISIBLE.
        arrow.performClick();
        assertEquals(View.GONE, picker.findViewById(R.id.ll_content).getVisibility());
        arrow.performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.ll_content).getVisibility());
    }

    @Test
    public void stationViewShowsArrivalAndOneMarkerWithTheStationsNameAndAddress() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // This screen takes one station as lat, lng, name and address, with no list.
        SimpleStationMapActivity view = open(main, HybridPageTest.page(main.get()), "openSimpleStationMapView",
                "{'type':'2','lat':38.8973,'lng':-77.0063,'stationName':'Union Station','stationAddress':'50 Massachusetts Ave'}");
        MapDouble map = new MapDouble();
        view.onMapReady(map.map);

        assertEquals("Arrival", text(view, R.id.titleTxt1));
        assertEquals(Arrays.asList(UNION), positions(map));
        assertTrue(map.pins.get(0).infoShown);
        View info = view.getInfoWindow(map.pins.get(0).marker);
        assertEquals("Union Station", text(info, R.id.tv_name));
        assertEquals("50 Massachusetts Ave", text(info, R.id.tv_address));
        assertEquals(Arrays.asList("zoomTo [16.0]", "newLatLng [" + UNION + "]"), map.camera);
    }

    /** tracker-schedules.json R-1002: the bus is on the road (state 1), so the screen keeps refreshing. */
    @Test
    public void busTrackerShowsTheTripTheStationsAndTheBusTraceAndKeepsRefreshing() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TrackMapActivity tracker = open(main, HybridPageTest.page(main.get()), "openTrackerMapView",
                "{'cust_name':'examplebus','route_id':'R-1002','date':'2025-03-04','usDate':'03/04/2025'}");
        MapDouble map = new MapDouble();
        tracker.onMapReady(map.map);
        // The schedule arrives over HTTP from the stub server, so nothing is checked until the
        // first polyline has been drawn.
        PageBridge.until(() -> !map.polylines.isEmpty());

        assertEquals(View.VISIBLE, tracker.findViewById(R.id.ll_content).getVisibility());
        assertEquals("Washington to New York", text(tracker, R.id.tv_city));
        assertEquals("Tue, Mar 4", text(tracker, R.id.tv_time));
        assertEquals("DC-NY 202", text(tracker, R.id.tv_code));
        // Pins still on the map: the three station pins in stop order, then the bus pin last.
        List<MapDouble.Pin> pins = map.shown();
        assertEquals(Arrays.asList("21", "22", "23", "bus"), Arrays.asList(pins.get(0).tag, pins.get(1).tag, pins.get(2).tag, pins.get(3).tag));
        assertEquals(Arrays.asList(UNION, new LatLng(39.9531, -75.1566), new LatLng(40.7136, -73.9939)),
                Arrays.asList(pins.get(0).position, pins.get(1).position, pins.get(2).position));
        LatLng last = new LatLng(39.6837, -75.7497);
        // The trace starts at Union Station and ends at the bus position, where the bus pin also
        // sits.
        assertEquals(Arrays.asList(UNION, new LatLng(39.2692, -76.6368), last), map.polylines.get(0).getPoints());
        assertEquals(Color.RED, map.polylines.get(0).getColor());
        assertEquals(last, pins.get(3).position);
        assertTrue(pins.get(3).hasIcon);

        // Opening fetches twice (onCreate, then the timer's first run at once); the timer fetches again 30 s later.
        PageBridge.until(() -> map.polylines.size() == 2);
        long opened = System.currentTimeMillis();
        // For 25 s of wall-clock time the looper is drained every 100 ms, and the polyline count
        // must stay at 2, so no refresh comes before its period.
        while (System.currentTimeMillis() < opened + 25000) {
            ShadowLooper.idleMainLooper();
            assertEquals("no fetch before 30 s", 2, map.polylines.size());
            Thread.sleep(100);
        }
        PageBridge.until(() -> map.polylines.size() == 3);
        // Three stations plus one bus: the refresh replaces the bus marker instead of adding a
        // second one.
        assertEquals("one bus marker after the refresh", 4, map.shown().size());
        tracker.onBackPressed();
        assertTrue(tracker.isFinishing());
    }

    /** R-1001 has arrived (state 2): the trace runs from departure to the last station's arrival, no refresh. */
    @Test
    public void arrivedBusTraceEndsAtTheLastStationAndIsNotRefreshed() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TrackMapActivity tracker = open(main, HybridPageTest.page(main.get()), "openTrackerMapView",
                "{'cust_name':'examplebus','route_id':'R-1001','date':'2025-03-04','usDate':'03/04/2025'}");
        MapDouble map = new MapDouble();
        tracker.onMapReady(map.map);
        PageBridge.until(() -> !map.polylines.isEmpty());

        List<LatLng> trace = map.polylines.get(0).getPoints();
        assertEquals(new LatLng(40.7136, -73.9939), trace.get(0));
        // Eight points run from the New York stop back to Union Station, the last station's
        // arrival.
        assertEquals(8, trace.size());
        assertEquals(UNION, trace.get(7));
        // myTask holds the refresh task; null shows that an arrived bus (state 2) never gets one
        // scheduled.
        assertNull(ReflectionHelpers.getField(tracker, "myTask"));
    }

    /** The page calls sdk; the main activity pauses and the started map screen is built from its intent. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(ActivityController<MainActivity> main, WebView page, String method, String data) {
        // Payloads are written with single quotes for readability and turned into valid JSON here.
        PageBridge.call(page, method, data.replace('\'', '"'));
        // Robolectric doesn't launch started activities itself; the intent is read from
        // MainActivity's shadow and built by hand.
        android.content.Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Pausing MainActivity moves it out of the foreground, so a later main.resume() runs the
        // code that passes results to the page.
        main.pause();
        try {
            // The class comes from the intent's component, so one helper serves all three screens;
            // the cast to T is unchecked and depends on the caller naming the screen that really
            // starts.
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Counts only the row views the ListView has attached, so it reads what is laid out rather
     * than the adapter's full data.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.tv_time) + " " + text(list.getChildAt(i), R.id.tv_name));
        }
        return rows;
    }

    /**
     * A row counts as marked only when its iv icon is VISIBLE; GONE and INVISIBLE both count as
     * unmarked.
     */
    private static List<Boolean> marks(ListView list) {
        List<Boolean> marks = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            marks.add(list.getChildAt(i).findViewById(R.id.iv).getVisibility() == View.VISIBLE);
        }
        return marks;
    }

    /**
     * Positions come in the order the pins were added, which follows the locations array.
     */
    private static List<LatLng> positions(MapDouble map) {
        List<LatLng> positions = new ArrayList<>();
        for (MapDouble.Pin pin : map.pins) positions.add(pin.position);
        return positions;
    }

    /** The user taps a row while the map is still loading: the row is selected, and its marker shows once the map is ready. */
    @Test
    public void stationRowTappedBeforeTheMapIsReadyIsShownWhenItIs() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        StationMapActivity picker = open(main, HybridPageTest.page(main.get()), "openStationMapView", "{'type':'1','locationId':'1','locations':["
                + "{'id':'1','stationName':'Penn Station','time':570,'latitude':40.7506,'longitude':-73.9935,'address':'7th Ave'},"
                + "{'id':'2','stationName':'Union Station','time':600,'latitude':38.8973,'longitude':-77.0063,'address':'50 Massachusetts Ave'}]}");
        ListView list = picker.findViewById(R.id.listView);
        // The tap comes before onMapReady, so no pins exist yet; the selection has to be kept
        // until the map arrives.
        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(false, true), marks(list));

        MapDouble map = new MapDouble();
        picker.onMapReady(map.map);
        // The info window opens on pin 1, the tapped Union row, not on locationId '1' given at
        // open.
        assertTrue(map.pins.get(1).infoShown);
        assertEquals("Union Station", text(picker.getInfoWindow(map.pins.get(1).marker), R.id.tv_name));
    }

    /** Back while the first schedule request is still out: its answer comes to a closed screen. */
    @Test
    public void backBeforeTheScheduleArrivesClosesTheTrackerQuietly() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PageBridge.call(HybridPageTest.page(main.get()), "openTrackerMapView",
                "{\"cust_name\":\"examplebus\",\"route_id\":\"R-1002\",\"date\":\"2025-03-04\",\"usDate\":\"03/04/2025\"}");
        // brought up without running the main looper, so the answer can only be handled after the back press
        TrackMapActivity tracker = Robolectric.buildActivity(TrackMapActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).create().start().resume().get();
        tracker.onBackPressed();
        // The content turning visible shows that the late schedule answer was still handled after
        // the back press, without throwing.
        PageBridge.until(() -> tracker.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper();
        assertTrue(tracker.isFinishing());
        // Handling the answer on a finishing screen left no refresh task behind.
        assertNull(ReflectionHelpers.getField(tracker, "myTask"));
    }

    /** The system destroys the tracker (not through back): its 30-second refresh timer stops with it. */
    @Test
    public void trackerDestroyedWithoutBackStopsItsRefreshTimer() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PageBridge.call(HybridPageTest.page(main.get()), "openTrackerMapView",
                "{\"cust_name\":\"examplebus\",\"route_id\":\"R-1002\",\"date\":\"2025-03-04\",\"usDate\":\"03/04/2025\"}");
        ActivityController<TrackMapActivity> tracker = Robolectric.buildActivity(TrackMapActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        // Waiting for myTask ensures the timer has its task before the activity is destroyed.
        PageBridge.until(() -> ReflectionHelpers.getField(tracker.get(), "myTask") != null);
        Timer timer = ReflectionHelpers.getField(tracker.get(), "timer");
        tracker.pause().stop().destroy();
        try {
            // java.util.Timer.schedule throws IllegalStateException after cancel(), so a schedule
            // that succeeds means onDestroy left the timer running.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
            fail("the refresh timer still runs");
        } catch (IllegalStateException cancelled) {
            // a cancelled timer takes no more tasks
        }
    }
}
