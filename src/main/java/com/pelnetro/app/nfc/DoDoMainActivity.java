/*
 * Launch screen for transit card checks. It validates the caller's key=value message into
 * comeInfo, fetches a numeric service status over HTTP on a worker thread, and reads cards that
 * NFC foreground dispatch delivers to onNewIntent. onCreate passes its own launch Intent to
 * onNewIntent. Tag Intents that arrive before the status is known are parked in waiting and
 * replayed on the UI thread once the worker sets statusRead. A loaded card is sent with comeInfo
 * to DoCheckActivity. A bottom help bar slides in and out using two lazily loaded animations.
 */
package com.pelnetro.app.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lantatix.nfc.CardInfo;
import com.lantatix.nfc.CardIso;
import com.lantatix.nfc.ComeInfo;
import com.lantatix.nfc.DataManager;
import com.lantatix.nfc.DebugManager;
import com.lantatix.nfcali.DoCheckActivity;
import com.lantatix.recharge.CRequest;
import com.lantatix.util.CheckCallback;
import com.lantatix.util.CheckCallbackInterface;
import com.lantatix.util.MineAlert;
import com.lantatix.util.SDKBrabebexSwitch;
import com.brabebex.reutil.CityRechargeMess;
import com.pelnetro.app.R;
import com.pelnetro.app.activity.MainActivity;
import com.pelnetro.app.activity.OutServiceActivity;
import com.pelnetro.app.nfc.utils.DoDoDataManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public final class DoDoMainActivity extends Activity {
	Button btnlogin;
	Button btnNfc;

	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;

	CardInfo cardInfo;// 加载数据类

	ComeInfo comeInfo;

	MineAlert mineAlert;
	String verifystring;
	// 公交卡充值
	ImageView chat_flip;

	String mess;
	/**
	 * Filled by getNfcStatus and stays 0 until then; 0 also means out of service. The worker
	 * writes it before the volatile statusRead write, so the UI thread sees the value once
	 * statusRead is true.
	 */
	Integer status = 0;
	volatile boolean statusRead;// 服务状态已取回
	Intent waiting;// 服务状态取回前到达的 Intent

	String tag = getClass().getSimpleName();
	private Resources res;
		
	 

	/**
	 * Branches on status for each Intent: 0 goes to OutServiceActivity, a status above the
	 * installed version code asks for an update, and anything else reads the card. For example,
	 * status 5 with versionCode 3 shows the dialog, while status 3 with versionCode 3 reads the
	 * card.
	 */
	protected void onNewIntent(Intent intent) {

		SDKBrabebexSwitch.bDebugManager = true;
		// 服务状态未取回时先留下，取回后再处理
		if (!statusRead) {
			// Only the latest early Intent is kept; an earlier one is overwritten.
			waiting = intent;
			return;
		}
		// 判断服务状态
		if (status == 0) {
			Intent intent1 = new Intent(DoDoMainActivity.this,
					OutServiceActivity.class);
			startActivity(intent1);
			finish();

		} else if (getVersionCode() < status) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					DoDoMainActivity.this);
			builder.setTitle("提示");
			builder.setMessage("当前版本过低，如果需使用充值功能，请更新到最新版本。");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 返回正常页面
							Intent intent2 = new Intent(DoDoMainActivity.this,
									MainActivity.class);
							startActivity(intent2);
						}
					});

			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

		} else {

			try {
				// 普通读卡
				Parcelable p = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

				// res is set in onCreate only when an NFC adapter exists; an Intent without a tag
				// extra, such as a plain launch, loads no card.
				cardInfo = p != null ? DataManager.load(p, res) : null;

				DebugManager.println(tag, "===========================================");
				DebugManager.println(tag, "开始读卡");
				// Proceeds only when a card was loaded and the static CardIso.add_card flag reads
				// FINDCARD; onDestroy clears that flag.
				if (cardInfo != null
						&& CardIso.add_card.equals("FINDCARD")) {
					DebugManager.println("ci.getCard_cash():"
							+ cardInfo.getCard_cash());
					// 如果金额为空 重新刷卡
					if (TextUtils.isEmpty(cardInfo.getCard_cash())) {
						// The screen stays open, so the next tap arrives through onNewIntent.
						Toast.makeText(DoDoMainActivity.this, "请重新贴卡",
								Toast.LENGTH_LONG).show();
					} else {
						// 公交充值物理卡号
						CityRechargeMess.wlnumber = cardInfo.getCard_phyno();

						Intent intent2 = new Intent();
						intent2.setClass(DoDoMainActivity.this,
								DoCheckActivity.class);
						// 传送数据类
						Bundle b = new Bundle();
						b.putParcelable("cardinfo", cardInfo);
						b.putParcelable("checkinfo", comeInfo);
						intent2.putExtras(b);
						// 跳转
						DoDoMainActivity.this.startActivity(intent2);

						finish();
					}
				} else if (CardIso.add_card.equals("FINDMIFARE")) {
					Toast.makeText(DoDoMainActivity.this, "暂时不支持的卡类型",
							Toast.LENGTH_LONG).show();

				}

			} catch (Exception e) {
				e.printStackTrace();
				DebugManager.println("验卡失败");
				// Any exception while loading or forwarding reports result code 000003 through
				// CheckCallback and then closes the screen.
				CheckCallback.backMessage(0,
						"验卡失败", "000003", null);

				finish();
			}

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 检测网络
		new Thread(new Runnable() {
			// Runs off the main thread because Android forbids network access there; status is
			// stored before statusRead is set, so onNewIntent never sees the flag without the
			// value.
			public void run() {
				status = getNfcStatus();
				statusRead = true;
				runOnUiThread(new Runnable() {
					public void run() {
						// Takes and clears waiting on the UI thread, the same thread where
						// onNewIntent stores it, so a parked Intent is replayed once, and not at
						// all if the activity is finishing.
						Intent intent = waiting;
						waiting = null;
						if (intent != null && !isFinishing())
							onNewIntent(intent);
					}
				});
			}
		}).start();

		new CheckCallback(DoDoMainActivity.this, new CheckCallbackInterface() {

			@Override
			public void success(int resultStatus, String memo,
					String result_code, String card_mation) {

			}

			@Override
			public void fail(int resultStatus, String memo, String result_code,
					String card_mation) {

			}
		});


		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_card);
		
		comeInfo = new ComeInfo();
		// ----->获取传递的数据
		String inmessage = getInEcard();
		// 结束
		chat_flip = (ImageView) findViewById(R.id.chat_flip);
		// getInEcard returns 0000 only when all five launch fields are present and app_id matches;
		// anything else closes the screen before NFC is set up.
		if (null == inmessage || !inmessage.equals("0000")) {
			Toast.makeText(DoDoMainActivity.this, "处理数据出现问题,接收数据异常",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		mViewBar = findViewById(R.id.ll_bottom_bar);
		mHelpLl = (LinearLayout) findViewById(R.id.ll_help);
		mHelpInfoLl = (ImageView) findViewById(R.id.ll_help_info);

		mHelpLl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewBar.setVisibility(View.VISIBLE);
				showBottomBar();
			}
		});

		mHelpInfoLl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideBottomBar();
			}
		});
		// 获取当前Android手机的NFC芯片
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter == null) {
			Toast.makeText(this, "您的手机没有NFC芯片，无法提供公交卡充值查询服务",
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Resources are kept for DataManager.load. The PendingIntent targets this class with
			// FLAG_ACTIVITY_SINGLE_TOP, so dispatched tags reach onNewIntent of this instance
			// instead of starting a new one.
			this.res = this.getResources();
			// 初始化一个PendingIntent
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

			// Handles the launch Intent directly, which carries a tag when NFC started the
			// activity; if the status has not arrived yet, it is parked in waiting.
			onNewIntent(getIntent());
			// 关闭当前视图
			chat_flip.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					finish();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugManager.println("唤醒nfc");
		// Opens the NFC settings screen when the switch is off; the check repeats on every resume.
		refreshStatus();
		// Foreground dispatch is enabled on each resume, so tags matching the DoDoDataManager
		// filters come to this activity while it is in front.
		if (nfcAdapter != null) {
			// 开启前台NFC调度系统，优先处理NFC设备传递过来的数据
			nfcAdapter.enableForegroundDispatch(this, pendingIntent,
					DoDoDataManager.FILTERS, DoDoDataManager.TECHLISTS);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugManager.println("当前视图终结");
		// 当app运行结束数据清空
		CardIso.add_card = "";
	}

	// 此处为底部添加
	private LinearLayout mHelpLl;
	private ImageView mHelpInfoLl;
	private View mViewBar;

	private Animation mAnimEnter;
	private Animation mAnimExit;



	/**
	 * Shared by both animations; comparing instances tells enter from exit, which is why each
	 * animation is loaded once and reused.
	 */
	private AnimationListener mAnimationListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			// The bar becomes visible when the enter animation starts and is hidden only after
			// exit ends, so it stays drawn while sliding out.
			if (animation == mAnimEnter) {
				mViewBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (mAnimExit == animation) {
				mViewBar.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Loads push_up_in on first use; later calls restart the same instance.
	 */
	private void showBottomBar() {
		if (mAnimEnter == null) {
			mAnimEnter = AnimationUtils.loadAnimation(this,
					R.anim.push_up_in);
			mAnimEnter.setAnimationListener(mAnimationListener);
		}
		mViewBar.startAnimation(mAnimEnter);
	}

	private void hideBottomBar() {
		if (mAnimExit == null) {
			mAnimExit = AnimationUtils.loadAnimation(this,
					R.anim.push_down_out);
			mAnimExit.setAnimationListener(mAnimationListener);
		}
		// Skips the exit when the bar is not shown or the exit animation is already attached, so
		// repeated taps do not restart it.
		if (mViewBar.isShown() && mViewBar.getAnimation() != mAnimExit) {
			mViewBar.startAnimation(mAnimExit);
		}
	}

	// 检查NFC开关状态
	private void refreshStatus() {
		if (!nfcAdapter.isEnabled()) {
			Toast.makeText(DoDoMainActivity.this, "NFC开关已经关闭请打开",
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
			startActivityForResult(intent, 0);
		}
	}

	// 得到传递机构的数据
	/* 获得Apk传递过来的参数信息 */
	public String getInEcard() {
		// Starts as success and turns into error at the first missing or mismatched field.
		String returnString = "0000";
		// 从Bundle获取数据的情况
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mess = bundle != null ? bundle.getString("message") : null;

		// With no message extra, falls back to BaseDodo.getOrderInfo, which supplies all five keys
		// and so passes the checks below.
		if (mess == null) {
			mess = BaseDodo.getOrderInfo();
		}

		String mchnit_id = null;
		String service = null;
		String app_id = null;
		String city_code = null;
		String mobile_nu = null;

		if (mess != null) {

			DebugManager.println("", mess);
			// CRequest.URLRequest splits the message into a map; keys other than the five handled
			// below are ignored.
			Map<String, String> mapRequest = CRequest.URLRequest(mess);

			// 获取数据
			Iterator it = mapRequest.keySet().iterator();
			while (it.hasNext()) {
				String strRequestKey = (String) it.next();
				String strRequestValue = mapRequest
						.get(strRequestKey);
				if (strRequestKey.equals("mchnit_id")) {
					mchnit_id = strRequestValue;
					DebugManager.println("mchnit_id=", mchnit_id);
				} else if (strRequestKey.equals("service")) {
					service = strRequestValue;
					DebugManager.println("service=", service);
				} else if (strRequestKey.equals("app_id")) {
					app_id = strRequestValue;
					DebugManager.println("app_id=", app_id);
				} else if (strRequestKey.equals("city_code")) {
					city_code = strRequestValue;
					DebugManager.println("city_code=", city_code);
				} else if (strRequestKey.equals("mobile_nu")) {
					mobile_nu = strRequestValue;
					DebugManager.println("mobile_nu=", mobile_nu);
				}
			}

			// Checks run in the order app_id, city_code, mchnit_id, service, mobile_nu, and fields
			// before the first failure are already stored in comeInfo. For example, a message
			// lacking only service leaves app_id, city_code and mchnit_id set and returns error.
			if (!TextUtils.isEmpty(app_id) && app_id.equals("dalianpay")) {
				comeInfo.setApp_id(app_id);
				if (!TextUtils.isEmpty(city_code)) {
					comeInfo.setCity_code(city_code);
					if (!TextUtils.isEmpty(mchnit_id)) {
						comeInfo.setMchnit_id(mchnit_id);

						if (!TextUtils.isEmpty(service)) {
							comeInfo.setService(service);
							if (!TextUtils.isEmpty(mobile_nu)) {
								comeInfo.setMobile_nu(mobile_nu);

							} else {
								returnString = "error";
							}

						} else {
							returnString = "error";
						}

					} else {
						returnString = "error";
					}

				} else {
					returnString = "error";
				}
			} else {
				returnString = "error";
			}
		}

		return returnString;

	}

	// 之下为检查网络
	public int getNfcStatus() {
		// Returns the first response line as an int. A connection failure, an empty body or a
		// non-numeric line each give 0, which onNewIntent treats as out of service; a body of 4
		// gives 4.
		String status = "0";
		HttpURLConnection connection = null;
		try {
			URL url = new URL("http://www.smartcard.example/app_services_status");
			connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			InputStream in = connection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			status = br.readLine();
			br.close();
			Log.i("status", String.valueOf(status));
			if (status == null) {
				status = "0";
			}
		} catch (IOException e) {
			status = "0";
			Log.i("exception", e.toString());
		} finally {
			// Disconnects whether or not the read succeeded.
			if (connection != null)
				connection.disconnect();
		}
		try {
			return Integer.parseInt(status);
		} catch (NumberFormatException e) {
			Log.i("exception", e.toString());
			return 0;
		}
	}

	// 获取版本号(内部识别号)
	public int getVersionCode() {
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = getPackageManager();
			// getPackageName()是当前应用的包名
			PackageInfo packInfo;
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			int versionCode = packInfo.versionCode;
			Log.i("versionCode", "versionCode:" + versionCode);
			return versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Fallback when the package lookup throws; any status above 1 then triggers the update
		// dialog.
		return 1;
	}

}
