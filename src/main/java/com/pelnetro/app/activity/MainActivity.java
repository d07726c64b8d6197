package com.pelnetro.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.db.DBHelper;
import com.pelnetro.app.model.BroadcastListener;
import com.pelnetro.app.provider.MessageContentProvider;
import com.pelnetro.app.receiver.MyReceiver;
import com.pelnetro.app.service.ImageViewService;
import com.pelnetro.app.service.TimerService;
import com.pelnetro.app.utils.ImageType;
import com.pelnetro.app.utils.URLConnectionUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener,
		BroadcastListener {
	List<LinearLayout> footerBtnList = new ArrayList<LinearLayout>();
	List<TextView> footerBtnTitleList = new ArrayList<TextView>();
	List<Fragment> fragmentContainer = new ArrayList<Fragment>();
	LinearLayout serviceBtn;
	TextView serviceBtnTitle;
	LinearLayout cardBusinessBtn;
	TextView cardBusinessBtnTitle;
	LinearLayout specialBtn;
	TextView specialBtnTitle;
	LinearLayout personalBtn;
	TextView personalBtnTitle;

	TextView messageNumber;
	private Bitmap bitmap;
	ImageView startView;
	Dialog downloadDialog;
	ProgressBar progressBar;
	TextView progressNum;
	TextView maxNum;

	FragmentManager fm;
	FragmentTransaction ft;
	MyHandler handler;

	ImageButton client, message;
	RelativeLayout recommendLayout;
	GridView recommendList, serviceList;
	ServiceCenterFragment serviceCenter;
	CardBusinessFragment cardBusiness;
	SpecialFragment special;
	PersonalFragment personal;
	public int status;
	private MyReceiver myReceiver = new MyReceiver();
	private SQLiteDatabase db;
	private DBHelper dbHelper;
	private ContentResolver cr;
	private int userId;
	private long time = System.currentTimeMillis();
	private boolean canBack = false;
	private int messageCount;

	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		/* 设置启动页图片 */
		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.start_logo);
		startView = (ImageView) this.findViewById(R.id.start_view);
		startView.setImageBitmap(bitmap);

		cr = this.getContentResolver();
		userId = DBHelper.getLoginUserId(this);

		client = (ImageButton) this.findViewById(R.id.client_service);
		client.setOnClickListener(this);
		message = (ImageButton) this.findViewById(R.id.message_box);
		message.setOnClickListener(this);
		messageNumber = (TextView) this.findViewById(R.id.message_number);

		findFooterButton();

		handler = new MyHandler(this);
		new Thread(new Runnable() {

			public void run() {
				Message msg = handler.obtainMessage();
				String httpUrl = "http://www.citycard.example/appservice_start_data?userId="
						+ userId;
				JSONObject object;
				JSONArray sliderArray = new JSONArray();
				ImageViewService imageViewService;
				List<String> list = new ArrayList<String>();
				String newsTitle = new String();
				String newsContent = new String();
				String[] imgUrl = null;
				try {
					imageViewService = new ImageViewService(MainActivity.this);
					String retMsg = URLConnectionUtils.getStringFromURL(httpUrl);
					Log.i("retMsg", retMsg);
					object = new JSONObject(retMsg);
					sliderArray = object.getJSONArray("imageData");
					imgUrl = new String[sliderArray.length()];
					// 获取网络图片地址
					for (int i = 0; i < sliderArray.length(); i++) {
						JSONObject temp = sliderArray.getJSONObject(i);
						imgUrl[i] = temp.getString("imageurl");
					}
					list = imageViewService.getSliderImages(imgUrl);

					if (object.has("userInfo")) {
						JSONObject userInfo = object.getJSONObject("userInfo");
						int scoreBalance = userInfo.getInt("score");
						double accountMoney = userInfo
								.getDouble("accountmoney");
						SharedPreferences userSharedPreferences = MainActivity.this
								.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
						final SharedPreferences.Editor editor = userSharedPreferences.edit();
						editor.putInt("scoreBalance", scoreBalance);
						editor.putString("accountMoney",
								String.format("%.2f", accountMoney));
						editor.commit();
					}

					if (object.has("newsData")) {
						JSONObject newsObject = object.getJSONObject("newsData");
						newsTitle = newsObject.getString("title");
					} else {
						newsTitle = "欢迎使用清远市民卡APP";
					}
					if (object.has("newsData")) {
						JSONObject newsObject = object.getJSONObject("newsData");
						newsContent = newsObject.getString("contents");
					}
					status = getNfcStatus();
				} catch (Exception e) {
					e.printStackTrace();
					dbHelper = new DBHelper(MainActivity.this, "pelnetro.db",
							null, 1);
					db = dbHelper.getReadableDatabase();
					String sql = "select * from ImageUrl where imageType=?";
					Cursor cursor = db.rawQuery(sql,
							new String[] { ImageType.IndexSliderImage
									.toString() });
					imgUrl = new String[cursor.getCount()];
					int i = 0;
					while (cursor.moveToNext()) {
						imgUrl[i] = cursor.getString(cursor
								.getColumnIndex("imageUrl"));
						i++;
					}
					cursor.close();
					db.close();
					newsTitle = "欢迎使用清远市民卡APP";
				} finally {
					if (list.size() == 0) {
						for (int i = 0; i < imgUrl.length; i++) {
							String imgName = imgUrl[i].substring(imgUrl[i]
									.lastIndexOf("/") + 1);
							list.add(imgName);
						}
					}
					Intent intent = getIntent();
					intent.putExtra("sliderList", (Serializable) list);
					intent.putExtra("newsTitle", newsTitle);
					intent.putExtra("newsContent", newsContent);
					if (System.currentTimeMillis() - time < 1000) {
						handler.sendMessageDelayed(msg, 1000);
					} else {
						handler.sendMessage(msg);
					}
				}
			}

		}).start();
	}

	public void doInReceiver(Context context, Intent intent) {
		String action = intent.getAction();
		NotificationManager nfyManager = (NotificationManager) this
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		if (action.equalsIgnoreCase("com.pelnetro.app.broadcast.logout")) {
			messageCount = 0;
			messageNumber.setVisibility(View.GONE);
			messageNumber.setText(String.valueOf(messageCount));
			nfyManager.cancel(1);
		}
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (getVersionCode() < status) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("版本更新");
			builder.setIcon(getResources()
					.getDrawable(R.drawable.ic_question));
			builder.setMessage("检测到新版本，是否立即更新？");
			builder.setPositiveButton("是",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							updateApp();
						}
					});
			builder.setNegativeButton("否",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	protected void onResume() {
		super.onResume();
		userId = DBHelper.getLoginUserId(this);
		Cursor cursor = cr
				.query(MessageContentProvider.CONTENT_URI, null,
						"messageStatus=? and userId=?", new String[] { "0",
								String.valueOf(userId) }, null);
		int count = cursor.getCount();
		cursor.close();
		int visibility = (count <= 0) ? View.GONE : View.VISIBLE;
		messageNumber.setText(String.valueOf(count));
		messageNumber.setVisibility(visibility);
	}

	protected void onDestroy() {
		super.onDestroy();
		if (canBack) { // 启动页结束时才注册了接收器
			unregisterReceiver(myReceiver);
		}
		bitmap.recycle();
		bitmap = null;
	}

	public static class MyHandler extends Handler {
		WeakReference<MainActivity> wr;

		public MyHandler(MainActivity activity) {
			wr = new WeakReference<MainActivity>(activity);
		}

		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (wr.get() == null || wr.get().isDestroyed()) { // 界面已销毁（如旋转屏幕），消息作废
				return;
			}
			if (msg.what == 1) {
				wr.get().progressBar.setProgress(msg.arg1);
				wr.get().progressNum.setText(String.valueOf(msg.arg1));
			} else if (msg.what == 2) {
				wr.get().downloadDialog.dismiss();
				// 安装APK文件
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(wr.get().getFileStreamPath("pelnetro.apk")),
						"application/vnd.android.package-archive");
				wr.get().startActivity(intent);
			} else if (msg.what == -1) {
				wr.get().downloadDialog.dismiss();
				Toast.makeText(wr.get().getApplicationContext(),
						"下载失败，请检查网络设置~", Toast.LENGTH_LONG).show();
			} else {
				wr.get().startView.setVisibility(View.GONE);
				wr.get().startView.setImageBitmap(null);
				wr.get().startView = null;
				wr.get().canBack = true;
				wr.get().initFragment();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.pelnetro.app.broadcast.login");
				filter.addAction("com.pelnetro.app.broadcast.logout");
				wr.get().myReceiver.setBroadcastListener(wr.get());
				wr.get().registerReceiver(wr.get().myReceiver, filter);
				Intent service = new Intent(wr.get()
						.getApplicationContext(), TimerService.class);
				MainIBinder mainIBinder = new MainIBinder(wr.get());
				Bundle bundle = new Bundle();
				bundle.putBinder("binder", mainIBinder);
				service.putExtra("bundle", bundle);
				wr.get().startService(service);
				
				if (wr.get().getVersionCode() < wr.get().status) {
					AlertDialog.Builder builder = new AlertDialog.Builder(wr.get());
					builder.setTitle("版本更新");
					builder.setIcon(wr
							.get().getResources().getDrawable(R.drawable.ic_question));
					builder.setMessage("检测到新版本，是否立即更新？");
					builder.setPositiveButton("是",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									wr.get().updateApp();
								}
							});
					builder.setNegativeButton("否",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					Dialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			}
		}
	}

	public static class MainIBinder extends Binder {
		private WeakReference<MainActivity> wr;

		public MainIBinder(MainActivity activity) {
			wr = new WeakReference<MainActivity>(activity);
		}

		public void doWork(Bundle bundle) {
			if (wr.get() != null) {
				int msgCount = bundle.getInt("msgCount");
				wr.get().messageNumber.setVisibility(View.VISIBLE);
				wr.get().messageNumber.setText(String.valueOf(msgCount));
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (recommendList != null && recommendList.getVisibility() == View.VISIBLE) {
			recommendList.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.recommend_list_out_anim));
			recommendList.setVisibility(View.GONE);
			recommendLayout.setVisibility(View.GONE);
		} else if (serviceList != null && serviceList.getVisibility() == View.VISIBLE) {
			serviceList.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.recommend_list_out_anim));
			serviceList.setVisibility(View.GONE);
			recommendLayout.setVisibility(View.GONE);
		} else {
			if (canBack && (keyCode == KeyEvent.KEYCODE_BACK)) {
				if (System.currentTimeMillis() - time > 1000) {
					Toast.makeText(this, "再按一次退出清远市民卡", Toast.LENGTH_SHORT)
							.show();
					time = System.currentTimeMillis();
				} else {
					flag = super.onKeyDown(keyCode, event);
				}
			} else if (!canBack && (keyCode == KeyEvent.KEYCODE_BACK)) {
				flag = true;
			} else {
				flag = super.onKeyDown(keyCode, event);
			}
		}
		return flag;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void findFooterButton() {
		serviceBtn = (LinearLayout) this.findViewById(R.id.footer_btn_service);
		serviceBtnTitle = (TextView) this
				.findViewById(R.id.footer_btn_title_service);
		footerBtnList.add(serviceBtn);
		footerBtnTitleList.add(serviceBtnTitle);

		cardBusinessBtn = (LinearLayout) this
				.findViewById(R.id.footer_btn_card_business);
		cardBusinessBtnTitle = (TextView) this
				.findViewById(R.id.footer_btn_title_card_business);
		footerBtnList.add(cardBusinessBtn);
		footerBtnTitleList.add(cardBusinessBtnTitle);

		specialBtn = (LinearLayout) this
				.findViewById(R.id.footer_btn_special);
		specialBtnTitle = (TextView) this
				.findViewById(R.id.footer_btn_title_special);
		footerBtnList.add(specialBtn);
		footerBtnTitleList.add(specialBtnTitle);

		personalBtn = (LinearLayout) this
				.findViewById(R.id.footer_btn_personal);
		personalBtnTitle = (TextView) this
				.findViewById(R.id.footer_btn_title_personal);
		footerBtnList.add(personalBtn);
		footerBtnTitleList.add(personalBtnTitle);

		ImageView btn = (ImageView) this
				.findViewById(R.id.footer_btn_service_icon);
		btn.setImageDrawable(getResources().getDrawable(
				R.drawable.footer_btn_index_on));
		footerBtnTitleList.get(0).setTextColor(
				getResources().getColor(R.color.footer_btn_title_on));
	}

	public void resetFooterButton() {
		for (int i = 0; i < footerBtnList.size(); i++) {
			switch (i) {
			case 0:
				ImageView btn = (ImageView) footerBtnList.get(i).findViewById(
						R.id.footer_btn_service_icon);
				btn.setImageDrawable(getResources().getDrawable(
						R.drawable.footer_btn_index));
				break;
			case 1:
				btn = (ImageView) footerBtnList.get(i).findViewById(
						R.id.footer_btn_card_business_icon);
				btn.setImageDrawable(getResources().getDrawable(
						R.drawable.footer_btn_card));
				break;
			case 2:
				btn = (ImageView) footerBtnList.get(i).findViewById(
						R.id.footer_btn_special_icon);
				btn.setImageDrawable(getResources().getDrawable(
						R.drawable.footer_btn_special));
				break;
			case 3:
				btn = (ImageView) footerBtnList.get(i).findViewById(
						R.id.footer_btn_personal_icon);
				btn.setImageDrawable(getResources().getDrawable(
						R.drawable.footer_btn_personal));
				break;
			default:
				break;
			}
			footerBtnTitleList.get(i).setTextColor(
					getResources().getColor(R.color.footer_btn_title));
		}
	}

	public void initView() {
		recommendLayout = (RelativeLayout) this
				.findViewById(R.id.recommend_layout);
		recommendList = (GridView) this.findViewById(R.id.recommend_list);
		final String[] recommendTitle = { "微信好友", "微信朋友圈", "手机短信", "复制链接" };
		final int[] recommendIcon = { R.drawable.ic_weixinhaoyou_icon,
				R.drawable.ic_pengyouquan_icon, R.drawable.ic_duanxin_icon,
				R.drawable.ic_fuzhilianjie_icon };
		recommendList.setAdapter(new BaseAdapter() {

			public int getCount() {
				return recommendTitle.length;
			}

			public Object getItem(int position) {
				return recommendTitle[position];
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = MainActivity.this.getLayoutInflater()
							.inflate(R.layout.recommend_grid_item, parent,
									false);
				}
				ImageView icon = (ImageView) convertView
						.findViewById(R.id.recommend_icon);
				TextView title = (TextView) convertView
						.findViewById(R.id.recommend_title);
				icon.setImageDrawable(getResources().getDrawable(
						recommendIcon[position]));
				title.setText(recommendTitle[position]);
				return convertView;

			}

		});
		recommendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				recommendLayout.setVisibility(View.GONE);
				recommendList.setVisibility(View.GONE);
				switch (position) {
				case 0:
					shareWeixin(0);
					break;
				case 1:
					shareWeixin(1);
					break;
				case 2:
					Uri smsToUri = Uri.parse("smsto:");
					Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					mIntent.putExtra("sms_body",
							getString(R.string.recommend_sms));
					startActivity(mIntent);
					break;
				case 3:
					ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					ClipData clip = ClipData
							.newPlainText("app_download_url",
									"http://a.app.qq.com/o/simple.jsp?pkgname=com.pelnetro.app");
					cm.setPrimaryClip(clip);
					Toast.makeText(MainActivity.this, "复制成功，可以发给您的朋友们了。",
							Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}

		});

		serviceList = (GridView) this.findViewById(R.id.service_list);
		final String[] serviceTitle = { "QQ客服", "客服热线" };
		final int[] serviceIcon = { R.drawable.ic_qq_service,
				R.drawable.ic_phone_service };
		serviceList.setAdapter(new BaseAdapter() {

			public int getCount() {
				return serviceTitle.length;
			}

			public Object getItem(int position) {
				return serviceTitle[position];
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = MainActivity.this.getLayoutInflater()
							.inflate(R.layout.recommend_grid_item, parent,
									false);
				}
				ImageView icon = (ImageView) convertView
						.findViewById(R.id.recommend_icon);
				TextView title = (TextView) convertView
						.findViewById(R.id.recommend_title);
				icon.setImageDrawable(getResources().getDrawable(
						serviceIcon[position]));
				title.setText(serviceTitle[position]);
				return convertView;

			}

		});
		serviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				recommendLayout.setVisibility(View.GONE);
				serviceList.setVisibility(View.GONE);
				switch (position) {
				case 0:
					Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID",
							MainActivity.this);
					int res = tencent.startWPAConversation(
							MainActivity.this, "10000001", "");
					if (res != 0) {
						Toast.makeText(MainActivity.this, "拉取QQ客服失败~",
								Toast.LENGTH_LONG).show();
					}
					break;
				case 1:
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:4000000000"));
					startActivity(intent);
					break;

				default:
					break;
				}
			}
		});
	}

	public void initFragment() {
		initView();

		Cursor cursor = cr
				.query(MessageContentProvider.CONTENT_URI, null,
						"messageStatus=? and userId=?", new String[] { "0",
								String.valueOf(userId) }, null);
		int count = cursor.getCount();
		cursor.close();
		int visibility = (count <= 0) ? View.GONE : View.VISIBLE;
		messageNumber.setText(String.valueOf(count));
		messageNumber.setVisibility(visibility);

		serviceCenter = new ServiceCenterFragment() {

			@Override
			public void showRecommendList() {
				recommendList.startAnimation(AnimationUtils.loadAnimation(
						MainActivity.this, R.anim.recommend_list_anim));
				recommendList.setVisibility(View.VISIBLE);
				recommendLayout.setVisibility(View.VISIBLE);
			}

		};
		cardBusiness = new CardBusinessFragment();
		special = new SpecialFragment();
		personal = new PersonalFragment();
		fragmentContainer.add(serviceCenter);
		fragmentContainer.add(cardBusiness);
		fragmentContainer.add(special);
		fragmentContainer.add(personal);
		fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		ft.replace(R.id.main_view_container, serviceCenter);
		ft.commitAllowingStateLoss();
		for (int i = 0; i < footerBtnList.size(); i++) {
			footerBtnList.get(i).setOnClickListener(this);
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.footer_btn_service:
			resetFooterButton();
			FragmentTransaction fTransaction = fm.beginTransaction();
			fTransaction.replace(R.id.main_view_container, serviceCenter);
			fTransaction.commitAllowingStateLoss();
			ImageView btn = (ImageView) this
					.findViewById(R.id.footer_btn_service_icon);
			btn.setImageDrawable(getResources().getDrawable(
					R.drawable.footer_btn_index_on));
			serviceBtnTitle.setTextColor(getResources().getColor(
					R.color.footer_btn_title_on));
			break;
		case R.id.footer_btn_card_business:
			resetFooterButton();
			fTransaction = fm.beginTransaction();
			fTransaction.replace(R.id.main_view_container, cardBusiness);
			fTransaction.commitAllowingStateLoss();
			btn = (ImageView) this
					.findViewById(R.id.footer_btn_card_business_icon);
			btn.setImageDrawable(getResources().getDrawable(
					R.drawable.footer_btn_card_on));
			cardBusinessBtnTitle.setTextColor(getResources().getColor(
					R.color.footer_btn_title_on));
			break;
		case R.id.footer_btn_special:
			resetFooterButton();
			fTransaction = fm.beginTransaction();
			fTransaction.replace(R.id.main_view_container, special);
			fTransaction.commitAllowingStateLoss();
			btn = (ImageView) this.findViewById(R.id.footer_btn_special_icon);
			btn.setImageDrawable(getResources().getDrawable(
					R.drawable.footer_btn_special_on));
			specialBtnTitle.setTextColor(getResources().getColor(
					R.color.footer_btn_title_on));
			break;
		case R.id.footer_btn_personal:
			resetFooterButton();
			fTransaction = fm.beginTransaction();
			fTransaction.replace(R.id.main_view_container, personal);
			fTransaction.commitAllowingStateLoss();
			btn = (ImageView) this.findViewById(R.id.footer_btn_personal_icon);
			btn.setImageDrawable(getResources().getDrawable(
					R.drawable.footer_btn_personal_on));
			personalBtnTitle.setTextColor(getResources().getColor(
					R.color.footer_btn_title_on));
			break;
		case R.id.message_box:
			Intent intent = new Intent(this, UserMessageListActivity.class);
			startActivity(intent);
			break;
		case R.id.client_service:
			serviceList.setVisibility(View.VISIBLE);
			serviceList.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.recommend_list_anim));
			recommendLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	public int getNfcStatus() {
		String statusStr = "";
		HttpURLConnection connection = null;
		try {
			URL url = new URL("http://www.citycard.example/app_services_status");
			connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			InputStream is = connection.getInputStream();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			statusStr = reader.readLine();
			reader.close();
			Log.i("status", String.valueOf(statusStr));
		} catch (IOException e) {
			Log.i("exception", e.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		if (statusStr == null || statusStr.length() == 0) {
			statusStr = "0";
		}
		return Integer.valueOf(statusStr);
	}

	public int getVersionCode() {
		int versionCode = 1;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			versionCode = info.versionCode;
			Log.i("versionCode", "versionCode:" + info.versionCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public void updateApp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getLayoutInflater()
				.inflate(R.layout.progress_bar_item_view, null);
		progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
		progressNum = (TextView) view.findViewById(R.id.progress_title);
		maxNum = (TextView) view.findViewById(R.id.max_title);
		progressBar.setMax(100);
		maxNum.setText("/100");
		builder.setIcon(getResources().getDrawable(R.drawable.ic_download));
		builder.setTitle("下载中...");
		builder.setView(view);
		downloadDialog = builder.create();
		downloadDialog.setCancelable(false);
		downloadDialog.show();
		new Thread(new Runnable() {
			public void run() {
				String httpUrl = "https://www.citycard.example/citycard.apk";
				Message msg = null;
				HttpURLConnection connection = null;
				InputStream is = null;
				FileOutputStream os = null;
				try {
					URL url = new URL(httpUrl);
					connection = (HttpURLConnection) url
							.openConnection();
					connection.setConnectTimeout(10000);
					is = connection.getInputStream();
					double fileSize = connection.getContentLength();
					int total = 0, len = 0, percent = 0;
					// 下载到应用私有目录：安装程序可读，其他应用不能替换
					File downloadFile = getFileStreamPath("pelnetro.apk");
					os = openFileOutput("pelnetro.apk", MODE_WORLD_READABLE);
					byte[] buffer = new byte[1024 * 1024];
					while ((len = is.read(buffer)) > 0) {
						os.write(buffer, 0, len);
						total += len;
						int temp = (int) ((total / fileSize) * 100);
						if (temp - percent >= 1) {
							percent = temp;
							msg = handler.obtainMessage();
							msg.arg1 = percent;
							msg.what = 1;
							handler.sendMessage(msg);
						}
					}
					os.close();
					msg = handler.obtainMessage();
					if (isSignedAsInstalled(MainActivity.this, downloadFile)) {
						msg.what = 2;
					} else {
						downloadFile.delete();
						msg.what = -1;
					}
				} catch (IOException e) {
					e.printStackTrace();
					msg = handler.obtainMessage();
					msg.what = -1;
				} finally {
					try {
						if (os != null)
							os.close();
						if (is != null)
							is.close();
					} catch (IOException e) {
					}
					if (connection != null)
						connection.disconnect();
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	public static boolean isSignedAsInstalled(Context context, File apk) {
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo archive = manager.getPackageArchiveInfo(
					apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = manager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void shareWeixin(int scene) {
		IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		api.registerApp("YOUR_WX_APP_ID");
		if (!api.isWXAppInstalled()) {
			Toast.makeText(this, "您还没有安装微信安户端", Toast.LENGTH_SHORT).show();
		} else {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.pelnetro.app";
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = "清远市民卡APP";
			msg.description = "足不出户,玩转市民卡，尽在手机APP!";
			Bitmap thumb = BitmapFactory.decodeResource(getResources(),
					R.drawable.login_logo);
			msg.setThumbImage(thumb);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = scene;
			api.sendReq(req);
		}
	}
}
