/*
 * Shows special offers as a four-page swipeable list with a matching strip of category tabs. After
 * the activity is created, it builds one list page per title and starts a background thread. That
 * thread fetches the offer JSON, saves each offer's image locally and posts one message to a
 * main-thread handler. The handler caches the JSON on success or reads the cached copy on failure.
 * It then sorts the items into per-category buckets in dataContainer and shows each page's list or
 * its empty tip. Tapping a tab moves the pager, and changing page scrolls the strip and
 * re-highlights the tab through reset.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnetro.app.R;
import com.pelnetro.app.service.ImageViewService;
import com.pelnetro.app.utils.ImageType;
import com.pelnetro.app.utils.URLConnectionUtils;
import com.pelnetro.app.view.SpecialCategoryView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: SpecialFragment
 * @Description: 特惠视图
 */
public class SpecialFragment extends Fragment {

	/**
	 * Tab titles; their count of four fixes the number of pages, tabs and category buckets, so
	 * dataContainer's size of 4 and the item category values 0 to 3 must stay in step with it.
	 */
	private String[] titles = { "推荐", "商盟折扣", "旅游线路", "主题卡" };

	private List<ListView> adapterViewList;
	private JSONArray dataArray;
	private List<Map<String, Object>> dataList;
	/**
	 * One ArrayList per title, indexed by an item's "category"; each list is also the live backing
	 * store of that page's ListView adapter, so the handler fills these lists in place rather than
	 * replacing them.
	 */
	private Object[] dataContainer;
	private List<View> viewList;
	
	ViewPager viewPager;
	HorizontalScrollView horizontalScrollView;
	SpecialCategoryView categoryView;
	LinearLayout progressBar;
	Activity activity;
	ContentResolver cr;
	Handler handler;
	
	public final int GET_DATA_OK = 0x3001;
	public final int GET_DATA_ERROR = 0x3002;
	public final int GET_DATA_EXCEPTION = 0x3003;
	
	private String host = "http://www.service.example/";
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Created here because initView, called later from onActivityCreated, fills the
		// dataContainer slots and appends to viewList and adapterViewList.
		dataList = new ArrayList<Map<String, Object>>();
		dataContainer = new Object[4];
		viewList = new ArrayList<View>();
		adapterViewList = new ArrayList<ListView>();
		return inflater.inflate(R.layout.activity_special, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		cr = activity.getContentResolver();
		// Runs on the main thread; the background loader in SpecialAdapter.run posts exactly one
		// message here.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Loading is over either way, so the spinner shown by initView is hidden first.
				progressBar.setVisibility(View.GONE);
				int what = msg.what;
				try {
					JSONObject object = new JSONObject();
					if(what == GET_DATA_OK){
						
						// On success the fresh JSON overwrites a private file, so a later failed
						// load can fall back to it.
						OutputStream os = activity.openFileOutput("speical_data.txt", Context.MODE_PRIVATE);
						os.write(msg.obj.toString().getBytes());
						os.close();
						object = new JSONObject(msg.obj.toString());
						
					}else if(what == GET_DATA_EXCEPTION){
						
						// On failure the last cached JSON is read back; if no cache exists the
						// open throws and the catch leaves all buckets as they were.
						InputStream is = activity.openFileInput("speical_data.txt");
						byte[] buffer = new byte[1024];
						// 先收齐字节再解码，汉字不会在块边界被拆开
						ByteArrayOutputStream data = new ByteArrayOutputStream();
						while (true) {
							int len = is.read(buffer);
							// read returns -1 at end of stream; stopping on 0 as well ends the
							// loop once nothing more arrives.
							if(len <= 0) break;
							data.write(buffer, 0, len);
						}
						is.close();
						object = new JSONObject(data.toString());
						
					}
					
					// For any other message code object is still the empty JSONObject, so
					// getJSONArray throws and nothing is added.
					dataArray = object.getJSONArray("data");
					List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject temp = dataArray.getJSONObject(i);
						Map<String, Object> tempMap = new HashMap<String, Object>();
						for (Iterator<String> iterator = temp.keys(); iterator
								.hasNext();) {
							String key = iterator.next();
							tempMap.put(key, temp.get(key));
						}
						list.add(tempMap);
					}
					// dataList keeps every item; the loop below copies each map into the bucket
					// for its category.
					dataList = list;
					
					for (int i = 0; i < dataList.size(); i++) {
						Map<String, Object> tempMap = dataList.get(i);
						// category must parse as an int from 0 to 3; a non-numeric or out-of-range
						// value throws, the catch swallows it, items earlier in the array stay
						// added and later ones are skipped. Buckets are not cleared first, so
						// items are appended to whatever they already hold.
						int category = Integer.parseInt(tempMap.get("category")
								.toString());
						@SuppressWarnings("unchecked")
						List<Map<String, Object>> categoryList = (ArrayList<Map<String, Object>>) dataContainer[category];
						categoryList.add(tempMap);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					// Runs even after an exception, so each page ends up showing either its list
					// or the no-offers tip; notifyDataSetChanged makes the adapter reread its
					// bucket.
					for (int i = 0; i < adapterViewList.size(); i++) {
						if(((ArrayList<Map<String, Object>>)dataContainer[i]).size() == 0){
							viewList.get(i).findViewById(R.id.no_special_tips).setVisibility(View.VISIBLE);
							adapterViewList.get(i).setVisibility(View.GONE);
						}else{
							viewList.get(i).findViewById(R.id.no_special_tips).setVisibility(View.GONE);
							adapterViewList.get(i).setVisibility(View.VISIBLE);
							((BaseAdapter)adapterViewList.get(i).getAdapter()).notifyDataSetChanged();
						}
					}
				}
			};
		};
		
		
		// Separate SpecialAdapter instances serve as the tab adapter and the tab click listener;
		// the class holds no state of its own.
		categoryView.setAdapter(new SpecialAdapter());
		categoryView.setOnItemClickListener(new SpecialAdapter());

		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return titles.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// Pages are the prebuilt views from viewList, only added and removed, never
				// recreated; isViewFromObject works because instantiateItem returns the view
				// itself.
				container.removeView(viewList.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(viewList.get(position));
				return viewList.get(position);
			}

		});
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				int w = categoryView.getWidth();
				// Assumes equal-width tabs: with a strip 800 px wide and four titles each tab is
				// 200 px, so selecting page 2 scrolls to 400.
				horizontalScrollView.setScrollX((w / titles.length) * position);
				reset(position);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		// Highlights the first tab, since no page change fires for the initial page.
		reset(0);
		// Started only after handler is assigned, because run posts to it; the network and image
		// downloads stay off the main thread.
		new Thread(new SpecialAdapter()).start();
	}

	public void initView(){
		activity = getActivity();
		viewPager = (ViewPager)activity.findViewById(R.id.special_content_viewpager);
		horizontalScrollView = (HorizontalScrollView)activity.findViewById(R.id.h_scroll_view);
		categoryView = (SpecialCategoryView)activity.findViewById(R.id.special_category);
		progressBar = (LinearLayout)activity.findViewById(R.id.progressBar);
		for (int i = 0; i < titles.length; i++) {
			dataContainer[i] = new ArrayList<Map<String, Object>>();
			View view = activity.getLayoutInflater().inflate(R.layout.special_content_list, viewPager, false);
			ListView listView = (ListView) view.findViewById(R.id.special_list_view);
			// Held as a final reference so this page's adapter and click listener read the same
			// bucket the handler later fills.
			final List<Map<String, Object>> categoryList = (ArrayList<Map<String, Object>>) dataContainer[i];
			listView.setAdapter(new BaseAdapter() {

				@Override
				public int getCount() {
					return categoryList.size();
				}

				@Override
				public Object getItem(int position) {
					return categoryList.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Recycled rows are reused; only new rows are inflated.
					if(convertView == null){
						convertView = activity.getLayoutInflater().inflate(R.layout.special_content_list_items, parent, false);
					}
					Map<String, Object> dataMap = categoryList.get(position);
					
					ImageView specialIcon = (ImageView) convertView.findViewById(R.id.special_icon);
					// "imagename" is added by run after the image is saved, so items read from the
					// cache carry the name stored at that time.
					String imageName = dataMap.get("imagename").toString();
					InputStream is;
					try {
						is = activity.openFileInput(imageName);
						Bitmap bm = BitmapFactory.decodeStream(is);
						is.close();
						// Every icon is scaled to 200 by 200 without filtering; if the file cannot
						// be opened the IOException is caught and the icon is left unchanged.
						Bitmap scaled = Bitmap.createScaledBitmap(bm, 200, 200, false);
						specialIcon.setImageBitmap(scaled);
						// createScaledBitmap may return the source itself when no scaling is needed
						if (scaled != bm) {
							bm.recycle();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					TextView specialTitle = (TextView) convertView.findViewById(R.id.special_title);
					specialTitle.setText(dataMap.get("specialtitle").toString());
					
					TextView specialContent = (TextView) convertView.findViewById(R.id.special_content);
					specialContent.setText(dataMap.get("specialinfo").toString());
					
					TextView specialTime = (TextView) convertView.findViewById(R.id.special_time);
					// Shows only the first ten characters of begintime, so that value must be at
					// least ten characters long.
					specialTime.setText("时间至"+dataMap.get("begintime").toString().substring(0, 10));
					return convertView;
				}
			});
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Opens the item's detail page in WebViewActivity, passing its URL and a fixed
					// title.
					String url = categoryList.get(position).get("specialurl").toString();
					Intent intent = new Intent(activity, WebViewActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("title", "特惠详情");
					startActivity(intent);
				}
			});
			
			adapterViewList.add(listView);
			viewList.add(view);
		}
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * 指示切换
	 * @param position
	 */
	public void reset(int position) {

		// Every tab is first reset to the normal text colour and a white background, then only the
		// tab at position is highlighted; position must be below getChildCount.
		for (int i = 0; i < categoryView.getChildCount(); i++) {
			TextView tx = (TextView) categoryView.getChildAt(i).findViewById(
					R.id.special_category_title);
			tx.setTextColor(activity.getResources().getColor(R.color.label_title));
			categoryView.getChildAt(i).setBackground(activity.getResources().getDrawable(R.color.bg_white));
		}

		TextView tx = (TextView) categoryView.getChildAt(position).findViewById(
				R.id.special_category_title);
		tx.setTextColor(activity.getResources().getColor(R.color.bg_red));
		categoryView.getChildAt(position).setBackground(activity.getResources().getDrawable(R.drawable.selector));

	}

	/**
	 * Category tab adapter and click handler; also loads the special list in the background.
	 */
	class SpecialAdapter extends BaseAdapter implements Runnable,AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Moves the pager with animation; the pager's onPageSelected then scrolls the strip
			// and calls reset.
			viewPager.setCurrentItem(position, true);
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Object getItem(int position) {
			return titles[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			if (view == null) {
				view = activity.getLayoutInflater().inflate(
						R.layout.special_category_list_items, container, false);
			}
			TextView title = (TextView) view
					.findViewById(R.id.special_category_title);
			title.setText(titles[position]);
			return view;
		}

		@Override
		public void run() {
			// Obtained before the try so the finally can always send it, whatever failed.
			Message msg = handler.obtainMessage();
			String httpUrl = host + "appservice_special_list";
			try {
				String jsonStr = URLConnectionUtils.getStringFromURL(httpUrl);
				JSONObject object = new JSONObject(jsonStr);
				JSONArray array = object.getJSONArray("data");
				ImageViewService imageViewService = new ImageViewService(activity);
				for (int i = 0; i < array.length(); i++) {
					JSONObject tem = array.getJSONObject(i);
					
					// Each image path is resolved against host and saved locally; the returned
					// file name is stored in the item so getView can open it later.
					String imageUrl = host + tem.getString("specialimage");
					String imageName = imageViewService.saveImageFromUrl(imageUrl, ImageType.SprcialImage);
					tem.put("imagename", imageName);
				}
 				// The JSON, now with imagename fields, travels as a string and is parsed again by
 				// the handler.
 				msg.obj = object.toString();
				msg.what = GET_DATA_OK;
			} catch (IOException e) {
				e.printStackTrace();
				// Network and parse failures both yield GET_DATA_EXCEPTION, which makes the
				// handler fall back to the cached file.
				msg.what = GET_DATA_EXCEPTION;
			} catch (JSONException e) {
				e.printStackTrace();
				msg.what = GET_DATA_EXCEPTION;
			}finally{
				handler.sendMessage(msg);
			}
		}
	}
}
