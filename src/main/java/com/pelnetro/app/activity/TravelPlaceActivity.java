/*
 * Shows one place in a four-page ViewPager with tab titles: details, map, notice and questions.
 * onCreate decodes the place image from the file name passed in the Intent. It centres a map with
 * a marker on coordinates looked up in string resources named by the Intent, and inflates the four
 * page layouts into viewList with matching titleList entries. It then starts a thread that fetches
 * the place's JSON by name, and the main-thread handler fills the details, notice and questions
 * pages with WebViews, using either the response or an error text. The map view is kept in step
 * through onResume, onPause and onDestroy.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.baidu.mapapi.model.LatLng;
import com.pelnetro.app.R;
import com.pelnetro.app.utils.URLConnectionUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelPlaceActivity extends Activity {
	MapView mapView;
	Handler handler;
	ViewPager viewPager;
	/**
	 * viewList and titleList are parallel and fixed after onCreate: index 0 details, 1 map, 2
	 * notice, 3 questions; the pager adapter and the position check in destroyItem rely on that
	 * order.
	 */
	List<View> viewList = new ArrayList<View>();
	List<String> titleList = new ArrayList<String>();
	ImageView placeImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map SDK is initialized with the application context before setContentView, and so
		// before the map layout with its MapView is inflated.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_travel_place);

		// 获取相关视图对象
		Intent intent = getIntent();
		final String placeNameVal = intent.getStringExtra("placeName");
		PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.travel_place_detai_title);
		pagerTabStrip.setTabIndicatorColor(getResources().getColor(
				R.color.text_red));
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(placeNameVal);
		placeImage = (ImageView) findViewById(R.id.travel_place_detail_image);

		// 填充图片
		InputStream fis;
		try {
			// The extra names a file in app storage saved by TravelFirstFragment through
			// ImageViewService; if the file is missing, the exception is only logged and the image
			// stays empty.
			fis = openFileInput(intent.getStringExtra("placeImage"));
			Bitmap bm = BitmapFactory.decodeStream(fis);
			placeImage.setImageBitmap(bm);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// 详细信息
		final LinearLayout detailView = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.travel_place_detail, null);
		titleList.add("详情");
		viewList.add(detailView);

		// 地图
		LinearLayout mapLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.travel_place_map, null);
		mapView = (MapView) mapLayout.findViewById(R.id.mapView);
		// 获取Baidu地图显示对象
		BaiduMap map = mapView.getMap();
		// 获取景点GPS坐标
		LatLng point = new LatLng(Double.parseDouble(getString(getResources()
				.getIdentifier(intent.getStringExtra("placeLat"), "string",
						getPackageName()))), Double.parseDouble(getString(getResources()
				.getIdentifier(intent.getStringExtra("placeLng"), "string",
						getPackageName()))));

		// 缩放地图，设置缩放级别
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(new MapStatus.Builder().target(point).zoom(16f)
						.build());
		map.setMapStatus(mMapStatusUpdate);

		// 添加覆盖物
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.ic_map_marker);
		OverlayOptions option = new MarkerOptions().position(point).icon(
				bitmap);

		// 设置地图类型
		map.setMapType(BaiduMap.MAP_TYPE_NORMAL);

		// 在地图上显示覆盖物
		map.addOverlay(option);
		mapView.refreshDrawableState();
		titleList.add("地图");
		viewList.add(mapLayout);

		// 游玩须知
		final LinearLayout noticeView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.travel_place_notice, null);
		titleList.add("旅玩须知");
		viewList.add(noticeView);

		// 常见问题
		final LinearLayout questionView = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.travel_place_questions, null);
		titleList.add("常见问题");
		viewList.add(questionView);

		// Runs on the main thread once per fetch; it creates three WebViews and appends one each
		// to the details, notice and questions pages.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 获取景点详情信息
				super.handleMessage(msg);
				int what = msg.what;
				String message = msg.obj.toString();
				WebView infoWebView = new WebView(TravelPlaceActivity.this);
				WebView noticeWebView = new WebView(TravelPlaceActivity.this);
				WebView questionsWebView = new WebView(TravelPlaceActivity.this);

				if (what == 1) {
					try {
						JSONObject object = new JSONObject(message);
						// Code 1 means the body carries placeinfo, pictures, questions and notice;
						// any other code shows the response's message text centred on all three
						// pages.
						if (object.getInt("code") == 1) {
							String placeInfo = object.getString("placeinfo");
							String pictures = object.getString("pictures");
							String questions = object.getString("questions");
							String notice = object.getString("notice");

							infoWebView.getSettings().setDefaultTextEncodingName(
									"UTF-8");
							// The base URL lets relative links and image paths in the HTML resolve
							// against the server, and the inline style scales every image to the
							// page width; the pictures HTML follows the place info.
							infoWebView.loadDataWithBaseURL(
									"http://www.citycard.example/",
									"<style>img{width:100%;}</style>"
											+ placeInfo + pictures,
									"text/html", "UTF-8", null);
							detailView.addView(infoWebView);

							noticeWebView
									.getSettings()
									.setDefaultTextEncodingName("UTF-8");
							noticeWebView.loadData(notice,
									"text/html;charset=UTF-8", null);
							noticeView.addView(noticeWebView);

							questionsWebView
									.getSettings()
									.setDefaultTextEncodingName("UTF-8");
							questionsWebView.loadData(questions,
									"text/html;charset=UTF-8", null);
							questionView.addView(questionsWebView);
						} else {
							infoWebView
									.loadData(
											"<div style=\"text-align:center;color:#666;font-size:18px;margin-top:50px;\">"
													+ object
															.getString("message")
													+ "</div>",
											"text/html;charset=UTF-8", null);
							noticeWebView
									.loadData(
											"<div style=\"text-align:center;color:#666;font-size:18px;margin-top:50px;\">"
													+ object
															.getString("message")
													+ "</div>",
											"text/html;charset=UTF-8", null);
							questionsWebView
									.loadData(
											"<div style=\"text-align:center;color:#666;font-size:18px;margin-top:50px;\">"
													+ object
															.getString("message")
													+ "</div>",
											"text/html;charset=UTF-8", null);
							detailView.addView(infoWebView);
							noticeView.addView(noticeWebView);
							questionView.addView(questionsWebView);
						}
					} catch (JSONException e) {
						// A parse failure only shows a toast; no WebView is added, so the three
						// pages stay as inflated.
						e.printStackTrace();
						Toast.makeText(TravelPlaceActivity.this,
								"JSON格式转换发生异常~", Toast.LENGTH_SHORT).show();
					}
				} else {
					// Here what is -1 and msg.obj holds the network error text set by the thread,
					// shown on all three pages.
					infoWebView
							.loadData(
									"<div style=\"text-align:center;color:#666;font-size:18px;margin-top:50px;\">"
											+ message + "</div>",
									"text/html;charset=UTF-8", null);
					noticeWebView
							.loadData(
									"<div style=\"text-align:center;color:#666;font-size:18px;margin-top:50px;\">"
											+ message + "</div>",
									"text/html;charset=UTF-8", null);
					questionsWebView
							.loadData(
									"<div style=\"text-align:center;color:#666;font-size:18px;margin-top:50px;\">"
											+ message + "</div>",
									"text/html;charset=UTF-8", null);
					detailView.addView(infoWebView);
					noticeView.addView(noticeWebView);
					questionView.addView(questionsWebView);
				}
			}
		};

		// 获取对应景点信息
		new Thread(new Runnable() {

			@Override
			public void run() {
				String httpUrl = "http://www.citycard.example/appservice_get_travel_place_info?placeName="
						+ placeNameVal;
				// The finally block sends exactly one message: what 1 with the raw body, or -1
				// with an error text, so obj is always set when the handler reads it.
				Message msg = handler.obtainMessage();
				try {
					String retMsg = URLConnectionUtils
							.getStringFromURL(httpUrl);
					msg.what = 1;
					msg.obj = retMsg;
				} catch (IOException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = "网络连接错误，请检查~";
				} finally {
					handler.sendMessage(msg);
				}
			}
		}).start();

		viewPager = (ViewPager) findViewById(R.id.travel_place_detail);
		// Serves the prebuilt views from viewList; instantiateItem returns the view itself as the
		// page key, which is why isViewFromObject compares by identity.
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return titleList.size();
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titleList.get(position);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// Removed views stay in viewList and are added again when their page returns, so
				// their WebViews and map state outlive paging.
				container.removeView(viewList.get(position));
				// 地图页被移除时恢复地图视图
				if (position == 1)
					mapView.onResume();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(viewList.get(position));
				return viewList.get(position);
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.travel_place, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each lifecycle change is passed on to the MapView; mapView is set in onCreate, so these
		// callbacks depend on onCreate having completed.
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

	/**
	 * Takes a View so it fits the click-handler signature; the view is ignored and the activity is
	 * closed.
	 */
	public void finish(View v) {
		super.finish();
	}
}
