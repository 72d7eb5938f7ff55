/*
 * Lets the user pick one station from a list and a Google map that stay in step, then stores the
 * choice in DataStorage. initData parses the "params" extra into a type, a "locations" array and a
 * preselected "locationId", and fills a StationAdapter whose select id is the current choice.
 * onMapReady then adds one marker per location, tags it with the location's id and keys it in
 * markerMap by that id. Clicking a row or a marker updates the adapter's select id and shows that
 * marker's info window. The Done button writes the chosen station as JSON under "backData" and
 * closes the screen.
 */
package com.mirero.customer.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mirero.customer.R;
import com.mirero.customer.adapter.StationAdapter;
import com.mirero.customer.utils.CacheActivity;
import com.mirero.customer.utils.DataStorage;
import com.mirero.customer.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class StationMapActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener
        ,GoogleMap.InfoWindowAdapter{

    private ListView listView;
    private StationAdapter stationAdapter;
    private GoogleMap googleMap;
    private View markInfoWindowView;

    /**
     * Each element needs "id", "latitude", "longitude", "stationName" and "address"; "time" is
     * read only when the choice is saved.
     */
    private JSONArray locationArr = null;
    private String locationId;
    private String type;

    private TextView btnDone;
    private LinearLayout llContent;
    private ImageView ivLeft,ivDown;
    private TextView tvStationTitle;

    /**
     * Maps each location id to its map marker; it is filled in onMapReady and stays empty until
     * the map is ready.
     */
    private Map<String,Marker> markerMap = new HashMap<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_map);
        animation(3,2);
        // initView must run first, because initData writes to tvStationTitle and listView, which
        // initView looks up.
        initView();
        initData();
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(StationMapActivity.this);
        if (!CacheActivity.activityList.contains(this)) {
            CacheActivity.addActivity(this);
        }
    }

    private void initView() {
        ivLeft = findViewById(R.id.iv_left);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CacheActivity.finishSingleActivity(StationMapActivity.this);
            }
        });
        tvStationTitle = findViewById(R.id.tv_station_title);
        ivDown = findViewById(R.id.iv_down);
        final Animation rotate = AnimationUtils.loadAnimation(this,R.anim.rotate_down);
        final Animation rotateReverse = AnimationUtils.loadAnimation(this,R.anim.rotate_down_reverse);
        ivDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // llContent is looked up below this listener, which works because the field is
                // only read when the arrow is clicked. Hidden content is shown with the reverse
                // rotation; visible content is hidden with the forward one.
                if(llContent.getVisibility() == View.GONE){
                    ivDown.startAnimation(rotateReverse);
                    llContent.setVisibility(View.VISIBLE);
                }else{
                    ivDown.startAnimation(rotate);
                    llContent.setVisibility(View.GONE);
                }
            }
        });
        llContent = findViewById(R.id.ll_content);
        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item = (JSONObject)stationAdapter.getItem(position);
                stationAdapter.setSelectId(item.getString("id"));
                // Invalidating the list makes its rows draw again with the new select id.
                stationAdapter.notifyDataSetInvalidated();
                Marker marker = markerMap.get(item.getString("id"));
                // Before the map is ready there is no marker; onMapReady then shows the selected one.
                if (marker != null) {
                    showMarker(marker);
                }
            }
        });
        btnDone = findViewById(R.id.btn_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result always holds "type". "time", "stationName" and "id" are added only
                // from the first location whose id equals the adapter's select id, so when nothing
                // matches only the type is saved.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type",type);
                int length = locationArr.size();
                for(int i=0;i<length;i++){
                    JSONObject location = locationArr.getJSONObject(i);
                    if(location.getString("id").equals(stationAdapter.getSelectId())){
                        jsonObject.put("time",location.getString("time"));
                        jsonObject.put("stationName",location.getString("stationName"));
                        jsonObject.put("id",location.getString("id"));
                        break;
                    }
                }
                // The choice is handed back through DataStorage under "backData" rather than as an
                // activity result.
                DataStorage.getInstance().putString(StationMapActivity.this,"backData",jsonObject.toJSONString());
                CacheActivity.finishSingleActivity(StationMapActivity.this);
            }
        });
    }

    private void initData() {
        String params = getIntent().getStringExtra("params");
        LogUtil.d("--------------"+params);
        JSONObject jsonObject = JSON.parseObject(params);
        type = jsonObject.getString("type");
        locationArr = jsonObject.getJSONArray("locations");
        locationId = jsonObject.getString("locationId");
        if(type.equals("1")){
            tvStationTitle.setText("Select pick up location");
        }else{
            tvStationTitle.setText("Select drop off location");
        }
        // Without a preselected id, the first location is chosen. For example, locations with ids
        // "a" and "b" and no locationId start with "a" selected.
        if(TextUtils.isEmpty(locationId)){
            locationId = locationArr.getJSONObject(0).getString("id");
        }
        stationAdapter = new StationAdapter(this,locationArr);
        stationAdapter.setSelectId(locationId);
        listView.setAdapter(stationAdapter);
        // Sizing needs the adapter, so it has to follow setAdapter.
        setListViewMaxHeight(listView);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        if(locationArr != null){
            int size = locationArr.size();
            for(int i=0;i<size;i++){
                JSONObject jsonObject = locationArr.getJSONObject(i);
                double lat = jsonObject.getDoubleValue("latitude");
                double lng = jsonObject.getDoubleValue("longitude");
                LatLng latLng = new LatLng(lat, lng);
                Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng));
                // The tag carries the id, so onMarkerClick and showMarker can map a marker back to
                // its location.
                marker.setTag(jsonObject.getString("id"));
                markerMap.put(jsonObject.getString("id"),marker);
            }
        }
        markInfoWindowView = getLayoutInflater().inflate(R.layout.station_info_window, null);
        googleMap.setInfoWindowAdapter(this);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(16));
        googleMap.setOnMarkerClickListener(this);
        this.googleMap = googleMap;
        // Opens the info window of the list's current choice and centres on it. With more than one
        // location, setBound then moves the camera again to frame them all, replacing the zoom of
        // 16 set above.
        showMarker(markerMap.get(stationAdapter.getSelectId()));
        if(locationArr.size() > 1){
            setBound();
        }
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        showMarker(marker);
        // Tags were set to location ids in onMapReady, so the list follows the clicked marker.
        // Returning false keeps the map's default centring and info window behaviour.
        stationAdapter.setSelectId(marker.getTag().toString());
        stationAdapter.notifyDataSetInvalidated();
        return false;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return markInfoWindowView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Finds the location whose id equals the marker's tag and copies its name and address into the
     * shared info window view; if none matches, the view keeps its previous text. It then opens
     * the window and centres the camera at the current zoom.
     */
    private void showMarker(Marker marker){
        int length = locationArr.size();
        for(int i=0;i<length;i++){
            JSONObject jsonObject = locationArr.getJSONObject(i);
            if(jsonObject.getString("id").equals(marker.getTag().toString())){
                TextView tvStationMarkTitle = markInfoWindowView.findViewById(R.id.tv_name);
                TextView tvAddress = markInfoWindowView.findViewById(R.id.tv_address);
                tvStationMarkTitle.setText(jsonObject.getString("stationName"));
                tvAddress.setText(jsonObject.getString("address"));
                break;
            }
        }
        marker.showInfoWindow();
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        CacheActivity.finishSingleActivity(this);
    }

    private void setBound(){
        // Computes the bounding box of all locations as a running minimum and maximum, with the
        // first point seeding all four values. Example: points (10, 20), (12, 18) and (11, 25)
        // give south-west (10, 18) and north-east (12, 25).
        double  southWestLat = 0.0,southWestLng = 0.0,northeastLat = 0.0,northeastLng = 0.0;
        for(int i=0;i<locationArr.size();i++){
            JSONObject jsonObject = locationArr.getJSONObject(i);
            double lat = jsonObject.getDoubleValue("latitude");
            double lng = jsonObject.getDoubleValue("longitude");
            if(i == 0){
                southWestLat = lat;
                northeastLat = lat;
                southWestLng = lng;
                northeastLng = lng;
            }
            if(lat < southWestLat){
                southWestLat = lat;
            }
            if(lng < southWestLng){
                southWestLng = lng;
            }
            if(lat > northeastLat){
                northeastLat = lat;
            }
            if(lng > northeastLng){
                northeastLng = lng;
            }
        }
        LatLngBounds  latLngBounds =  new LatLngBounds( new LatLng(southWestLat,southWestLng),
                new LatLng(northeastLat,northeastLng));
        // The 200 is padding in pixels around the box.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds,200));
    }

    private void setListViewMaxHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        LinearLayout.LayoutParams params = null;
        // The first row, measured unconstrained by measure(0, 0), supplies the row height used for
        // every row.
        View itemView = listAdapter.getView(0,null,listView);
        itemView.measure(0,0);
        int itemHeight = itemView.getMeasuredHeight();
        int count = listAdapter.getCount();
        // The height is the row height times the count, capped at four rows. With 60 px rows, 3
        // items give 180 px and 7 items give 240 px, so longer lists scroll.
        if(count <= 4){
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,itemHeight*count);
        }else if(count > 4){
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,itemHeight*4);
        }
        listView.setLayoutParams(params);
    }

}
