/*
 * Validates the launch parameters, checks a remote service status, then reads an NFC card and
 * hands it to a checking screen. onCreate starts a background thread that fetches the status,
 * while getInEcard parses the incoming message into a ComeInfo. When that succeeds, it sets up the
 * help bar and NFC foreground dispatch, then passes the launch intent to onNewIntent. onNewIntent
 * holds intents back until the status is known. A status of 0 opens the out-of-service screen, and
 * a status above the installed version code shows an upgrade dialog. Otherwise the tag is loaded
 * and, depending on CardIso.add_card, DoCheckActivity starts with the card and check info.
 */
package com.pelnetro.app;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lantatix.nfc.CardInfo;
import com.lantatix.nfc.CardIso;
import com.lantatix.nfc.ComeInfo;
import com.lantatix.nfc.DebugManager;
import com.lantatix.nfcali.DoCheckActivity;
import com.lantatix.recharge.CRequest;
import com.lantatix.util.CheckCallback;
import com.lantatix.util.CheckCallbackInterface;
import com.lantatix.util.MineAlert;
import com.lantatix.util.SDKBrabebexSwitch;
import com.brabebex.reutil.CityRechargeMess;
import com.pelnetro.app.activity.OutServiceActivity;
import com.pelnetro.app.nfc.BaseDodo;
import com.pelnetro.app.nfc.DoDoDataManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public final class DoDoMainActivity extends Activity {

	private NfcAdapter nfcAdapter;
	/**
	 * Re-targets this activity with SINGLE_TOP, so tags discovered while it is in front arrive
	 * through onNewIntent on the same instance.
	 */
	private PendingIntent pendingIntent;
	Button btnlogin, btnNfc;
	/**
	 * Filled by getInEcard from the launch parameters and forwarded as "checkinfo".
	 */
	ComeInfo co;
	CardInfo ci;

	String mess;
	MineAlert ma;
	private Resources res;
	ImageView chat_flip;

	private View mViewBar;
	private Animation mAnimEnter;
	private Animation mAnimExit;

	private LinearLayout mHelpLl;
	private ImageView mHelpInfoLl;
	/**
	 * Result of getNfcStatus: 0 means the service is off or could not be read; any other value is
	 * compared with the installed version code.
	 */
	int status;
	/**
	 * Written by the status thread and read on the UI thread; because it is volatile and set after
	 * status, a reader that sees true also sees the new status.
	 */
	volatile boolean statusRead;
	/**
	 * Only the latest early intent is kept; an earlier one still waiting is overwritten. It is
	 * touched only on the UI thread.
	 */
	Intent waiting;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The status request runs off the main thread; intents that arrive before it is read wait
		// in onNewIntent and are handled here once it is.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				status = getNfcStatus();
				statusRead = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Taking and clearing the parked intent on the UI thread means it is
						// handled once; isFinishing stops it reaching an activity already closing.
						Intent intent = waiting;
						waiting = null;
						if (intent != null && !isFinishing())
							onNewIntent(intent);
					}
				});
			}
		});
		thread.start();
		new CheckCallback(DoDoMainActivity.this, new CheckCallbackInterface() {

			@Override
			public void success(int resultStatus, String memo, String result_code,
					String card_mation) {
			}

			@Override
			public void fail(int resultStatus, String memo, String result_code,
					String card_mation) {
			}
		});

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_card);

		co = new ComeInfo();
		// Must run after co is created, because it stores the parsed parameters into co.
		String inmessage = getInEcard();
		chat_flip = (ImageView) findViewById(R.id.chat_flip);

		// "0000" means either no message was found at all or every required parameter was present
		// and accepted.
		if (inmessage != null && inmessage.equals("0000")) {

			// 提示
			mViewBar = findViewById(R.id.ll_bottom_bar);

			mHelpLl = (LinearLayout) findViewById(R.id.ll_help);
			mHelpInfoLl = (ImageView) findViewById(R.id.ll_help_info);
			mHelpLl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewBar.setVisibility(View.VISIBLE);
					showBottomBar();
				}
			});
			mHelpInfoLl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideBottomBar();
				}
			});

			// nfc
			nfcAdapter = NfcAdapter.getDefaultAdapter(this);
			if (nfcAdapter == null) {
				Toast.makeText(this,
						"您的手机没有NFC芯片，无法提供公交卡充值查询服务",
						Toast.LENGTH_SHORT).show();
				finish();
			}
			this.res = getResources();
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

			// The launch intent goes through the same path as later tags, so a tag that launched
			// the activity is handled too, or parked if the status is not read yet.
			onNewIntent(this.getIntent());
		} else {
			Toast.makeText(this, "处理数据出现问题,接收数据异常", Toast.LENGTH_LONG).show();
			finish();
		}
		chat_flip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		SDKBrabebexSwitch.bDebugManager = true;
		if (!statusRead) {// the status thread hands it back once the status is read
			waiting = intent;
			return;
		}
		if (status == 0) {
			Intent intent1 = new Intent(DoDoMainActivity.this,
					OutServiceActivity.class);
			startActivity(intent1);
			finish();
		} else {
			// For example, installed version 5 with status 6 shows the dialog, while status 5 or
			// lower goes on to read the card.
			if(getVersionCode()<status){
				AlertDialog.Builder builder = new AlertDialog.Builder(DoDoMainActivity.this);
				builder.setTitle("提示");
				builder.setMessage("当前版本过低，请进入清远市民卡微信公众号点击“服务中心”->“在线充值”，更新应用后再充值！");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				});
				builder.create().show();
			}else {
				try {
					Parcelable p = intent
							.getParcelableExtra(NfcAdapter.EXTRA_TAG);
					// A missing tag gives a null ci, so only the FINDMIFARE branch can still
					// react.
					ci = p != null ? DoDoDataManager.load(p, res) : null;
					if (ci != null && CardIso.add_card.equals("FINDCARD")) {
						// An empty balance means the card was not fully read, so the user is asked
						// to tap it again.
						if (!TextUtils.isEmpty(ci.getCard_cash())) {
							CityRechargeMess.wlnumber = ci.getCard_phyno();
							Intent intent1 = new Intent();
							intent1.setClass(DoDoMainActivity.this,
									DoCheckActivity.class);
							Bundle bundle = new Bundle();
							bundle.putParcelable("cardinfo", ci);
							bundle.putParcelable("checkinfo", co);
							intent1.putExtras(bundle);

							startActivity(intent1);
							finish();
						} else {
							Toast.makeText(DoDoMainActivity.this, "请重新贴卡",
									Toast.LENGTH_LONG).show();
						}
					} else if (CardIso.add_card.equals("FINDMIFARE")) {
						Toast.makeText(DoDoMainActivity.this,
								"暂时不支持的卡类型",
								Toast.LENGTH_LONG).show();
					}
					
				} catch (Exception e) {
					DebugManager.println("验卡失败");
					CheckCallback.backMessage(0, "验卡失败", "000003", null);
					finish();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugManager.println("唤醒nfc");
		// Runs on every resume, so the user is sent to NFC settings each time they come back with
		// NFC still off.
		refreshStatus();
		// nfcAdapter is only assigned when the parameters were accepted, so dispatch stays off
		// otherwise.
		if (nfcAdapter != null)
			nfcAdapter.enableForegroundDispatch(this, pendingIntent,
					DoDoDataManager.FILTERS, DoDoDataManager.TECHLISTS);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugManager.println("当前视图终结");
		// add_card is static, so it is reset here to keep a later instance from acting on this
		// one's card type.
		CardIso.add_card = "";
	}

	/**
	 * Shared by both animations, which it tells apart by identity, so the bar is shown when the
	 * enter animation starts and hidden when the exit animation ends.
	 */
	private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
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

	private void showBottomBar() {
		// Each animation is loaded once and reused on later taps.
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

		// The exit animation starts only if the bar is visible and not already exiting, so
		// repeated taps do not restart it.
		if (mViewBar.isShown()) {
			if (mViewBar.getAnimation() != mAnimExit) {
				mViewBar.startAnimation(mAnimExit);
			}
		}
	}

	private void refreshStatus() {
		if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
			Toast.makeText(this, "NFC开关已经关闭请打开",
					Toast.LENGTH_LONG).show();
			Intent setnfc = new Intent(Settings.ACTION_NFC_SETTINGS);
			startActivityForResult(setnfc, 0);
		}
	}

	/**
	 * Reads "message" from the intent extras, falling back to BaseDodo.getOrderInfo. It returns
	 * "0000" when neither gives a message. Otherwise the five required values must be non-empty
	 * and app_id must match the expected literal, or it returns "error". The checks run in order
	 * and stop at the first failure, so values set before it stay in co. For example, a valid
	 * app_id with no city_code leaves app_id set and returns "error".
	 */
	public String getInEcard() {
		String returnString = "0000";
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		mess = extras != null ? extras.getString("message") : null;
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
			// Keys other than the five listed are ignored; if a key repeats in the map, the last
			// value seen wins.
			Map<String, String> map = CRequest.URLRequest(mess);
			Iterator<String> it = map.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = map.get(key);
				if (key.equals("mchnit_id")) {
					mchnit_id = value;
					DebugManager.println("mchnit_id=", mchnit_id);
				} else if (key.equals("service")) {
					service = value;
					DebugManager.println("service=", service);
				} else if (key.equals("app_id")) {
					app_id = value;
					DebugManager.println("app_id=", app_id);
				} else if (key.equals("city_code")) {
					city_code = value;
					DebugManager.println("city_code=", city_code);
				} else if (key.equals("mobile_nu")) {
					mobile_nu = value;
					DebugManager.println("mobile_nu=", mobile_nu);
				}
			}
			if (!TextUtils.isEmpty(app_id) && app_id.equals("dalianpay")) {
				co.setApp_id(app_id);
			} else {
				return "error";
			}
			if (!TextUtils.isEmpty(city_code)) {
				co.setCity_code(city_code);
			} else {
				return "error";
			}
			if (!TextUtils.isEmpty(mchnit_id)) {
				co.setMchnit_id(mchnit_id);
			} else {
				return "error";
			}
			if (!TextUtils.isEmpty(service)) {
				co.setService(service);
			} else {
				return "error";
			}
			if (!TextUtils.isEmpty(mobile_nu)) {
				co.setMobile_nu(mobile_nu);
			} else {
				return "error";
			}
		} else {
			return returnString;
		}
		return returnString;
	}

	/**
	 * Blocking network read, called only from the background thread in onCreate. Only the first
	 * response line counts. An IOException, an empty response or a non-numeric line all give 0; a
	 * line of " 3 " trims and parses to 3.
	 */
	public  int getNfcStatus() {
		int status = 0;
		 String statusStr = "0";
			URL url;
			HttpURLConnection connection = null;
			try {
				url = new URL("http://www.cardservice.example/app_services_status");
			
				connection = (HttpURLConnection )url. openConnection();
		        connection.setDoInput(true);
		        InputStream is = connection.getInputStream();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(
		                is));
		        statusStr = reader.readLine();
		        reader.close();
		        Log.i("status", String.valueOf(statusStr));
		        if(statusStr == null){
		        	statusStr = "0";
		        }
			} catch (IOException e) {
				Log.i("exception", e.toString());
				return status;
			} finally {
				if (connection != null)
					connection.disconnect();
			}
			try {
				status = Integer.parseInt(statusStr.trim());
			} catch (NumberFormatException e) {
				Log.i("exception", e.toString());
				return 0;
			}
	        return status;
	}
	
	/**
	 * Falls back to 1 if the package lookup throws, which lets any status above 1 trigger the
	 * upgrade dialog.
	 */
	public int getVersionCode(){
		int mCode = 1;
		try {
			PackageManager packageManager = this.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			Log.i("versionCode", "versionCode:"+packageInfo.versionCode);
			mCode = packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mCode;
	}
}
