/*
 * Shows one service point on a map, centred on coordinates from the Intent, with a marker and a
 * bold text label of its name at that spot. onCreate initializes the map SDK, inflates the layout,
 * builds the camera status and both overlays, and adds them. The lifecycle methods then forward
 * resume, pause and destroy to the MapView so it follows this screen's state.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.model.LatLng;
import com.pelnetro.app.R;

public class ServicePointMapActivity extends Activity{
    MapView mapView;
    private double lat;
    private double lng;
    private String name;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView because inflating the layout creates the MapView, which needs
        // the SDK set up first.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_service_point_map);
        initView();

        Intent intent = getIntent();
        // Reads the same "lan" and "lng" keys the detail screen writes; if they are missing they
        // default to 0 and the map centres on 0,0.
        lat = intent.getDoubleExtra("lan", 0);
        lng = intent.getDoubleExtra("lng", 0);
        name = intent.getStringExtra("name");

        mapView = (MapView) findViewById(R.id.mapView);
        BaiduMap map = mapView.getMap();
        // One LatLng serves as the camera target, the marker position and the label position, so
        // all three coincide.
        LatLng latLng = new LatLng(lat, lng);
        MapStatus mMapStatus = new MapStatus.Builder()
                .target(latLng)
                .zoom(19)
                .build();
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        map.setMapStatus(mMapStatusUpdate);
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_map_marker);
        OverlayOptions option = new MarkerOptions()
                .position(latLng)
                .icon(bitmap);

        OverlayOptions optionTxt = new TextOptions()
                .text(name)
                .fontColor(0xffef4f4f)
                .typeface(Typeface.DEFAULT_BOLD)
                .fontSize(24)
                .position(latLng)
                .align(4, 8);

        map.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        map.addOverlay(option);
        map.addOverlay(optionTxt);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.service_point_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called after super so the MapView releases its resources when the activity is destroyed;
        // mapView was assigned in onCreate.
        mapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are passed to the MapView so its rendering stops and restarts with the
        // activity.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }


    private void initView() {
        TextView activityTitle = (TextView) findViewById(R.id.activity_title);
        activityTitle.setText(getString(R.string.title_activity_service_point_map));
    }

    /**
     * Click-callback shaped overload that closes the map screen.
     */
    public void finish(View view){
        super.finish();
    }
}
