/*
 * Runs a card top-up over NFC. The amount strings come from the launch intent, and foreground
 * dispatch sends each later tap back to this same instance through onNewIntent. There the tag is
 * loaded into ci, and when the card is found and matches the stored physical number, goCharge
 * builds a BrabebexCity request. It takes the request fields from the JSON in BrabeBexAll.Apdu and
 * from static CityRechargeMess values, then passes the request and the handler to iPay. The
 * handler reads what 402 replies by their string code to pick a result screen with back "0" or
 * "1". A delayed 1852 message closes the activity unless a card read set readReal.
 */
package com.pelnetro.app.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.lantatix.nfc.AddAtr;
import com.lantatix.nfc.CRequest;
import com.lantatix.nfc.CardInfo;
import com.lantatix.nfc.CardIso;
import com.lantatix.nfc.DataManager;
import com.lantatix.nfc.DataUtil;
import com.lantatix.nfc.DebugManager;
import com.lantatix.nfc.IsoForBase;
import com.lantatix.nfcali.AllError;
import com.lantatix.nfcali.BrabebexCityRec;
import com.lantatix.nfcali.DoResultSuccessActivity;
import com.lantatix.nfcali.NewNUnkowActivity;
import com.lantatix.util.CheckCallback;
import com.lantatix.util.BrabeBexHelper;
import com.lantatix.util.SDKDebugManager;
import com.lantatix.util.StringUtil;
import com.aldelor.recharge.SpeciaDataTran;
import com.brabebex.reutil.CityRechargeMess;
import com.aldelor.recharge.DoAnalyse;
import com.aldelor.recharge.BrabeBexAll;
import com.aldelor.recharge.BrabeBexId;
import com.aldelor.recharge.BrabeBexUtils;
import com.aldelor.recharge.BrabebexCity;
import com.pelnetro.app.R;

import java.util.Map;

import org.json.JSONObject;

public class DoDoRechargeActivity extends Activity implements View.OnClickListener {

	private NfcAdapter nfcAdapter;
	BrabebexCityRec core;
	private ImageView chat_flip;
	private Resources res;
	
	CardInfo ci;
	/**
	 * Starts at 2 and is passed to every goCharge call. The handler reads it only in the "6F00"
	 * branch, which needs it to be 1.
	 */
	int begin = 2;
	public static String TAG = "DoRechargeActivity";
	private String jinei;
	private String dodopay_monery;
	private String dodopay_moneryhex;
	private BrabebexCity dcity;
	/**
	 * cash10 and cash16 are filled only by getInEcard when the message carries ord_amt, and stay
	 * empty otherwise.
	 */
	private String cash10 = "";
	private String cash16 = "";
	/**
	 * Set in onNewIntent once CardIso.add_card is "FINDCARD". The 60 second timeout message only
	 * finishes the activity while this is still false.
	 */
	private boolean readReal=false;// 是否读卡成功
	
	private BrabeBexUtils brabebexUtils;
	private PendingIntent pendingIntent;
	String mess;
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/*
		 * 隐藏顶部
		 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_recharge);
		Intent intent = getIntent();
		jinei = intent.getStringExtra("jinei");
		dodopay_monery=intent.getStringExtra("dodopay_monery");
		dodopay_moneryhex=intent.getStringExtra("dodopay_moneryhex");
		chat_flip = (ImageView) findViewById(R.id.chat_flip);
		core = new BrabebexCityRec();
		brabebexUtils=new BrabeBexUtils(this);
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		res = this.getResources();
		// The PendingIntent targets this same class with SINGLE_TOP, so a dispatched tag reaches
		// onNewIntent of the running instance rather than starting another one.
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		// The launch intent goes through the same path as later taps, so a tag that started the
		// activity is loaded into ci, checked and charged right away; the card read before is
		// charged below only when no tag came with the launch.
		onNewIntent(getIntent());
		// A "6F00" balance reply only shows a toast asking to place the card again and starts no
		// charge.
		if("6F00".equals(IsoForBase.Tag.getBalance(true).toString())){
			Toast.makeText(this, "找不到卡片，请将卡片重写贴到手机上",
					Toast.LENGTH_LONG).show();
		}else if(getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG) == null){
			goCharge(begin);
		}
		chat_flip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// 60*1000 = 60000 ms. After that the handler's 1852 case closes the screen if no card was
		// read.
		handle.sendEmptyMessageDelayed(1852, 60*1000);
	}
	
	
	
	
	@SuppressLint("HandlerLeak")
	private Handler handle = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// The 1852 message is sent without an obj, so strRet is null there, and that case
				// never reads it.
				String strRet = (String) msg.obj;
				 switch (msg.what) {
					 
				 case 1852: // 读卡超时
						if(!readReal){
							finish();
						}
					break;
				case 402:
					// The first six characters must equal AllError.CHECKSUCCESS. The static
					// CityRechargeMess.is_success then chooses back "0" (success) or back "1".
					if (strRet != null&& strRet.length() >= 6 && strRet.substring(0, 6).equals(AllError.CHECKSUCCESS)) {
						if(CityRechargeMess.is_success){
							DebugManager.println(
									"DoRechargeActivity执行到这里++++");
							DebugManager.println(
									"充值成功");
							Intent intent = new Intent(DoDoRechargeActivity.this,
									DoResultSuccessActivity.class);
							intent.putExtra("jinei", jinei);
							intent.putExtra("back", "0");
							startActivity(intent);
							finish();
						}
						else{
							DebugManager.println(
									"DoRechargeActivity执行到这里");
							DebugManager.println(
									"充值失败");
							Intent intent = new Intent(DoDoRechargeActivity.this,
									DoResultSuccessActivity.class);
							intent.putExtra("jinei", jinei);
							intent.putExtra("back", "1");
							startActivity(intent);
							finish();
						}

					}else if(strRet != null&& strRet.equals("6F00")&&begin==1){
						DebugManager.println(
								"执行失败需要重新贴卡");
						begin=1;
					}
					else if (strRet != null&& strRet.equals(AllError.GETMACERROR)) {
						DebugManager.println("取的mac失败");
						DebugManager.println(
								"执行失败，这里失败了" + strRet);
						Intent intent = new Intent(DoDoRechargeActivity.this,
								DoResultSuccessActivity.class);
						intent.putExtra("jinei", jinei);
						intent.putExtra("back", "1");
						startActivity(intent);
						finish();

					}

					 else if (strRet != null&&  strRet.equals("999999")) {
							DebugManager.println(
									"充值成功" );
							DebugManager.println(
									"充值成功"
											+ strRet);
						
							Intent intent = new Intent(DoDoRechargeActivity.this,
									DoResultSuccessActivity.class);
							intent.putExtra("jinei", jinei);
							intent.putExtra("back", "0");
							startActivity(intent);
							finish();

						}
						else if (strRet != null&&  strRet.equals("911111")) {
							// failesign "1" and any unlisted value open the failure screen. Only
							// "2" goes to NewNUnkowActivity instead.
							if(CityRechargeMess.failesign.equals("1")){
								DebugManager.println(
										"充值失败" );
									Intent intent = new Intent(DoDoRechargeActivity.this,
											DoResultSuccessActivity.class);
									intent.putExtra("jinei", jinei);
									intent.putExtra("back", "1");
									startActivity(intent);
									finish();
							}else if(CityRechargeMess.failesign.equals("2")){
								DebugManager.println(
										"充值可疑" );
								Intent intent = new Intent(DoDoRechargeActivity.this,
										NewNUnkowActivity.class);
								intent.putExtra("jinei", jinei);
								intent.putExtra("back", "1");
								startActivity(intent);
								finish();
							}else{
								
								DebugManager.println(
										"充值失败" );
							
								Intent intent = new Intent(DoDoRechargeActivity.this,
										DoResultSuccessActivity.class);
								intent.putExtra("jinei", jinei);
								intent.putExtra("back", "1");
								startActivity(intent);
								finish();
							}

							}
						
						 else if (strRet != null&&  strRet.equals("110076")) {
								DebugManager.println(
										"充值失败" );
							
								Intent intent = new Intent(DoDoRechargeActivity.this,
										DoResultSuccessActivity.class);
								intent.putExtra("jinei", jinei);
								intent.putExtra("back", "1");
								startActivity(intent);
								finish();

							}
							 else if (strRet != null&&  strRet.equals("110083")) {
									DebugManager.println(
											"充值失败" );
								
									Intent intent = new Intent(DoDoRechargeActivity.this,
											DoResultSuccessActivity.class);
									intent.putExtra("jinei", jinei);
									intent.putExtra("back", "1");
									startActivity(intent);
									finish();
								}
						
					else if (strRet != null&& strRet.equals("555555")) {

						DebugManager.println(
								"获取数据超时,充值失败");
						DebugManager.println(
								"执行失败，这里失败了" + strRet);

						CheckCallback.backMessage(
								1, "网络异常",
								"000004", null);

						finish();

					} else if (strRet.length() == 4) {

						DebugManager.println(
								"执行失败，这里失败了,可能是超时" + strRet);
						Intent intent = new Intent(DoDoRechargeActivity.this,
								DoResultSuccessActivity.class);
						intent.putExtra("jinei", jinei);
						intent.putExtra("back", "1");
						startActivity(intent);
						finish();

					} else {
						DebugManager.println(
								"执行失败，这里失败了,可能是超时" + strRet);
						Intent intent = new Intent(DoDoRechargeActivity.this,
								DoResultSuccessActivity.class);
						intent.putExtra("jinei", jinei);
						intent.putExtra("back", "1");
						startActivity(intent);
						finish();

					}
					break;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
	};
	@Override
	protected void onNewIntent(Intent intent) {
		// A launch or new intent without a tag leaves ci null.
		Parcelable tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag != null) {
			ci = DataManager.load(tag, res);
		} else {
			ci = null;
		}
		// The branch is chosen by the static CardIso.add_card, not by ci, so a stale value from an
		// earlier tap would still be acted on. onDestroy resets it for that reason.
		if(!TextUtils.isEmpty(CardIso.add_card)&&CardIso.add_card.equals("FINDCARD")){
			readReal=true;
			try {
				// If ci is null, the call here throws inside the try, and the user gets the same
				// "place card again" toast as for missing ATS or cash.
				if(TextUtils.isEmpty(ci.getCard_ats())||TextUtils.isEmpty(ci.getCard_cash())){
					Toast.makeText(this, "请重新贴卡", Toast.LENGTH_LONG).show();
				}else if(AddAtr.initialiseCard(ci.getCard_name()).equals(AllError.INITSUCCESS)){
					// The tapped card's physical number must equal CityRechargeMess.wlnumber, so a
					// different card is rejected before any charge.
					if(ci.getCard_phyno()!=null&&ci.getCard_phyno().equals(CityRechargeMess.wlnumber)){
						goCharge(begin);
					}else{
						Toast.makeText(this, "卡片信息不一致,请重新贴卡", Toast.LENGTH_LONG)
						.show();
				}	
			}
			}catch (Exception e) {
				Toast.makeText(this, "请重新贴卡", Toast.LENGTH_LONG).show();
			}
		}else if(CardIso.add_card.equals("FINDMIFARE")){
			Toast.makeText(this, "暂时不支持的卡类型", Toast.LENGTH_LONG).show();	
		}
		
	}

	/**
	 * Opens DoDoMainActivity without finishing, so this activity stays on the back stack.
	 */
	public void onClick(View arg0) {
		Intent intent = new Intent();
		intent.setClass(this, DoDoMainActivity.class);
		startActivity(intent);
	}

	
	
	@Override
	protected void onResume() {
		super.onResume();
		DebugManager.println("圈存唤醒nfc");
		if (nfcAdapter != null) {
			// Foreground dispatch uses the filters and tech lists from DataManager, so only
			// matching tags reach onNewIntent while this screen is resumed.
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, DataManager.FILTERS, DataManager.TECHLISTS);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugManager.println("当前视图终结");
		// Clearing the static flag keeps the next instance from treating an old "FINDCARD" result
		// as a fresh read.
		CardIso.add_card="";
	}

	private void goCharge(int begin) {
		dcity = new BrabebexCity();
		try {
			// BrabeBexAll.Apdu must parse as JSON with cipher_first, card_face_no, card_no,
			// syswatlen, treat_date and treat_time. A missing key throws and lands in the catch,
			// which opens the failure screen.
			JSONObject js = new JSONObject(BrabeBexAll.Apdu);
			String backmac = DoAnalyse.back_analyse(dodopay_moneryhex,
					js.getString("cipher_first"));
			// If back_analyse gives null or six characters or fewer, the method returns with no
			// request and no result screen.
			if (backmac != null && backmac.length() > 6) {
				dcity.setCityno("1763");

			
					dcity.setMchnitid("411101101000036     ");

				dcity.setNfcid("228527398383");
				dcity.setRecharge_cash(dodopay_monery);
				
				dcity.setFinal_cash(StringUtil
						.addZeroG(CityRechargeMess.after_cash));
				dcity.setNor_cash(StringUtil.addZeroG(BrabeBexUtils.changeY2F(CityRechargeMess.cash)));
				dcity.setCardfaceno(js.getString("card_face_no"));
				dcity.setCard_nu(js.getString("card_no"));
				dcity.setWaterlen(js.getString("syswatlen"));
				dcity.setIndate(js.getString("treat_date"));
				dcity.setInmac(backmac);
				dcity.setIntime(js.getString("treat_time"));
				dcity.setOrderid(CityRechargeMess.order_id);
				// This overwrites the nor_cash set a few lines above, so the value sent is
				// BrabeBexAll.norcash.
				dcity.setNor_cash(BrabeBexAll.norcash);
				// The length field sums two lengths: _domain_qingyuan from index 4 on, plus
				// addapduback. For example, 10 + 8 = 18 goes to DataUtil.HexToStr, and
				// SpeciaDataTran.addZeroG pads the result. A domain shorter than 4 characters
				// throws here and ends on the failure screen.
				String _sqy = SpeciaDataTran.addZeroG(DataUtil.HexToStr(
						CityRechargeMess._domain_qingyuan.substring(4).length()
						+ BrabeBexAll.addapduback.length()));
				// special_data joins four parts in order: the specialdata prefix, the length
				// field, the domain tail and addapduback.
				dcity.setSpecial_data(BrabeBexAll.specialdata + _sqy + CityRechargeMess._domain_qingyuan.substring(4)
				+BrabeBexAll.addapduback);
				SDKDebugManager.printlne(TAG,"BrabeBexAll.specialdata:"+BrabeBexAll.specialdata);
				SDKDebugManager.printlne(TAG,"CityRechargeMess._domain_qingyuan:"+CityRechargeMess._domain_qingyuan);
				// handle is passed so that whatever iPay reports arrives as messages in the
				// handler above.
				brabebexUtils.iPay(begin, dcity, BrabeBexId.PAY_REQUEST, handle);
			}
		} catch (Exception e) {
			DebugManager.println(
					"充值失败");
			Intent intent = new Intent(DoDoRechargeActivity.this,
					DoResultSuccessActivity.class);
			intent.putExtra("jinei", jinei);
			intent.putExtra("back", "1");
			startActivity(intent);
			finish();
		}

	}

	/**
	 * Returns "0000" when there is no "message" extra or when every required field is present.
	 * Returns "error" at the first required field that is missing or wrong. The extras bundle must
	 * exist, because be.getString is called before any check.
	 */
	public String getInEcard() {
		String returnString = "0000";
		Intent intent = getIntent();
		Bundle be = intent.getExtras();
		mess = be.getString("message");
		String mchnit_id = null;
		String service = null;
		String version = null;
		String city_code = null;
		String app_id = null;
		String order_amt = null;
		String biz_id = null;
		if (mess != null) {
			DebugManager.println("", mess);
			// CRequest.URLRequest splits the message into key/value pairs, and keys not listed
			// below are ignored.
			Map<String, String> mapRequest = CRequest.URLRequest(mess);
			for (String strRequestKey : mapRequest.keySet()) {
				String strRequestValue = mapRequest.get(strRequestKey);
				if (strRequestKey.equals("mchnit_id")) {
					mchnit_id = strRequestValue;
					DebugManager.println("mchnit_id=",mchnit_id);
				} else if (strRequestKey.equals("service")) {
					service = strRequestValue;
					DebugManager.println("service=",service);
				} else if (strRequestKey.equals("version")) {
					version = strRequestValue;
					DebugManager.println("version=",version);
				} else if (strRequestKey.equals("city_code")) {
					city_code = strRequestValue;
					DebugManager.println("city_code=",city_code);
				} else if (strRequestKey.equals("app_id")) {
					app_id = strRequestValue;
					DebugManager.println("app_id=",app_id);
				} else if (strRequestKey.equals("ord_amt"))
				 {
					order_amt = strRequestValue;
					DebugManager.println("ord_amt=",order_amt);
					// cash10 is the decimal amount and cash16 its hex form, each padded by
					// addZeroE. For example, ord_amt "100" becomes hex "64" before padding. A
					// non-numeric ord_amt throws here with no local catch, so the exception leaves
					// getInEcard.
					cash10 = BrabeBexUtils.addZeroE(order_amt);
					cash16 = BrabeBexUtils.addZeroE(Integer
							.toHexString(Integer.parseInt(order_amt)));
					DebugManager.println("cash10=",cash10);
					DebugManager.println("cash16=",cash16);

				} else if (strRequestKey.equals("biz_id")) {
					biz_id = strRequestValue;
					DebugManager.println("biz_id=",biz_id);
				}
			}

			// app_id must match this exact literal; anything else rejects the whole message.
			if (!TextUtils.isEmpty(app_id) && app_id.equals("dalianpay")) {
				core.setApp_id(app_id);
			} else {
				return "error";
			}
			if (!TextUtils.isEmpty(city_code)) {
				core.setCity_code(city_code);
				core.setMchnit_id(mchnit_id);
				// The merchant id is also kept in the static BrabeBexHelper.merid, so it outlives
				// this activity.
				BrabeBexHelper.merid = mchnit_id;
			} else {
				return "error";
			}
			if (!TextUtils.isEmpty(service)) {
				core.setService(service);
			} else {
				return "error";
			}
			if (!TextUtils.isEmpty(city_code)) {
				core.setCity_code(city_code);
			} else {
				return "error";
			}
			if (!TextUtils.isEmpty(order_amt)) {
				try {
					BrabeBexHelper.inputmsg = order_amt;
					BrabeBexHelper.yuanmsg = StringUtil.changeF2Y(Long.valueOf(Long.parseLong(order_amt)));
					DebugManager.println("输入金额为",BrabeBexHelper.yuanmsg);
					try {
						// A card_cash that fails to parse is only logged. The converted order
						// amount is still kept.
						BrabeBexHelper.bestpaycash = StringUtil.changeF2Y(Long.valueOf(Long.parseLong(BrabeBexHelper.card_cash)));

					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// hexmsg holds the same hex form of order_amt as cash16, padded with addZeroG
					// instead.
					BrabeBexHelper.hexmsg = StringUtil.addZeroG(Long
							.toHexString(Long.parseLong(order_amt)));

					DebugManager.println("16进制金额为",BrabeBexHelper.hexmsg);

				} catch (Exception e) {
					e.printStackTrace();
				}

				// This runs even when a conversion in the try above failed, because that catch
				// only prints the trace.
				core.setOrder_amt(order_amt);
			} else {
				return "error";
			}
			if (!TextUtils.isEmpty(biz_id)) {
				core.setBiz_id(biz_id);
			} else {
				return "error";
			}

		}
		return returnString;
	}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Only the first BACK press finishes the activity. Repeat events from a held key are ignored.
	if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
		finish();
	}
	return false;
}
}
