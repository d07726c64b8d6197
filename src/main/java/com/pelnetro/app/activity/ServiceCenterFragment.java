/*
 * Shows a service-center home page: a latest-news line, an auto-scrolling image slider and a
 * 16-item business grid that launches other screens. The slider pages come from the hosting
 * activity's "sliderList" extra and are cached in a static list that outlives the fragment's view.
 * The PagerAdapter attaches and detaches those cached views. onResume restarts a 5-second timer
 * that posts POST_SLIDER_IMAGE messages to the handler, which moves the pager; onPause and
 * onDestroyView stop the timer. onDestroyView also recycles the slider bitmaps and clears the
 * cache. Grid position 11 loads a score balance over HTTP on a worker thread; position 15 is left
 * to the subclass.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.db.DBHelper;
import com.pelnetro.app.nfc.BaseDodo;
import com.pelnetro.app.nfc.DoDoMainActivity;
import com.pelnetro.app.utils.URLConnectionUtils;
import com.pelnetro.app.view.MyGridView;
import com.pelnetro.app.view.SliderImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract only because of showRecommendList, which a subclass must supply for grid position 15.
 */
public abstract class ServiceCenterFragment extends Fragment implements AdapterView.OnItemClickListener {

	Activity activity;
	Button moreInfo;
	ViewPager sliderView;
	TextView latestInfo;
	MyGridView businessGridView;
	Handler handler;

	/**
	 * Static, so a new view for this fragment reuses the slider pages built earlier until
	 * onDestroyView sets the list to null.
	 */
	private static List<LinearLayout> sliderItems;

	/**
	 * Message code the slider timer sends; msg.obj holds the target page index.
	 */
	public static final int POST_SLIDER_IMAGE = 0x1110;
	public static final int GET_DATA = 0x1111;

	private int userId;
	private String info_check;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created here rather than at field initialization, so each view creation gets a fresh
		// handler; it only reacts to POST_SLIDER_IMAGE.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (msg.what == POST_SLIDER_IMAGE) {
					int position = Integer.parseInt(msg.obj.toString());
					sliderView.setCurrentItem(position, true);
				}
			}
		};

		activity = getActivity();

		//init Latest Info
		latestInfo = (TextView) activity.findViewById(R.id.latest_info);
		Intent dataIntent = activity.getIntent();
		String newsTitle = dataIntent.getStringExtra("newsTitle");
		latestInfo.setText(newsTitle);
		latestInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = activity.getIntent();
				String newsContent = intent.getStringExtra("newsContent");
				if (!newsContent.equalsIgnoreCase("")) {
					Intent intent1 = new Intent();
					intent1.setClass(activity, WebViewActivity.class);
					intent1.putExtra("title", "资讯详情");
					intent1.putExtra("data", newsContent);
					startActivity(intent1);
				}
			}
		});

		// add the OnClickListener to check_more
		moreInfo = (Button) activity.findViewById(R.id.check_more);
		moreInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, InfoListActivity.class);
				startActivity(intent);
			}
		});

		//define the Business Grid View
		businessGridView = (MyGridView) activity.findViewById(R.id.card_business_grid);
		// get the view of Slider
		sliderView = (ViewPager) activity.findViewById(R.id.main_slider_view);

		// Read before the null check, but used only when the cache is empty and the pages must be
		// built.
		List<String> sliderList = (List<String>) activity.getIntent().getSerializableExtra("sliderList");
		if (sliderItems == null) {
			sliderItems  = new ArrayList<>();

			for (int i = 0; i < sliderList.size(); i++) {
				SliderImageView sliderImageView = new SliderImageView(activity);
				sliderImageView.addSliderImage(sliderList.get(i));
				sliderItems.add(sliderImageView);
			}
		} else {
			// detach cached slider views from their previous parent
			for (int i = 0 ; i < sliderItems.size(); i++) {
				SliderImageView sliderImageView = (SliderImageView) sliderItems.get(i);
				// A view can have only one parent, so a cached page still attached to a destroyed
				// pager's container must be detached before the new adapter adds it again.
				if (null != sliderImageView.getParent()) {
					ViewGroup parent = (ViewGroup) sliderImageView.getParent();
					parent.removeAllViews();
				}
			}
		}

		// init the Slider View
		sliderView.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// The page count follows the shared cache, so the pager shows exactly as many
				// pages as "sliderList" had when the cache was built.
				return sliderItems.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Adds and removes the same cached view objects rather than inflating new ones,
				// which is why isViewFromObject compares them by identity.
				container.removeView(sliderItems.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(sliderItems.get(position));
				return sliderItems.get(position);
			}
		});

		//get the business data
		List<Map<String, Object>> dataList = new ArrayList<>();
		// img and title are parallel arrays: index i gives both the icon and the label of grid
		// cell i, and onItemClick relies on that same index order.
		int[] img = {
				R.drawable.ic_card_recharge, R.drawable.ic_card_balance, R.drawable.ic_apply_card_query,
				R.drawable.ic_service_net, R.drawable.ic_social_security, R.drawable.ic_bill_pay,
				R.drawable.ic_travel_package, R.drawable.ic_travel_recharge_card, R.drawable.ic_library,
				R.drawable.ic_travel_year_card, R.drawable.ic_public_parking, R.drawable.ic_score_balance,
				R.drawable.ic_licai, R.drawable.ic_coupon, R.drawable.ic_yaoyiyao, R.drawable.ic_recommend
		};

		String[] title = {
				getString(R.string.card_recharge), getString(R.string.account_query), getString(R.string.apply_query),
				getString(R.string.site_query), getString(R.string.social_card_query), getString(R.string.bill_pay),
				getString(R.string.travel_card), getString(R.string.travel_recharge_card), getString(R.string.book_borrow),
				getString(R.string.travel_year_card), getString(R.string.public_parking), getString(R.string.user_score_query),
				getString(R.string.money_matters), getString(R.string.coupon), getString(R.string.yao_yi_yao),
				getString(R.string.recommend_prize)
		};

		//set the Data source
		for (int i = 0; i < img.length; i++) {
			// The "image" and "title" keys match the from array below, which maps them onto the
			// icon and name views of each cell.
			Map<String, Object> map = new HashMap<>();
			map.put("image", img[i]);
			map.put("title", title[i]);
			dataList.add(map);
		}
		//projections
		String[] from = new String[]{"image", "title"};
		int[] to = new int[]{R.id.card_business_icon, R.id.card_business_name};
		SimpleAdapter simpleAdapter = new SimpleAdapter(activity, dataList, R.layout.card_business_items, from, to);
		businessGridView.setAdapter(simpleAdapter);
		businessGridView.setOnItemClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_service_center, container, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The grid position is the index into the img/title arrays above, e.g. position 11 is the
		// score-balance cell.
		if (parent.getId() == R.id.card_business_grid) {
			Intent intent = new Intent();
			//to judge the detail business
			switch (position) {
				case 0:
					// to check the info_check
					info_check = BaseDodo.getOrderInfo();
					// The order info is read at click time and passed to the card activity as the
					// "message" extra.
					intent.setClass(activity, DoDoMainActivity.class);
					intent.putExtra("message", info_check);
					startActivity(intent);
					break;
				case 1:
					intent.setClass(activity, CardQueryActivity.class);
					startActivity(intent);
					break;
				case 2:
					intent.setClass(activity, ApplyQueryActivity.class);
					startActivity(intent);
					break;
				case 3:
					intent.setClass(activity, NetPointActivity.class);
					startActivity(intent);

					break;
				case 4:
					intent.setClass(activity, WebViewActivity.class);
					String url = "http://api.qysi.gov.cn/qysiapi/wap/index.html";
					intent.putExtra("url", url);
					intent.putExtra("title", "社保查询");
					startActivity(intent);
					break;
				case 5:
					//BillPayActivity
					intent.setClass(activity, BillPayActivity.class);
					startActivity(intent);
					break;
				case 6:
					intent.setClass(activity, TravelActivity.class);
					startActivity(intent);
					break;
				case 7:
					intent.setClass(activity, DevelopingActivity.class);
					startActivity(intent);
					break;
				case 8:
					intent.setClass(activity, WebViewActivity.class);
					url = "http://mp.weixin.qq.com/s?__biz=MjM5MjE1ODA4Mg==&mid=402025652&idx=1&sn=bf5037a432f9b28e78b19fb30cc510b2#rd";
					intent.putExtra("url", url);
					intent.putExtra("title", "图书借阅");
					startActivity(intent);
					break;
				case 9:
					//DevelopingActivity
					intent.setClass(activity, DevelopingActivity.class);
					startActivity(intent);
					break;
				case 10:
					//DevelopingActivity
					intent.setClass(activity, DevelopingActivity.class);
					startActivity(intent);
					break;
				case 11:
					// user status: login/logout
					if  (userId > 0) {
						// logined

						//get Alert Dialog to get progress
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						LayoutInflater layoutInflater = activity.getLayoutInflater();
						final View progressView = layoutInflater.inflate(R.layout.progress_bar, null);
						// The dialog cannot be cancelled by back or by touching outside, so only
						// the worker thread's dismiss calls close it on every outcome.
						final AlertDialog dialog = builder.setView(progressView).setCancelable(false).create();
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
						dialog.getWindow().setLayout(380, ViewGroup.LayoutParams.WRAP_CONTENT);

						new Thread(new Runnable() {
							@Override
							public void run() {
								// userId is the value onResume last read from DBHelper; this
								// branch runs only when it is positive.
								String httpUrl = "http://www.smartcard.example/appservice_query_score?userId=" + userId;
								try {
									String retMsg = URLConnectionUtils.getStringFromURL(httpUrl);
									JSONObject resultObject = new JSONObject(retMsg);
									// The response must contain "code", "balance" and a "dataList"
									// array; any missing key raises JSONException and takes the
									// JSON error branch.
									final int code = resultObject.getInt("code");
									final String balance = resultObject.getString("balance");
									String dataList = resultObject.getJSONArray("dataList").toString();
									dialog.dismiss();

									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											intent.setClass(activity, BalanceActivity.class);
											intent.putExtra("balanceTitle", "积分余额");
											intent.putExtra("balanceVal", balance);
											intent.putExtra("balanceUnits", "分");
											// The trade detail is attached only when code is 1;
											// the balance screen still opens with the balance for
											// any other code.
											if (code == 1)
												intent.putExtra("tradeDetail", dataList);

											if (isAdded()) // 用户已离开本页时不再打开
												startActivity(intent);
										}
									});
								} catch (IOException e) {
									e.printStackTrace();
									//request error
									dialog.dismiss();

									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(activity, "查询失败，请检查您的网络设置~" , Toast.LENGTH_SHORT).show();
										}
									});
								} catch (JSONException e) {
									e.printStackTrace();
									dialog.dismiss();

									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(activity, "JSON格式错误~", Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}).start();
					} else {
						Toast.makeText(activity, "请先登录~", Toast.LENGTH_SHORT).show();
					}
					break;
				case 12:
					intent.setClass(activity, DevelopingActivity.class);
					startActivity(intent);
					break;
				case 13:
					//CouponActivity
					intent.setClass(activity, CouponListActivity.class);
					startActivity(intent);
					break;
				case 14:
					//DevelopingActivity
					intent.setClass(activity, DevelopingActivity.class);
					startActivity(intent);
					break;
				case 15:
					showRecommendList();
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes both the pending slider Runnable and any queued POST_SLIDER_IMAGE message, so no
		// callback touches the pager after it is nulled below.
		handler.removeCallbacksAndMessages(null);
		sliderView.removeAllViews();
		sliderView.setAdapter(null);
		sliderView = null;

		// Recycles the first ImageView bitmap of each cached page, since the pages are static and
		// would otherwise keep their bitmaps after this view is gone.
		for (int i = 0; i < sliderItems.size(); i++) {
			SliderImageView sliderImageView = (SliderImageView) sliderItems.get(i);
			if (sliderImageView.getChildAt(0) instanceof ImageView) {
				ImageView imageView = (ImageView) sliderImageView.getChildAt(0);
				BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
				Bitmap bitmap = drawable.getBitmap();
				bitmap.recycle();
			}
		}
		// Clearing the cache forces the next onActivityCreated to rebuild the pages from the
		// intent's "sliderList".
		sliderItems = null;
	}

	/**
	 * Called on the UI thread from onItemClick when grid position 15 is tapped.
	 */
	public abstract void showRecommendList();

	@Override
	public void onPause() {
		super.onPause();
		// Stops the slider timer while the fragment is not visible; onResume starts a new one.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		// get userId
		userId = DBHelper.getLoginUserId(activity);
		// Starting from page 0 without animation keeps the timer's next-page step predictable
		// after each resume.
		sliderView.setCurrentItem(0, false);

		// to post the current-Slider image
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Message message = handler.obtainMessage();
				message.what = POST_SLIDER_IMAGE;
				// get current Slider item
				int curPosition = sliderView.getCurrentItem();
				int sliderCount = sliderView.getAdapter().getCount();

				// Wraps around at the last page: with 3 pages, current index 2 gives 0 and index 1
				// gives 2.
				if (curPosition == sliderCount - 1) {
					message.obj = 0;
				} else {
					message.obj = curPosition + 1;
				}
                handler.sendMessage(message);
				// Reposts itself, so the pager advances every 5000 ms until onPause or
				// onDestroyView removes the callbacks.
				handler.postDelayed(this, 5000);
			}
		}, 5000);
	}
}
