/*
 * Shows one bus schedule on a Google map: its stations as markers, the bus's recorded path as a
 * red line, and the bus's latest position as an icon. Launch parameters arrive as a JSON string
 * extra, and a background thread fetches the schedule; updateView then fills the header, draws
 * stations once the map exists, starts a 30-second refresh timer and asks for the bus trace over a
 * computed time window. Map readiness and both network replies can arrive in any order, so
 * onMapReady, updateView and updateTraceData each check the shared flags and draw whatever is
 * ready. All drawing happens on the UI thread.
 */
package com.mirero.customer.activity;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mirero.customer.BuildConfig;
import com.mirero.customer.R;
import com.mirero.customer.utils.CacheActivity;
import com.mirero.customer.utils.DateUtil;
import com.mirero.customer.utils.HttpRequester;
import com.mirero.customer.utils.LogUtil;
import com.mirero.customer.utils.TitleBarListener;
import com.mirero.customer.view.component.Loading;
import com.mirero.customer.view.component.TitleBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the map-ready callback, the marker click listener and the info window source for the one
 * map it hosts.
 */
public class TrackMapActivity extends BaseActivity implements
        OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.InfoWindowAdapter {

    private TitleBar commonTitleBar;
    /**
     * Stays null until onMapReady runs, which is why every drawing path checks it first.
     */
    private GoogleMap googleMap = null;
    /**
     * Holds the single bus icon, so each refresh can remove the old icon before adding the new
     * one.
     */
    private Marker busMarker = null;
    /**
     * Parsed launch parameters; cust_name, route_id and date go into the schedule request, and
     * usDate is the fallback schedule date.
     */
    private JSONObject object;
    /**
     * The server's current date and time from the schedule reply, used as the default end of the
     * trace window.
     */
    private String nowDate, nowTime;
    private JSONObject scheduleTracker;
    /**
     * Set on the UI thread once a schedule reply has been parsed; onMapReady reads it to decide
     * whether stations can be drawn yet.
     */
    private boolean isScheduleTrackerDateFinish = false;
    /**
     * Set once any trace reply, even a failed one, has been handled, so onMapReady knows it may
     * draw the trace.
     */
    private boolean isRequestBusDateFinish = false;
    private JSONArray trailArray = null;
    private TextView tvCity, tvTime, tvCode;
    /**
     * Guards against drawing station markers twice, since both onMapReady and every refresh
     * through updateView try to draw them.
     */
    private boolean stationHasLoaded = false;
    /**
     * Kept so showMarker can find a clicked station's name and address by its id.
     */
    private JSONArray stationJSONArray = null;
    /**
     * One view shared by all station markers; showMarker rewrites its text before each display.
     */
    private View markInfoWindowView;
    private LinearLayout ll_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_map);
        initView();

        // Created before initData because updateView schedules the refresh on this timer; null
        // later means the screen was closed.
        timer = new Timer();
        Loading.showLoading(this, findViewById(android.R.id.content));
        initData();
        animation(3, 2);
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady may run before or after the schedule reply arrives; both orders are handled
        // by the shared flags.
        mapFragment.getMapAsync(this);
        // Registers the screen only once so finishSingleActivity can close it later.
        if (!CacheActivity.activityList.contains(this)) {
            CacheActivity.addActivity(this);
        }
    }

    private void initView() {
        commonTitleBar = findViewById(R.id.commonTitleBar);
        commonTitleBar.registerListener(new TitleBarListener() {

            @Override
            public void onRightBtnClick() {
            }

            @Override
            public void onLeftBtnClick() {
                // Cancelling stops any further refreshes after the screen is left.
                if (null != timer) {
                    timer.cancel();
                    timer = null;
                }
                CacheActivity.finishSingleActivity(TrackMapActivity.this);
            }
        });
        commonTitleBar.setTitle("Map", false);
        commonTitleBar.setLeftBtn(R.drawable.title_back);

        tvCity = findViewById(R.id.tv_city);
        Typeface type = Typeface.createFromAsset(getAssets(), "page/font/Arial-Regular.ttf");
        tvCity.getPaint().setTypeface(type);

        tvTime = findViewById(R.id.tv_time);
        tvCode = findViewById(R.id.tv_code);
        ll_content = findViewById(R.id.ll_content);
    }

    private Timer timer;

    /**
     * Each run repeats the whole schedule fetch on the timer's thread, which then reaches
     * updateView and a new trace request.
     */
    private class MyTask extends TimerTask {
        @Override
        public void run() {
            initData();
        }
    }

    /**
     * Stays null until the first schedule reply; once set, later replies do not schedule a second
     * repeating task.
     */
    private MyTask myTask = null;

    /**
     * Parses the intent extra on the calling thread, then posts the request on a new thread; if
     * the request or parsing fails, the exception is only printed and no view update follows.
     */
    private void initData() {
        String params = getIntent().getStringExtra("params");
        LogUtil.d("--------------" + params);
        object = JSON.parseObject(params);
        new Thread() {
            @Override
            public void run() {
                HttpRequester httpRequester = new HttpRequester();
                Map<String, String> param = new HashMap<String, String>();
                param.put("cust_name", object.getString("cust_name"));
                param.put("route_id", object.getString("route_id"));
                param.put("date", object.getString("date"));
                String jsonStr = null;
                try {

                    LogUtil.d(
                            "http request",
                            "http://track.example/api/v1/schedule/op-track-v2"
                                    + param.toString());
                    jsonStr = httpRequester.doPost("http://track.example/api/v1/schedule/op-track-v2", param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Hidden whether or not the request succeeded, so a failed request does not leave
                // the spinner up.
                Loading.hideLoading(TrackMapActivity.this);
                try {
                    LogUtil.d(
                            "http response",
                            "http://track.example/api/v1/schedule/op-track-v2"
                                    + jsonStr);
                    // A null reply or a missing result object throws here and is caught below,
                    // skipping the update entirely.
                    JSONObject  returnObjcet = JSON.parseObject(jsonStr);
                    scheduleTracker = returnObjcet.getJSONObject("result").getJSONObject("scheduleTracker");
                    nowDate = returnObjcet.getString("date");
                    nowTime = returnObjcet.getString("time");
                    // The fields are written on the worker thread, but the flag and the view
                    // update are set on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isScheduleTrackerDateFinish = true;
                            updateView();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }



    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Covers the case where the schedule reply arrived before the map was ready.
        if (null != this.googleMap && isScheduleTrackerDateFinish
                && !stationHasLoaded) {
            setStationData(scheduleTracker);
        }
        if (null != this.googleMap && isRequestBusDateFinish) {
            updateBusTrace();
        }

        // Inflated once here and returned by getInfoWindow for every marker.
        markInfoWindowView = getLayoutInflater().inflate(R.layout.station_info_window, null);
        this.googleMap.setInfoWindowAdapter(this);
        this.googleMap.setOnMarkerClickListener(this);
        googleMap.getUiSettings().setMapToolbarEnabled(false); // 设置地图右下角的导航和打开地图的选项不显示
        googleMap.getUiSettings().setZoomControlsEnabled(true);
    }

    //当marker被点击的时候
    @Override
    public boolean onMarkerClick(Marker marker) {
        // The bus icon is tagged "bus" and station markers carry station ids; returning true
        // consumes the click, so the bus gets no info window and no camera move.
        if("bus".equals(marker.getTag().toString())){
            return true;
        }
        showMarker(marker);
        // Returning false also lets the map run its default click handling after showMarker has
        // filled the window.
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        CacheActivity.finishSingleActivity(TrackMapActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs on the UI thread after every successful schedule fetch, both the first and each timed
     * refresh.
     */
    private void updateView() {
        ll_content.setVisibility(View.VISIBLE);
        if (null != googleMap && isScheduleTrackerDateFinish
                && !stationHasLoaded) {
            setStationData(scheduleTracker);
        }
        tvCity.setText(scheduleTracker.getString("startCityName") + " to "
                + scheduleTracker.getString("endCityName"));
        Date sourceDate;
        // An empty scheduleDate falls back to the usDate passed in at launch; both are read as
        // MM/dd/yyyy.
        if (TextUtils.isEmpty(scheduleTracker.getString("scheduleDate"))) {

            sourceDate = DateUtil.strToDate("MM/dd/yyyy", object.getString("usDate"));
        } else {
            sourceDate = DateUtil.strToDate("MM/dd/yyyy", scheduleTracker.getString("scheduleDate"));
        }
        Calendar theDate = Calendar.getInstance();//theDate是传入的日期
        theDate.setTime(sourceDate);
        StringBuffer str = new StringBuffer();
        // Builds the header from the weekday, the month and the day of the month.
        str.append(DateUtil.getSimplifiedDayOfWeek(theDate)).append(", ").append(DateUtil.getFirstUpperMonth(theDate)).append(" ").append(DateUtil.getDate(theDate));
        tvTime.setText(str.toString());

        tvCode.setText(scheduleTracker.getString("buslineId"));
        // The timer is gone once the screen was closed.
        if (null == myTask && null != timer && !scheduleTracker.getString("state").equals("2")) {
            myTask = new MyTask();
            // A delay of 0 and a period of 30000 ms mean an immediate first run and then one every
            // 30 seconds; a state of "2" never starts the timer.
            timer.schedule(myTask, 0, 30000);
        }
        // Asks for a trace only when a bus is assigned (busId other than "0"), except in debug
        // builds.
        if (BuildConfig.IS_DEBUG_MODEL || !scheduleTracker.getString("busId").equals("0")) {
            getTraceRequest();
        }


    }

    /**
     * The window starts at the departure time on the schedule date, with departTime minutes passed
     * through DateUtil.minuteToStr; it ends at the server's current time or at the last tracked
     * location, depending on state.
     */
    private void getTraceRequest() {

        Date sourceDate;
        // State "0" takes the date from the launch parameters rather than from the schedule.
        if (scheduleTracker.getString("state").equals("0")) {
            sourceDate = DateUtil.strToDate("MM/dd/yyyy hh:mm aa", object.getString("usDate") + " " + DateUtil.minuteToStr(scheduleTracker.getIntValue("departTime")));
        } else {
            sourceDate = DateUtil.strToDate("MM/dd/yyyy hh:mm aa", scheduleTracker.getString("scheduleDate") + " " + DateUtil.minuteToStr(scheduleTracker.getIntValue("departTime")));
        }
        // The start is reformatted to a date and a 24-hour time, the form the trace request uses.
        final String fromDate = DateUtil.dateToStr("MM/dd/yyyy", sourceDate);
        final String fromeTime = DateUtil.dateToStr("HH:mm", sourceDate);

        String toDate = nowDate;
        String toTime = nowTime;
        // Only state "1" keeps the server's current time as the end; every other state reads
        // aaTime from the last trackLocations entry, so that array must not be empty.
        if (!scheduleTracker.getString("state").equals("1")) {
            if (scheduleTracker.getString("state").equals("0")) {
                LogUtil.d("test=====" + scheduleTracker.getJSONArray("trackLocations")
                        .getJSONObject(scheduleTracker.getJSONArray("trackLocations")
                                .size() - 1).toJSONString());
                // aaTime longer than 10 chars already carries the date
                if (scheduleTracker.getJSONArray("trackLocations")
                        .getJSONObject(scheduleTracker.getJSONArray("trackLocations")
                                .size() - 1).getString("aaTime")
                        .length() > 10) {
                    sourceDate = DateUtil.strToDate("MM/dd/yyyy HH:mm:ss",
                            scheduleTracker.getJSONArray(
                                    "trackLocations")
                                    .getJSONObject(scheduleTracker.getJSONArray(
                                            "trackLocations")
                                            .size() - 1).getString("aaTime"));

                } else {
                    // A short aaTime such as an 8-character hh:mm:ss time gets nowDate prefixed,
                    // making a full MM/dd/yyyy HH:mm:ss string.
                    sourceDate = DateUtil.strToDate("MM/dd/yyyy HH:mm:ss",
                            nowDate + " "
                                    + scheduleTracker.getJSONArray(
                                    "trackLocations")
                                    .getJSONObject(scheduleTracker.getJSONArray(
                                            "trackLocations")
                                            .size() - 1).getString("aaTime"));

                }
            } else {
                sourceDate = DateUtil.strToDate("MM/dd/yyyy HH:mm:ss",
                        scheduleTracker.getJSONArray(
                                "trackLocations")
                                .getJSONObject(scheduleTracker.getJSONArray(
                                        "trackLocations")
                                        .size() - 1).getString("aaTime"));

            }
            // The chosen end is reformatted into the same date and time pair as the start.
            toDate = DateUtil.dateToStr("MM/dd/yyyy", sourceDate);
            toTime = DateUtil.dateToStr("HH:mm", sourceDate);
        }

        // Final copies so the anonymous thread below can capture them.
        final String toDate1 = toDate;
        final String toTime1 = toTime;
        new Thread() {
            @Override
            public void run() {
                HttpRequester httpRequester = new HttpRequester();
                Map<String, String> param = new HashMap<String, String>();
                // A fixed customer name is sent here, unlike the schedule request, which uses the
                // value from the launch parameters.
                param.put("cust_name", "examplebus");
                param.put("busId", scheduleTracker.getString("busId"));
                param.put("fromDate", fromDate);
                param.put("fromTime", fromeTime);
                param.put("toDate", toDate1);
                param.put("toTime", toTime1);
                String jsonStr = null;
                try {
                    LogUtil.d(
                            "http request",
                            "http://track.example/api/v1/bus/op-track-v2"
                                    + param.toString());
                    jsonStr = httpRequester.doPost("http://track.example/api/v1/bus/op-track-v2", param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogUtil.d(
                        "http response",
                        "http://track.example/api/v1/bus/op-track-v2"
                                + jsonStr);
                try {
                    // A null reply or a missing result or data throws and is caught below, which
                    // still calls updateTraceData(null) so the finish flag is set.
                    final JSONArray jsonArray = JSON.parseObject(jsonStr)
                            .getJSONObject("result").getJSONArray("data");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTraceData(jsonArray);

                        }
                    });
                } catch (Exception e) {

                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTraceData(null);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Stores the trail and draws it right away if the map exists; otherwise onMapReady draws it
     * later, guided by the flag.
     */
    private void updateTraceData(final JSONArray jsonArray) {
        isRequestBusDateFinish = true;
        trailArray = jsonArray;
        if (null != googleMap && isRequestBusDateFinish) {
            updateBusTrace();
        }
    }

    private void updateBusTrace() {
        // In debug builds, a missing trail is replaced by a fixed four-point one before drawing.
        if (null == trailArray && BuildConfig.IS_DEBUG_MODEL) {
            Double[] lats = {40.7154861, 37.5657, 36.7217863, 36.03042680000001};
            Double[] lngs = {-73.99263859999996, -77.47476599999999, -78.11853989999997, -78.92716680000001};
            trailArray = new JSONArray();
            for (int i = 0; i < 4; i++) {
                JSONObject object = new JSONObject();
                object.put("lat", lats[i]);
                object.put("lng", lngs[i]);
                trailArray.add(object);
            }
        }
        // With no trail, the bus icon is removed and nothing is drawn.
        if (null == trailArray) {
            updateBusMarker(null);
            return;
        }
        List<LatLng> points = new ArrayList<LatLng>();
        for (int i = 0; i < trailArray.size(); i++) {
            JSONObject item = trailArray.getJSONObject(i);
            LatLng point = new LatLng(item.getDoubleValue("lat"),
                    item.getDoubleValue("lng"));
            points.add(point);
        }

        PolylineOptions polylineOptions = new PolylineOptions()
                .addAll(points).width(5).color(Color.RED).geodesic(true);
        googleMap.addPolyline(polylineOptions);
        // The last point in the trail is taken as the bus's current position; an empty trail
        // removes the icon.
        if (null != trailArray && trailArray.size() > 0) {
            updateBusMarker(trailArray.getJSONObject(trailArray.size() - 1));
        } else {
            updateBusMarker(null);
        }

    }

    /**
     * Always removes the previous icon first, so at most one bus icon is on the map; a null
     * position only removes it.
     */
    private void updateBusMarker(JSONObject jsonObject) {
        if (null != busMarker) {
            busMarker.remove();
        }
        if (null == jsonObject) {
            return;
        }
        LatLng position = new LatLng(jsonObject.getDoubleValue("lat"),
                jsonObject.getDoubleValue("lng"));
        busMarker = googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
                        .decodeResource(getResources(), R.drawable.track_bus)))
                .position(position));
        // This tag is how onMarkerClick tells the bus icon apart from stations.
        busMarker.setTag("bus");
    }

    /**
     * Finds the smallest box around all points; for example, points (1, 5) and (3, 2) give a
     * south-west corner of (1, 2) and a north-east corner of (3, 5).
     */
    private void setBound(List<LatLng> points) {
        double maxLat = 0;
        double maxLon = 0;
        double minLat = 0;
        double minLon = 0;
        for (int i = 0; i < points.size(); i++) {
            double lat = points.get(i).latitude;
            double lon = points.get(i).longitude;
            // The first point seeds all four extremes so the starting zeros never widen the box;
            // an empty list leaves the box at (0, 0).
            if (i == 0) {
                maxLat = lat;
                minLat = lat;
                maxLon = lon;
                minLon = lon;
            }
            if (lat < minLat)
                minLat = lat;
            if (lon < minLon)
                minLon = lon;
            if (lat > maxLat)
                maxLat = lat;
            if (lon > maxLon)
                maxLon = lon;

        }
        LatLngBounds bound = new LatLngBounds(new LatLng(minLat, minLon),
                new LatLng(maxLat, maxLon));
        // The padding of 200 pixels keeps edge markers away from the screen border.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bound, 200));
    }

    private void setStationData(JSONObject jsonObject) {
        LogUtil.d("station------1" + jsonObject.toJSONString());
        // The flag is set before any parsing, so a failure below is not retried on a later
        // refresh.
        stationHasLoaded = true;

        stationJSONArray = jsonObject.getJSONArray("trackLocations");
        List<LatLng> stationLatlngs = new ArrayList<LatLng>();
        for (int i = 0; i < stationJSONArray.size(); i++) {
            // Coordinates and the id are read from each entry's nested location object, not from
            // the entry itself.
            JSONObject aData = stationJSONArray.getJSONObject(i).getJSONObject("location");
            LogUtil.d("station------2" + aData.toJSONString());
            LatLng point = new LatLng(aData.getDoubleValue("latitude"),
                    aData.getDoubleValue("longitude"));
            stationLatlngs.add(point);
            addStationMarker(point, aData);
        }
        // Moves the camera to fit all stations, so it follows the order in which stations are
        // added.
        setBound(stationLatlngs);
    }

    private void addStationMarker(LatLng latLng, JSONObject jsonObject) {
        Marker marker = googleMap.addMarker(new MarkerOptions()
                .position(latLng));
        marker.setTag(jsonObject.getString("id"));
    }


    @Override
    public View getInfoContents(Marker marker) {
        // Not used for display, because getInfoWindow always returns a view once the map is ready.
        return null;
    }

    @Override
    public View getInfoWindow(final Marker marker) {
        // The same view serves every marker, so its text is whatever showMarker last wrote.
        return markInfoWindowView;
    }

    private void showMarker(final Marker marker) {
        // Looks for the station whose location id equals the marker's tag; if none matches, the
        // window keeps the previous station's text.
        for (int i = 0; i < stationJSONArray.size(); i++) {
            JSONObject aData = stationJSONArray.getJSONObject(i).getJSONObject("location");
            if (!aData.getString("id").equals(marker.getTag().toString())) {
                continue;
            }
            TextView tvName = markInfoWindowView.findViewById(R.id.tv_name);
            TextView tvAddress = markInfoWindowView.findViewById(R.id.tv_address);
            tvName.setText(aData.getString("name"));
            tvAddress.setText(aData.getString("address"));
            break;
        }

        marker.showInfoWindow();
        // Centres the map on the clicked station without changing the zoom.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));

    }
}
