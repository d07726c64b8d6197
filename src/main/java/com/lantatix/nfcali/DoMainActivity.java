/*
 * Checks the launch parameters and then reads a transit card over NFC. When a readable card with a
 * balance is found, it hands the card data and the launch data to DoCheckActivity. onCreate first
 * runs getInEcard, which checks the "message" extra and copies its fields into co. Only a "0000"
 * result goes on to NFC setup and processes the launch intent at once. onResume turns on
 * foreground dispatch, so later taps come back through onNewIntent. The static CardIso.add_card
 * status is read after each load and cleared when the activity is destroyed.
 */
package com.lantatix.nfcali;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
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

import com.lantatix.nfc.CRequest;
import com.lantatix.nfc.CardInfo;
import com.lantatix.nfc.CardIso;
import com.lantatix.nfc.ComeInfo;
import com.lantatix.nfc.DataManager;
import com.lantatix.nfc.DebugManager;
import com.lantatix.util.CheckCallback;
import com.lantatix.util.MineAlert;
import com.brabebex.reutil.CityRechargeMess;
import com.pelnetro.app.R;

import java.util.Iterator;
import java.util.Map;

/**
 * 
 *         <p>
 *         系统描述：获取卡内余额信息
 *         </p>
 *         <p>
 *         功能描述：读取卡片内余额
 *         </p>
 */
public final class DoMainActivity extends Activity {// 主界面

	String tag = this.getClass().getSimpleName();
	CardInfo ci;
	// /本地请求calss
	ComeInfo co;
	/**
	 * Holds null on a device without NFC.
	 */
	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private Resources res;
	Button btnNfc;
	Button btnlogin;
	ImageView chat_flip;
	MineAlert ma;
	String mess;
	/* 验证码 */
	String verifystring;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉窗口标题
		setContentView(R.layout.main_card);

		co = new ComeInfo();
		// getInEcard writes into co through its setters, so co must be created first.
		String inmessage = getInEcard();
		chat_flip = (ImageView) findViewById(R.id.chat_flip);

		// 判断数据是否正确
		if (inmessage != null && inmessage.equals("0000")) {
			mViewBar = findViewById(R.id.ll_bottom_bar);

			mHelpLl = (LinearLayout) findViewById(R.id.ll_help);
			mHelpInfoLl = (ImageView) findViewById(R.id.ll_help_info);

			mHelpLl.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewBar.setVisibility(View.VISIBLE);
					showBottomBar();
				};
			});
			mHelpInfoLl.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hideBottomBar();
				};
			});

			nfcAdapter = NfcAdapter.getDefaultAdapter(this);
			if (nfcAdapter == null) {
				Toast.makeText(this, "您的手机没有NFC芯片，无法提供公交卡充值查询服务",
						Toast.LENGTH_SHORT).show();
				finish();
			}
			// /读取资源进行赋值
			this.res = getResources();
			// The SINGLE_TOP intent back to this class makes dispatched tags reach this running
			// instance through onNewIntent instead of starting a new activity.
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(
					this, getClass())
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			// Handles a tag that launched the activity. Without EXTRA_TAG, ci becomes null and
			// nothing more happens.
			this.onNewIntent(getIntent());
		} else {// 数据不正确的话
			Toast.makeText(this, "处理数据出现问题,接收数据异常", Toast.LENGTH_LONG).show();
			finish();
		}
		// The flip image closes the screen in both branches, including after the error toast.
		chat_flip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		try {

			Parcelable tag = intent
					.getParcelableExtra(NfcAdapter.EXTRA_TAG);

			DebugManager.println(this.tag,
					"===========================================");
			DebugManager.println(this.tag, "开始读卡");
			// DataManager.load runs only when a tag is present. It uses res, which is assigned
			// before this first call in onCreate.
			this.ci = tag == null ? null : DataManager.load(tag, this.res);
			DebugManager.println("CardIso.add_card:" + CardIso.add_card);
			DebugManager.println("ci:" + (ci == null));
			// After the load, FINDCARD with a non-null ci goes on to the balance check, and
			// FINDMIFARE shows the unsupported-card toast. Any other status waits quietly for the
			// next tap.
			if (ci != null && (CardIso.add_card).equals("FINDCARD")) {

				DebugManager.println("ci.getCard_cash():" + ci.getCard_cash());
				// An empty cash value is treated as an incomplete read, so the user is asked to
				// tap again rather than moving on.
				if (!TextUtils.isEmpty(ci.getCard_cash())) {
					// Puts the physical card number in a static field on CityRechargeMess, where
					// other code can read it.
					CityRechargeMess.wlnumber = ci.getCard_phyno();

					// 获取到数据请跳转页面：
					Intent intentCheck = new Intent();
					intentCheck.setClass(DoMainActivity.this,
							DoCheckActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("cardinfo", ci);// 发送卡数据
					bundle.putParcelable("checkinfo", co);// 发送check传送的数据
					intentCheck.putExtras(bundle);
					startActivity(intentCheck);
					// Finishing here means Back from the check screen does not return to this
					// reading screen.
					DoMainActivity.this.finish();

				} else {
					Toast.makeText(DoMainActivity.this, "请重新贴卡",
							Toast.LENGTH_LONG).show();
				}
			} else if ((CardIso.add_card).equals("FINDMIFARE")) {
				Toast.makeText(DoMainActivity.this, "暂时不支持的卡类型",
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			DebugManager.println("验卡失败");
			// Any exception during the read reports code "000003" through CheckCallback and closes
			// the screen.
			CheckCallback.backMessage(0, "验卡失败", "000003", null);
			finish();
		}

	}

	// /读卡
	@Override
	protected void onResume() {
		super.onResume();
		DebugManager.println("唤醒nfc");
		refreshStatus();
		if (nfcAdapter != null) {
			// DataManager.FILTERS and TECHLISTS decide which tags are routed to this activity
			// while it is in the foreground.
			nfcAdapter.enableForegroundDispatch(this, this.pendingIntent,
					DataManager.FILTERS, DataManager.TECHLISTS);
		}
	}

	/**
	 * 进销毁操作
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugManager.println("当前视图终结");
		// Clears the shared card status so a later instance does not act on this instance's last
		// read.
		CardIso.add_card = "";
	}

	private Animation mAnimEnter, mAnimExit;
	private ImageView mHelpInfoLl;
	private LinearLayout mHelpLl;
	private View mViewBar;

	/**
	 * One listener serves both animations and tells them apart by identity against mAnimEnter and
	 * mAnimExit.
	 */
	private AnimationListener mAnimationListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			// The bar is made visible when the enter animation starts, so it shows while sliding
			// in. On exit it becomes GONE only when the animation ends.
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
		// Each animation is loaded once and then reused on later taps.
		if (mAnimEnter == null) {
			mAnimEnter = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
			mAnimEnter.setAnimationListener(mAnimationListener);
		}
		mViewBar.startAnimation(mAnimEnter);
	}

	private void hideBottomBar() {
		if (mAnimExit == null) {
			mAnimExit = AnimationUtils
					.loadAnimation(this, R.anim.push_down_out);
			mAnimExit.setAnimationListener(mAnimationListener);
		}
		// Does nothing if the bar is already hidden or already running its exit animation, so
		// repeated taps do not restart the slide.
		if (mViewBar.isShown() && mViewBar.getAnimation() != mAnimExit) {
			mViewBar.startAnimation(mAnimExit);
		}
	}

	private void refreshStatus() {
		// Runs on every resume, so coming back from settings without turning NFC on prompts again.
		if (!nfcAdapter.isEnabled()) {
			Toast.makeText(this, "NFC开关已经关闭请打开", Toast.LENGTH_LONG).show();
			startActivityForResult(
					new Intent(Settings.ACTION_NFC_SETTINGS), 0);
		}
	}

	/**
	 * Returns "0000" when the message is absent or valid, and "error" otherwise. A valid message
	 * fills co as a side effect.
	 */
	public String getInEcard() {
		String returnString = "0000";// 返回数据信息
		Intent intent = getIntent();
		// 数据传递,获取参数;
		this.mess = intent.getStringExtra("message");
		String mchnit_id = null;
		String service = null;
		String app_id = null;
		String city_code = null;
		String mobile_nu = null;
		// With no "message" extra, the method still returns "0000", but co stays unfilled.
		if (mess == null) {// 没有数据直接返回
		} else {
			DebugManager.println("", this.mess);
			Map<String, String> mapRequest = CRequest.URLRequest(mess);

			// Keys other than the five listed are ignored, and each key appears once because it
			// comes from a Map.
			Iterator it = mapRequest.keySet().iterator();// 获取key集合对象
			while (it.hasNext()) {
				String key = (String) it.next();// 获取key
				String value = mapRequest.get(key); // 获取value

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

			}// end of while
				// 验证数据是否正确：
			if (!TextUtils.isEmpty(app_id) && app_id.equals("dalianpay")) {
				co.setApp_id(app_id);
				if (TextUtils.isEmpty(city_code)) {
					return "error";
				} else
					co.setCity_code(city_code);
				if (TextUtils.isEmpty(mchnit_id)) {
					return "error";
				} else
					co.setMchnit_id(mchnit_id);
				if (TextUtils.isEmpty(service)) {
					return "error";
				} else
					co.setService(service);
				if (TextUtils.isEmpty(mobile_nu)) {
					return "error";
				} else
					co.setMobile_nu(mobile_nu);
			} else {
				return "error";
			}
		}
		return returnString;// 返回数据正确
	}

}
