/*
 * Shows one station on a Google map from a JSON string passed as the "params" extra, which
 * supplies "type", "lat", "lng", "stationName" and "stationAddress". onCreate parses the JSON,
 * sets the title and requests the map. onMapReady adds a single marker, installs this class as
 * info window adapter and marker click listener, and calls showMarker. showMarker fills the shared
 * info window view and centres the camera.
 */
package com.mirero.customer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mirero.customer.R;
import com.mirero.customer.utils.CacheActivity;
import com.mirero.customer.utils.LogUtil;
import com.mirero.customer.utils.TitleBarListener;
import com.mirero.customer.view.component.TitleBar;

public class SimpleStationMapActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener
        ,GoogleMap.InfoWindowAdapter{

    /**
     * Holds the parsed params, which initView, onMapReady and showMarker each read again.
     */
    private JSONObject object;
    private GoogleMap googleMap;
    private View markInfoWindowView;
    private TitleBar commonTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_station_map);
        String params = getIntent().getStringExtra("params");
        LogUtil.d("--------------"+params);
        object = JSON.parseObject(params);
        initView();
        animation(3,2);
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        if (!CacheActivity.activityList.contains(this)) {
            CacheActivity.addActivity(this);
        }
    }

    private void initView() {
        commonTitleBar = findViewById(R.id.commonTitleBar) ;
        commonTitleBar.registerListener(new TitleBarListener() {
            @Override
            public void onLeftBtnClick() {
                CacheActivity.finishActivityByIndex(-1);
            }

            @Override
            public void onRightBtnClick() {

            }
        });
        String type = object.getString("type");
        // Type "1" titles the screen Departure; any other value gives Arrival.
        if(type.equals("1")){
            commonTitleBar.setTitle("Departure",false);
        }else{
            commonTitleBar.setTitle("Arrival",false);
        }
        commonTitleBar.setLeftBtn(R.drawable.title_back);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        double lat = object.getDoubleValue("lat");
        double lng = object.getDoubleValue("lng");
        LatLng latLng = new LatLng(lat, lng);
        Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng));
        markInfoWindowView = getLayoutInflater().inflate(R.layout.station_info_window, null);
        googleMap.setInfoWindowAdapter(this);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // The zoom is set first; showMarker's newLatLng then moves the centre without changing
        // this zoom level.
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(16));
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.setOnMarkerClickListener(this);
        // The field must be set before showMarker, which moves the camera through it.
        this.googleMap = googleMap;
        showMarker(marker);
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        showMarker(marker);
        // Returning false lets the map also run its default behaviour of centring on the marker
        // and opening its info window.
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        CacheActivity.finishSingleActivity(this);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // The same inflated view is returned for every marker; because it is non-null, the map
        // does not call getInfoContents.
        return markInfoWindowView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    private void showMarker(Marker marker){
        // The text always comes from the single parsed object, not from the marker passed in.
        TextView tvStationMarkTitle = markInfoWindowView.findViewById(R.id.tv_name);
        TextView tvAddress = markInfoWindowView.findViewById(R.id.tv_address);
        tvStationMarkTitle.setText(object.getString("stationName"));
        tvAddress.setText(object.getString("stationAddress"));
        marker.showInfoWindow();
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

}
