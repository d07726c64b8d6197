/*
 * Initialises the map SDK and centres a MapView on fixed city coordinates at zoom 14, then wires
 * three buttons. The service-hall button opens ServicePointListActivity. The other two open
 * NetPointListActivity with lat, lng and type extras, using the phone's last known location or,
 * failing that, the city centre. The MapView's resume, pause and destroy calls are driven from the
 * matching activity callbacks.
 */
package com.pelnetro.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.pelnetro.app.R;

/**
 * 网点查询：地图显示市区，按钮按手机位置打开附近网点、充值网点列表，或打开营业厅列表
 */
public class NetPointActivity extends Activity implements View.OnClickListener {

	// 清远市区中心坐标：地图的中心，没有手机位置时也是网点列表的参照点
	private static final double CITY_LAT = 23.696068;
	private static final double CITY_LNG = 113.054979;

	MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载含MapView的布局前先初始化地图SDK
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_net_point);
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_net_point));
		mapView = (MapView) findViewById(R.id.mapView);
		MapStatus mMapStatus = new MapStatus.Builder()
				.target(new LatLng(CITY_LAT, CITY_LNG))
				.zoom(14)
				.build();
		mapView.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(mMapStatus));
		findViewById(R.id.fj_btn).setOnClickListener(this);
		findViewById(R.id.cz_btn).setOnClickListener(this);
		findViewById(R.id.yet_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The service-hall list needs no position, so this button returns before any location
		// lookup.
		if (v.getId() == R.id.yet_btn) {
			// 营业厅
			startActivity(new Intent(this, ServicePointListActivity.class));
			return;
		}
		Location location = lastLocation();
		Intent intent = new Intent(this, NetPointListActivity.class);
		// With no fix or no permission, both coordinates fall back to the city centre, so the list
		// always gets a reference point.
		intent.putExtra("lat", location == null ? CITY_LAT : location.getLatitude());
		intent.putExtra("lng", location == null ? CITY_LNG : location.getLongitude());
		// 附近网点：不限类型；充值网点：1
		intent.putExtra("type", v.getId() == R.id.cz_btn ? 1 : 0);
		startActivity(intent);
	}

	// 手机最后已知的位置（先网络定位，再GPS）；没有位置或未获定位权限时为null
	private Location lastLocation() {
		// Without ACCESS_FINE_LOCATION no provider is queried, which avoids the SecurityException
		// that getLastKnownLocation throws when permission is missing.
		if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// The network fix is preferred, and GPS is consulted only when it is null; the result can
		// still be null if neither provider has a fix.
		return location != null ? location : manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The map view does not follow the activity lifecycle on its own, so each callback is
		// forwarded to let it pause rendering and release its resources together with the screen.
		mapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	public void finish(View v) {
		super.finish();
	}
}
