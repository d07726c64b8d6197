package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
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
 * 网点查询：地图显示市区，按钮打开附近网点、充值网点、营业厅列表
 */
public class NetPointActivity extends Activity implements View.OnClickListener {

	// 清远市区中心坐标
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
		Intent intent = new Intent(this, NetPointListActivity.class);
		intent.putExtra("lat", CITY_LAT);
		intent.putExtra("lng", CITY_LNG);
		switch (v.getId()) {
		case R.id.fj_btn:
			// 附近网点：不限类型
			intent.putExtra("type", 0);
			break;
		case R.id.cz_btn:
			// 充值网点
			intent.putExtra("type", 1);
			break;
		case R.id.yet_btn:
			// 营业厅
			intent.putExtra("type", 4);
			break;
		}
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
