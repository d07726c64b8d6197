/*
 * Shows a transit card's balance, city and history, lets the user pick one of four top-up amounts,
 * and runs a card check followed by an Alipay payment before handing off to DoRechargeActivity.
 * onCreate reads the CardInfo and ComeInfo extras, copies card details into static fields of
 * BrabeBexHelper, BrabeBexAll and CityRechargeMess, and decides through auth whether a top-up may
 * start. The recharge button calls goCharge, which passes a BrabebexCity request to
 * BrabeBexUtils.iPay; the reply comes back on handle as message 402. A passed check leads to
 * goAlipay, while every other outcome reports through CheckCallback.backMessage and closes the
 * screen.
 */
package com.lantatix.nfcali;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.pay.PayTask;
import com.lantatix.nfc.AddAtr;
import com.lantatix.nfc.CardInfo;
import com.lantatix.nfc.CardIso;
import com.lantatix.nfc.ComeInfo;
import com.lantatix.nfc.DebugManager;
import com.lantatix.nfc.Util;
import com.lantatix.recharge.BaseAlipay;
import com.lantatix.util.CheckCallback;
import com.lantatix.util.BrabeBexHelper;
import com.aldelor.recharge.SpeciaDataTran;
import com.brabebex.reutil.CityRechargeMess;
import com.aldelor.recharge.BrabeBexAll;
import com.aldelor.recharge.BrabeBexId;
import com.aldelor.recharge.BrabeBexUtils;
import com.pelnetro.app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

//充值页面
public class DoCheckActivity extends Activity implements OnClickListener {
	private String TAG = "DoCheckActivity";
	private BrabeBexUtils brabebexUtils;
	/** 充值 */
	private Button btn_do_recharge;
	/** 返回按钮 */
	private ImageView chat_flip;
	/** 卡号 */
	private TextView tv_card_no;
	/** 余额 */
	private TextView tv_card_balance;
	/** 卡所属城市 */
	private TextView tv_card_city;
	/** 卡片历史交易 */
	private LinearLayout layout_hist_list;
	private TextView tv_none_hist;
	/**
	 * Request object for the card check; goCharge replaces it with a fresh instance on every
	 * attempt, so nothing from an earlier attempt carries over.
	 */
	private com.aldelor.recharge.BrabebexCity dcity;
	private Context context;
	/** 卡上返回数据 */
	String[] command_back = null;
	/** 卡片数据 */
	CardInfo mData;
	/** 用户输入数据 */
	ComeInfo mOrder;
	private String date = null;
	private String time = null;
	private String cash = null;
	/** 返回状态码 */
	int action_code = 1;
	/** 返回状态信息 */
	String action = "";
	/** 返回异常代码 */
	String action_nu = "";
	private LinearLayout mLowCash = null;
	private Button mTenYuanBtn = null;
	private Button mTwentyYuanBtn = null;
	private Button mHundredYuanBtn = null;
	private Button mTwoHundredYuanBtn = null;
	private Button mFiveHundredYuanBtn = null;
	/**
	 * The three amount arrays are parallel and indexed by iflag (0 to 3): Alipay amounts in yuan,
	 * the same amounts as eight-digit decimal strings, and those values in hex. For example, index
	 * 1 gives "100.00", "00010000" and "00002710", and 0x2710 is 10000.
	 */
	private String[] alipay_monery = { "50.00","100.00","200.00","500.00" };
	private String[] dodopay_monery = { "00005000", "00010000", "00020000","00050000" };
	private String[] dodopay_moneryhex = { "00001388", "00002710","00004E20", "0000C350" };
	/**
	 * Index of the selected amount. It starts at 0, matching the first button, which onCreate
	 * draws as selected.
	 */
	int iflag = 0;
	
	/**
	 * Set only when the device model appears in R.array.all_phone_model. It is cleared again when
	 * the city or card type is rejected, and the recharge button checks it to choose between
	 * paying and reporting a refusal.
	 */
	boolean auth = false;
	String spi_card_cash = ""; // 卡余额
	String spi_city_nu = ""; // 卡所属城市
	String spi_card_nu = ""; // 交通部卡号
	String spi_card_face = ""; // 卡商家号
	String spi_card_ats = "";
	/**
	 * Result string returned to CheckCallback. It starts as the balance from
	 * BrabeBexHelper.card_cash, and several handler branches append "|"-separated card number and
	 * card fields to it.
	 */
	String card_mation = null;
	int begin = 1;

	/**
	 * Runs on the thread that creates the activity and receives the outcome of brabebexUtils.iPay.
	 * Only what 402 is handled, and each branch except the success branch ends by calling back and
	 * finishing.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handle = new Handler() {

		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// The reply is expected as a String in msg.obj; a different type throws
				// ClassCastException, which the catch at the bottom absorbs.
				String strRet = (String) msg.obj;
				switch (msg.what) {
				/** 返回验卡结果信息 */
				case 402:
					// The first six characters are the status. A reply shorter than six characters
					// makes substring throw, and the catch below then swallows it, so neither a
					// callback nor finish happens for that reply.
					if (strRet != null&& strRet.substring(0, 6).equals(AllError.CHECKSUCCESS)) {
						BrabeBexAll.Apdu = strRet;
						// Drops the six-character status and keeps the rest in the shared
						// BrabeBexAll.Apdu before payment starts.
						BrabeBexAll.Apdu=BrabeBexAll.Apdu.substring(6, BrabeBexAll.Apdu.length());
						goAlipay();

					} else if (strRet != null && strRet.equals("020003")){
						
							action_code = 0;
							action = "查询成功,环境异常";
							action_nu = "000003";		
							// Appends the card number, card type and card limit to the balance,
							// for example "5000|<card number>|<type>|<limit>".
							card_mation = card_mation+"|"+BrabeBexHelper.spi_card_nu+"|"+CityRechargeMess.dl_card_type+"|"+CityRechargeMess.dl_card_limit;	
							DebugManager.println("验卡成功，第三方可以进行选金额扣款"+strRet);
							CheckCallback.backMessage(action_code, action,action_nu, card_mation);
							DoCheckActivity.this.finish();

					} else if (strRet != null && strRet.equals("555555")) {
						action_code = 1;
						action = "网络异常";
						action_nu = "000004";
						card_mation = card_mation+"|"+BrabeBexHelper.spi_card_nu+"|"+CityRechargeMess.dl_card_type+"|"+CityRechargeMess.dl_card_limit;	
						DebugManager.println("查询成功，环境异常不可充值"+strRet);
						CheckCallback.backMessage(action_code, action,action_nu, card_mation);
						DoCheckActivity.this.finish();
					
					}
				
				    else if (strRet != null && strRet.equals("011002")) {
					action_code = 0;
					action = "卡片启用标志异常";
					action_nu = "000003";
					card_mation = card_mation+"|"+BrabeBexHelper.spi_card_nu+"|"+CityRechargeMess.dl_card_type+"|"+CityRechargeMess.dl_card_limit;	
					DebugManager.println("卡片启用标志异常"+strRet);
					CheckCallback.backMessage(action_code, action,action_nu, card_mation);
					DoCheckActivity.this.finish();
					
				} else if (strRet != null && strRet.equals("011003")) {
					// For this status and the ones below, card_mation is sent without the appended
					// card fields, unlike the branches above.
					action_code = 0;
					action = "黑名单卡";
					action_nu = "000003";
					DebugManager.println("卡片启用标志异常"+strRet);
					CheckCallback.backMessage(action_code, action,action_nu, card_mation);
					DoCheckActivity.this.finish();
					
				} else if (strRet != null && strRet.equals("000002")) {
					action_code = 0;
					action = "验卡失败";
					action_nu = "000004";
					DebugManager.println("执行失败，这里失败了,可能是超时"+strRet);
					CheckCallback.backMessage(action_code, action,action_nu, card_mation);
					DoCheckActivity.this.finish();

				}
				 else if (strRet != null && strRet.equals("020005")) {
						action_code = 0;
						action = "验卡失败";
						action_nu = "000003";
						DebugManager.println("执行失败，这里失败了,可能是超时"+strRet);
						CheckCallback.backMessage(action_code, action,action_nu, card_mation);
						DoCheckActivity.this.finish();

					}
				 else {
					// Any status not matched above, including a null reply, reports a failed check
					// with code "000003".
					action_code = 0;
					action = "验卡失败";
					action_nu = "000003";
					DebugManager.println("执行失败，这里失败了,可能是超时"+strRet);
					CheckCallback.backMessage(action_code, action,action_nu, card_mation);
					DoCheckActivity.this.finish();
				 }
					break;
				default:
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_recharge);
		brabebexUtils = new BrabeBexUtils(this);
		dcity = new com.aldelor.recharge.BrabebexCity();
		context = this;

		// 卡片数据
		mData = (CardInfo) getIntent().getParcelableExtra("cardinfo");
		// Both extras are used without null checks; a missing "cardinfo" or "checkinfo" extra
		// throws as soon as its getters are called below.
		mOrder = (ComeInfo) getIntent().getParcelableExtra("checkinfo");

		btn_do_recharge = (Button) findViewById(R.id.btn_do_recharge);
		chat_flip = (ImageView) findViewById(R.id.chat_flip);
		tv_card_no = (TextView) findViewById(R.id.tv_card_no);
		tv_card_balance = (TextView) findViewById(R.id.tv_card_balance);
		tv_card_city = (TextView) findViewById(R.id.tv_card_city);
		layout_hist_list = (LinearLayout) findViewById(R.id.layout_hist_list);
		tv_none_hist = (TextView) findViewById(R.id.tv_none_hist);
		/** 删除所有的view */
		layout_hist_list.removeAllViews();
		
		tv_card_balance.setText("余额:" + mData.getCard_cash() + "元");	
		// Converts the displayed balance with changeY2F and stores the result where the rest of
		// the recharge code reads it.
		BrabeBexHelper.card_cash=BrabeBexUtils.changeY2F(mData.getCard_cash());
		BrabeBexHelper.card_nu_spi = mData.getCard_phyno();
		BrabeBexHelper.city_nu = AddAtr.setSpiNo(mData.getCard_name(), context);
		tv_card_city.setText(AddAtr.setCardName(mData.getCard_name(), context));
		// getCard_no must contain at least one ":". Part [1] and part [0] are passed to
		// BackCardNo, with the second part first.
		String[] cardNoArray = mData.getCard_no().split(":");
		tv_card_no.setText("卡号:"
				+ BackCardNo.backCardNo(mData.getCard_name(), cardNoArray[1],
						cardNoArray[0]));
		BrabeBexHelper.spi_card_nu = BackCardNo.backCardNo(mData.getCard_name(),
				cardNoArray[1], cardNoArray[0]);
		BrabeBexHelper.spi_card_innu = BackCardNo.backInNo(mData.getCard_name(),
				cardNoArray[1], cardNoArray[0]);
		String city_nu_in = mOrder.getCity_code();
		
		
		// Hyphens and spaces are removed before the case-insensitive comparison, so a model string
		// such as "AB-12 C" is matched as "AB12C".
		String model = Build.MODEL.replace("-", "").replace(" ", "");
		DebugManager.println(TAG, model);
		String[] supportPhoneModels = getResources().getStringArray(R.array.all_phone_model);
		for (int i = 0; i < supportPhoneModels.length; i++) {
			if (model.equalsIgnoreCase(supportPhoneModels[i])) {
				auth = true;
			}
		}	
		DebugManager.println(TAG, BrabeBexHelper.city_nu);
		// Recharge is only offered when the city derived from the card name equals the city code
		// the caller put in ComeInfo.
		if (BrabeBexHelper.city_nu.equals(city_nu_in)) {
			String initResult = AddAtr.initialiseCard(mData.getCard_name());
			// When initialisation fails, finish() only schedules closing, so the rest of onCreate
			// still runs and sets up the buttons.
			if (initResult.equals(AllError.INITSUCCESS)) {
				BrabeBexHelper.spi_ats = mData.getCard_ats();
				card_mation =BrabeBexHelper.card_cash;		
				if(auth==true){
					// The special data is built only for supported models and is later prefixed to
					// the request's special data in goCharge.
					BrabeBexAll.cardspecial = SpeciaDataTran.get_specidata(mData.getCard_name(),mData.getCard_phyno(), mData.getCard_ats(),mData.getCard_no());
					btn_do_recharge.setText("充值");			
				}
				else{
					btn_do_recharge.setText("该机型暂不支持充值");
						
				}
			} else {
				btn_do_recharge.setText("初始化失败,请稍后再试");
				action_code = 0;
				action = "验卡失败";
				action_nu = "000003";
				DebugManager.println("执行失败，这里失败了,可能是超时");
				CheckCallback.backMessage(action_code, action, action_nu,
						null);
				this.finish();
			}
		} else {	
			// Because setOnClickListener further down makes the button clickable again, a tap
			// still reaches the listener, which takes the cardrefuse branch.
			btn_do_recharge.setText("暂不支持该城市充值");
			btn_do_recharge.setBackgroundResource(R.drawable.ic_bottom_bar_bg);
			btn_do_recharge.setClickable(false);
			BrabeBexAll.cardrefuse = "1";
			auth = false;
		}
		// This check runs after the city check and overrides its label. Any Util.isCUP value other
		// than the one compared here disables recharge, even when the city matched.
		if (!Util.isCUP.equals("6A82")) {

			btn_do_recharge.setText("暂不支持该类型卡充值");
			btn_do_recharge.setBackgroundResource(R.drawable.ic_bottom_bar_bg);
			btn_do_recharge.setClickable(false);
			BrabeBexAll.cardrefuse = "1";
			auth = false;
		}

		mTenYuanBtn = (Button) findViewById(R.id.btn_ten_yuan);
		mTwentyYuanBtn = (Button) findViewById(R.id.btn_twenty_yuan);
		mHundredYuanBtn = (Button) findViewById(R.id.btn_hundred_yuan);
		mTwoHundredYuanBtn = (Button) findViewById(R.id.btn_twohundred_yuan);

		mTenYuanBtn.setBackgroundResource(R.drawable.bt_choose_pre);
		mTwentyYuanBtn.setBackgroundResource(R.drawable.bt_choose);
		mHundredYuanBtn.setBackgroundResource(R.drawable.bt_choose);
		mTwoHundredYuanBtn.setBackgroundResource(R.drawable.bt_choose);
		
		mTenYuanBtn.setTextColor(getResources().getColor(R.color.orange));
		mTwentyYuanBtn.setTextColor(getResources().getColor(R.color.blue_cash));
		mHundredYuanBtn.setTextColor(getResources().getColor(R.color.blue_cash));
		mTwoHundredYuanBtn.setTextColor(getResources().getColor(R.color.blue_cash));
		// Fixed input value shared through BrabeBexHelper, set before any amount is chosen.
		BrabeBexHelper.inputmsg = "00000001";
		/* 50元按钮监听器 */
		mTenYuanBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {	
				// Each amount listener sets iflag and redraws all four buttons so that only the
				// chosen one shows the selected background and orange text.
				iflag = 0;
				mTenYuanBtn.setBackgroundResource(R.drawable.bt_choose_pre);
				mTwentyYuanBtn.setBackgroundResource(R.drawable.bt_choose);
				mHundredYuanBtn.setBackgroundResource(R.drawable.bt_choose);
				mTwoHundredYuanBtn.setBackgroundResource(R.drawable.bt_choose);
				mTenYuanBtn.setTextColor(getResources().getColor(R.color.orange));
				mTwentyYuanBtn.setTextColor(getResources().getColor(R.color.blue_cash));
				mHundredYuanBtn.setTextColor(getResources().getColor(R.color.blue_cash));
				mTwoHundredYuanBtn.setTextColor(getResources().getColor(R.color.blue_cash));
				

			}
		});
		
		/* 100元按钮监听器 */
		mTwentyYuanBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {		
				
				iflag = 1;
				mTenYuanBtn.setBackgroundResource(R.drawable.bt_choose);
				mHundredYuanBtn.setBackgroundResource(R.drawable.bt_choose);
				mTwoHundredYuanBtn.setBackgroundResource(R.drawable.bt_choose);
				mTwentyYuanBtn.setBackgroundResource(R.drawable.bt_choose_pre);		
				mTenYuanBtn.setTextColor(getResources().getColor(R.color.blue_cash));
				mTwentyYuanBtn.setTextColor(getResources().getColor(R.color.orange));
				mHundredYuanBtn.setTextColor(getResources().getColor(R.color.blue_cash));
				mTwoHundredYuanBtn.setTextColor(getResources().getColor(R.color.blue_cash));;

			}
		});
		/* 200元按钮监听器 */
		mHundredYuanBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {			
				iflag = 2;
				mTwentyYuanBtn.setBackgroundResource(R.drawable.bt_choose);
				mTenYuanBtn.setBackgroundResource(R.drawable.bt_choose);
				mTwoHundredYuanBtn.setBackgroundResource(R.drawable.bt_choose);
				mHundredYuanBtn.setBackgroundResource(R.drawable.bt_choose_pre);
				mTenYuanBtn.setTextColor(getResources().getColor(R.color.blue_cash));
				mTwentyYuanBtn.setTextColor(getResources().getColor(R.color.blue_cash));
				mHundredYuanBtn.setTextColor(getResources().getColor(R.color.orange));
				mTwoHundredYuanBtn.setTextColor(getResources().getColor(R.color.blue_cash));
				

			}
		});
		/* 500元按钮监听器 */
		mTwoHundredYuanBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {	
				iflag = 3;
				mTwoHundredYuanBtn.setBackgroundResource(R.drawable.bt_choose_pre);
				mTenYuanBtn.setBackgroundResource(R.drawable.bt_choose);
				mTwentyYuanBtn.setBackgroundResource(R.drawable.bt_choose);
				mHundredYuanBtn.setBackgroundResource(R.drawable.bt_choose);
				mTenYuanBtn.setTextColor(getResources().getColor(R.color.blue_cash));
				mTwentyYuanBtn.setTextColor(getResources().getColor(R.color.blue_cash));
				mHundredYuanBtn.setTextColor(getResources().getColor(R.color.blue_cash));
				mTwoHundredYuanBtn.setTextColor(getResources().getColor(R.color.orange));
				

			}
		});

		chat_flip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				DoCheckActivity.this.finish();
			}
		});

		btn_do_recharge.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (auth == true) {
			    // New balance is the converted card balance plus the chosen amount from
			    // dodopay_monery, parsed as integers. For example, 3000 plus "00010000" gives
			    // 13000, which is under the 100000 limit, so the charge goes ahead.
			    int	nowmoney=Integer.valueOf(BrabeBexUtils.changeY2F(mData.getCard_cash()))+Integer.valueOf(dodopay_monery[iflag]);
				// A total of 100000 or more shows a toast and keeps the screen open so a smaller
				// amount can be picked.
				if(nowmoney<100000){
				CityRechargeMess.after_cash=String.valueOf(nowmoney);
				CityRechargeMess.cash=BrabeBexUtils.changeY2F(mData.getCard_cash());
				goCharge(1);
				}else
					Toast.makeText(context, "交易金额超限", Toast.LENGTH_SHORT).show();;
				} else {
					// A refused city or card type returns a fixed card_mation of "000000" instead
					// of the card details.
					if(BrabeBexAll.cardrefuse.equals("1")){
						action_code = 0;
						action = "该卡片不支持充值";
						action_nu = "000003";
						card_mation = "000000";
						CheckCallback.backMessage(action_code, action, action_nu,
								card_mation);
						
						finish();
						return;
					}				
				
					action_code = 0;
					action = "该机型不支持充值";
					action_nu = "000003";
					// This branch is reached when the device model is not in the supported list.
					card_mation = card_mation+"|"+BrabeBexHelper.spi_card_nu+"|"+"CPU"+"|"+BrabeBexHelper.city_nu;  			
					CheckCallback.backMessage(action_code, action, action_nu,
							card_mation);
					
					finish();
					}

			}

		});
		// The history string is split on "<br />", and addListItem skips the first piece, so only
		// text after the first separator becomes rows.
		if (!TextUtils.isEmpty(mData.getCard_morin())) {
			tv_none_hist.setVisibility(View.GONE);
			String[] hist = mData.getCard_morin().split("<br />");
			addListItem(hist, layout_hist_list);
			return;
		} else {
			tv_none_hist.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 控件间的监听接口
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// The result is discarded; this listener has no effect, because every control has its own
		// anonymous listener.
		v.getId();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean dispatch;
		// Only the first back press closes the screen; repeated key events while the key is held
		// fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			this.finish();
			dispatch = true;
		} else {
			dispatch = super.onKeyDown(keyCode, event);
		}
		return dispatch;
	}

	/** 充值 */
	private void goCharge(int begin) {
		try {
			
			// Several request fields are fixed literals here, and the card number field is sent
			// empty.
			dcity = new com.aldelor.recharge.BrabebexCity();
			dcity.setUsertype("6");//写死
			// 商户号
			dcity.setMchnitid("411101101000036     ");//写死
			// 设备唯一标识
			dcity.setNfcid("228527398383");//写死
			// 城市号
			dcity.setCityno("1763");
			// 卡号
			dcity.setCard_nu("");
			// Uses the eight-digit decimal amount, so the amount checked in the request matches
			// the one Alipay is later asked to charge.
			dcity.setRecharge_cash(dodopay_monery[iflag]);
			// 特殊数据域
			dcity.setSpecial_data(BrabeBexAll.cardspecial + CityRechargeMess._domain_qingyuan);
			BrabeBexAll.specialdata = BrabeBexAll.cardspecial;
			// 卡号余额
			dcity.setNor_cash(BrabeBexUtils.addZeroE(BrabeBexUtils.changeY2F(mData.getCard_cash())));
			BrabeBexAll.norcash = dcity.getNor_cash();

			// The begin argument, always 1 from the recharge button, is passed through to iPay,
			// and the outcome is posted to handle as message 402.
			brabebexUtils.iPay(begin, dcity, BrabeBexId.PAY_REQUEST, handle);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** 数据展示 */
	private void addListItem(String[] s, LinearLayout root) {
		// Starts at 1 because index 0 holds the text before the first "<br />". The null check
		// inside the loop is after s.length has already been read.
		for (int i = 1; i < s.length; i++) {
			if (s != null) {
				DebugManager.println("取得的数据长度" + s.length);
				View itemView = getItemView(s, i);
				if (itemView != null) {
					root.addView(itemView);
				}
			}
		}
	}

	@SuppressLint("ResourceAsColor")
	private View getItemView(String[] s, int i) {
		// Fixed positions are assumed: characters 0 to 9 are the date and 11 to 15 are the time.
		// The amount runs from position 17 to 14 characters before the end, so a 40-character
		// entry yields characters 17 to 25.
		date = s[i].substring(0, 10);
		time = s[i].substring(11, 16);
		cash = s[i].substring(17, s[i].length() - 14);
		DebugManager.println("NFCard>>>>", "i===" + s[i]
				+ "year" + date + "time" + time + "cash" + cash);
		View itemView = View.inflate(this, R.layout.list_item_hist, null);
		TextView dateTv = (TextView) itemView.findViewById(R.id.tv_date); // 获取交易日期
		TextView timeTv = (TextView) itemView.findViewById(R.id.tv_time); // 获取交易时间
		TextView chongzhiTv = (TextView) itemView.findViewById(R.id.tv_chongzhi); // 充值（消费）
		TextView cashTv = (TextView) itemView.findViewById(R.id.tv_cash);         // 交易金额
		ImageView linIv =(ImageView) itemView.findViewById(R.id.iv_line);
		// The first row shown has no divider line above it.
		if(i==1){
			linIv.setVisibility(View.GONE);
		}else {
			linIv.setVisibility(View.VISIBLE);
		}
		dateTv.setText(date);
		timeTv.setText(time);
		cashTv.setText(cash + "元");

		// A leading minus marks spending, drawn in black; any other amount is treated as a top-up
		// and drawn in blue.
		if (cash.substring(0, 1).equals("-")) {
			chongzhiTv.setText("消费");
			chongzhiTv.setTextColor(Color.BLACK);
			dateTv.setTextColor(Color.BLACK);
			timeTv.setTextColor(Color.BLACK);
			cashTv.setTextColor(Color.BLACK);
		} else {
			chongzhiTv.setText("充值");
			chongzhiTv.setTextColor(0xFF299BE8);
			dateTv.setTextColor(0xFF299BE8);
			timeTv.setTextColor(0xFF299BE8);
			cashTv.setTextColor(0xFF299BE8);
		}

		return itemView;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugManager.println("当前视图终结");
		// Clears the shared CardIso.add_card whenever this screen is destroyed, whichever path
		// closed it.
		CardIso.add_card = "";
		
	}

	private void goAlipay() {
		
		// The order amount comes from alipay_monery at the current iflag, the same index goCharge
		// used.
		String orderInfo = BaseAlipay.getOrderInfo(
				"brabebex", 
				"Traffic Card Charge", 
				alipay_monery[iflag]);
		// 对订单做签名
		String sign = BaseAlipay.sign(BaseAlipay.getSignType(), orderInfo);
		// UTF-8 support is required on every Java platform, so the empty catch is never reached
		// and sign is always encoded.
		try {
			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			
		}
		// 完整的符合支付宝参数规范的订单信息
		final String info = orderInfo + "&sign=" +"\"" + sign + "\"" + "&"
				+ BaseAlipay.getSignType();
		DebugManager.println(TAG, "info数据 = "+info);
		// The listener callbacks decide what follows: success moves on to DoRechargeActivity, and
		// failure shows the returned memo.
		PayTask alipay = new PayTask(this,new PayTask.OnPayListener() {

			@Override
			public void onPaySuccess(Context context, String resultStatus, String memo,
                                     String result) {
				
				try {
					Intent intent = new Intent();
					intent.setClass(DoCheckActivity.this,
							DoRechargeActivity.class);
					// All three amount forms are passed for the same iflag so that
					// DoRechargeActivity writes the amount that was paid.
					intent.putExtra("jinei", alipay_monery[iflag]);
					intent.putExtra("dodopay_monery", dodopay_monery[iflag]);
					intent.putExtra("dodopay_moneryhex", dodopay_moneryhex[iflag]);
					DoCheckActivity.this.startActivity(intent);
					DoCheckActivity.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
					
				}
				
			}

			@Override
			public void onPayFailed(Context context, String resultStatus, String memo,
                                    String result) {
				// Only this result status closes the screen; other failures leave it open so the
				// user can try again, and the memo toast is shown in every failure case.
				if (resultStatus != null && resultStatus.equals("6001")) {
					DoCheckActivity.this.finish();
					
				}
				Toast.makeText(context, memo, Toast.LENGTH_SHORT).show();
				
			}
		});
		alipay.pay(info);		
	}
}
