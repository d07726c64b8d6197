/*
 * Shows a list of service points near a location that the caller passes in. onCreate reads the
 * lat, lng and type extras and starts a worker thread that requests a JSON array from a URL built
 * from them. The result is posted to a Handler on the UI thread. The Handler turns each JSON
 * object into a map, stores the list in dataList and attaches MyAdapter. Tapping a row converts
 * that point's coordinates and opens ServicePointMapActivity on it.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.pelnetro.app.R;
import com.pelnetro.app.utils.URLConnectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetPointListActivity extends Activity implements
		AdapterView.OnItemClickListener {

	/**
	 * lat, lng and type come from intent extras (0 when absent) and are only used to build the
	 * request query.
	 */
	private double lat;
	private double lng;
	private int type;
	/**
	 * Assigned in onCreate before the worker thread starts, so the thread always finds it set.
	 */
	Handler handler;
	// 组装数据
	private List<Map<String, Object>> dataList;

	ListView listView;
	LinearLayout progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_net_point_list);
		initView();
		Intent it = getIntent();
		lat = it.getDoubleExtra("lat", 0);
		lng = it.getDoubleExtra("lng", 0);
		type = it.getIntExtra("type", 0);

		// Created on the main thread, so handleMessage runs there and may touch views. Code 1
		// carries the response body; any other code carries text to show in a toast.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					try {
						// The response must be a top-level JSON array. Each object's keys are
						// copied as-is, so values keep their JSON types and are read later with
						// toString.
						JSONArray array = new JSONArray(msg.obj.toString());
						List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
						for (int i = 0; i < array.length(); i++) {
							Map<String, Object> temp = new HashMap<String, Object>();
							JSONObject jsonobject = array.getJSONObject(i);
							Iterator<String> it = jsonobject.keys();
							while (it.hasNext()) {
								String key = it.next();
								temp.put(key, jsonobject.get(key));
							}
							ret.add(temp);
						}
						// dataList stays null until this point; the adapter and onItemClick both
						// read it, so it is set before the adapter is attached.
						dataList = ret;
						listView.setAdapter(new MyAdapter());
						listView.setOnItemClickListener(NetPointListActivity.this);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(NetPointListActivity.this, "JSON格式错误~",
								Toast.LENGTH_LONG).show();
					}
					break;
				default:
					Toast.makeText(NetPointListActivity.this,
							msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
				}
			};
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				// Doubles are appended by their Java text form, e.g. lat 30.5 and type 2 give
				// "lat=30.5&...&type=2".
				String httpUrl = "http://www.citycard.example/"
						+ "appservice_netpoint_list?lat=" + lat + "&lng=" + lng
						+ "&type=" + type;
				try {
					String retMsg = URLConnectionUtils.getStringFromURL(httpUrl);
					msg.what = 1;
					msg.obj = retMsg;
				} catch (IOException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = "获取数据失败，请检查网络设置~";
					return;
				} finally {
					// The finally block also runs after the return in the catch, so exactly one
					// message is sent on both success and failure.
					handler.sendMessage(msg);
				}

			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent it = new Intent(this, ServicePointMapActivity.class);
		Map<String, Object> data = dataList.get(position);
		String point_xy = data.get("point_xy").toString();
		// point_xy must hold at least two comma-separated numbers; the first becomes latitude and
		// the second longitude, e.g. "30.1,120.2" gives LatLng(30.1, 120.2).
		String[] xy = point_xy.split(",");
		String title = data.get("title").toString();

		CoordinateConverter converter = new CoordinateConverter();
		// Treats the server's point as COMMON coordinates and converts it into the map SDK's own
		// system before it is passed on.
		converter.from(CoordinateConverter.CoordType.COMMON);
		converter.coord(new LatLng(Double.parseDouble(xy[0]), Double
				.parseDouble(xy[1])));
		LatLng desLatLng = converter.convert();

		it.putExtra("lan", desLatLng.latitude);
		it.putExtra("lng", desLatLng.longitude);
		it.putExtra("name", title);
		startActivity(it);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.net_point_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initView() {
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle
				.setText(getString(R.string.title_activity_net_point_list));
		listView = (ListView) findViewById(R.id.list_view);
		progressBar = (LinearLayout) findViewById(R.id.progressBar);
	}


	/**
	 * Reads dataList on every call, so it must only be attached after dataList is set. Item ids
	 * are just positions.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given and inflates a new one only when it is not.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.net_point_list_item, parent, false);
			}
			Map<String, Object> data = dataList.get(position);

			TextView name = ((TextView) convertView.findViewById(R.id.name));
			name.setText(data.get("title").toString());
			TextView desc = ((TextView) convertView.findViewById(R.id.desc));
			desc.setText(data.get("remark").toString());
			TextView type = ((TextView) convertView.findViewById(R.id.type));
			// Only the type codes 1 to 4 have a label; any other clears the row's old one.
			if (data.get("type").toString().equals("1")) {
				type.setText("充值网点");
			} else if (data.get("type").toString().equals("2")) {
				type.setText("消费网点");
			} else if (data.get("type").toString().equals("3")) {
				type.setText("缴费网点");
			} else if (data.get("type").toString().equals("4")) {
				type.setText("营业厅");
			} else {
				type.setText("");
			}
			TextView distance = ((TextView) convertView
					.findViewById(R.id.distance));
			// Shows the server's distance text unchanged, e.g. "1.2" becomes "约1.2km".
			distance.setText("约" + data.get("distance").toString() + "km");
			return convertView;
		}
	}

	/**
	 * The View parameter is unused; it only gives the method the shape of a click handler.
	 */
	public void finish(View v) {
		super.finish();
	}

}
