/*
 * Runs a recharge screen for an NFC card. Amounts come from the launching intent, and foreground
 * dispatch delivers tags to onNewIntent, which checks the tapped card against
 * CityRechargeMess.wlnumber before goCharge builds a BrabebexCity request from the JSON in
 * BrabeBexAll.Apdu and hands it to BrabeBexUtils.iPay together with the handler. The handler turns
 * a reply string in a 402 message into a result page, a NewNUnkowActivity page or a CheckCallback
 * report, and a 1852 message closes the screen. State is shared through static fields of
 * CityRechargeMess, BrabeBexAll, BrabeBexHelper and CardIso.
 */
package com.lantatix.nfcali;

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
import android.view.View.OnClickListener;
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
import com.pelnetro.app.R;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 大连接口的充值页面
 */
public class DoRechargeActivity extends Activity implements OnClickListener {
	private NfcAdapter nfcAdapter;
	private Resources res;
	private PendingIntent pendingIntent;
	/**
	 * Card loaded from the most recent intent's tag; it is reset to null when an intent carries no
	 * tag.
	 */
	CardInfo ci;
	/**
	 * Passed as the first argument of iPay on every goCharge call.
	 */
	int begin = 2;
	/**
	 * Raw "message" extra, kept by getInEcard.
	 */
	String mess;

	private ImageView chat_flip;
	private BrabeBexUtils brabebexUtils;
	private com.aldelor.recharge.BrabebexCity dcity;
	  /**
	   * Amount text passed on to every result page as the "jinei" extra.
	   */
	  private String jinei;
	  /**
	   * Amount sent as the request's recharge cash.
	   */
	  private String dodopay_monery;
	  /**
	   * Fed to DoAnalyse.back_analyse together with cipher_first to produce the MAC for the
	   * request.
	   */
	  private String dodopay_moneryhex;
	  /**
	   * Filled by getInEcard from the parsed message.
	   */
	  BrabebexCityRec core;
	  public static String TAG = "DoRechargeActivity";
	/**
	 * Decimal and hex forms of ord_amt, each padded by addZeroE in getInEcard; for example,
	 * ord_amt "100" gives hex digits "64" before padding.
	 */
	private String cash10 = "";
	private String cash16 = "";
	/**
	 * Set once onNewIntent sees a FINDCARD card; the 60-second timeout closes the screen only
	 * while this is false.
	 */
	private boolean readReal= false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android rejects window features once content
		// has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_recharge);
		Intent inte = this.getIntent();
		jinei = inte.getStringExtra("jinei");
			dodopay_monery = inte.getStringExtra("dodopay_monery");
			dodopay_moneryhex = inte
							.getStringExtra("dodopay_moneryhex");
			chat_flip = (ImageView) this.findViewById(R.id.chat_flip);

				core = new BrabebexCityRec();
				brabebexUtils = new BrabeBexUtils(DoRechargeActivity.this);
				  // Returns null on devices without NFC, which is why onResume checks for null.
				  nfcAdapter = NfcAdapter.getDefaultAdapter(this);
				    this.res=getResources();
				    // With SINGLE_TOP, tag intents reach this same instance through onNewIntent
				    // instead of starting a new activity.
				    pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				    			this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				   
				    // Treats the launch intent like a tag intent, so a tag that started the
				    // activity is checked and charged at once.
				    onNewIntent(this.getIntent());
				  
					// A "6F00" balance reply means no card was found. The user is asked to tap
					// again and no recharge starts. Otherwise, unless a tag launched this activity
					// (onNewIntent above has handled it), the recharge runs with begin as set in the
					// field, 2 unless changed.
					if(IsoForBase.Tag.getBalance(true).toString().equals("6F00")){
						Toast.makeText(DoRechargeActivity.this, "找不到卡片，请将卡片重写贴到手机上", Toast.LENGTH_LONG)
						.show();	
					}else if(this.getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG) == null){
						goCharge(begin);
					}
		
		chat_flip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
					finish();
			}
		});
		
		// 60秒内未读到卡片则关闭页面
		handle.sendEmptyMessageDelayed(1852, 60000);
	}

	@SuppressLint("HandlerLeak") 
	private Handler handle = new Handler() {
		@Override
		@SuppressLint("HandlerLeak") 
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try { 
				// For the 1852 timeout, obj is null, and only the 402 branches read it.
				String strRet = (String) msg.obj;
				switch (msg.what) {
				case 402:
					// A reply whose first six characters equal AllError.CHECKSUCCESS is decided by
					// CityRechargeMess.is_success: true shows the page with back "0", false shows
					// it with back "1".
					if (strRet != null&&strRet.length() >= 6&&strRet.substring(0, 6).equals(AllError.CHECKSUCCESS)) {// 充值成功
						
						if (CityRechargeMess.is_success) {
							DebugManager.println("DoRechargeActivity执行到这里++++");
							DebugManager.println("充值成功");
							Intent intent = new Intent(DoRechargeActivity.this,
									DoResultSuccessActivity.class);
							intent.putExtra("jinei", jinei);
							intent.putExtra("back", "0");
								startActivity(intent);
									finish();
						} else {
							DebugManager.println("DoRechargeActivity执行到这里");
							DebugManager.println("充值失败");
							Intent intent = new Intent(DoRechargeActivity.this,
									DoResultSuccessActivity.class);
							intent.putExtra("jinei", jinei);
							intent.putExtra("back", "1");
									startActivity(intent);
											finish();
						}
					}else if(strRet != null&&strRet.equals("6F00")&&begin==1){
						DebugManager.println("执行失败需要重新贴卡");
						begin=1;
					}else if (strRet != null&&strRet.equals(AllError.GETMACERROR)) {//取得mac失败
						DebugManager.println("取的mac失败");
						DebugManager.println("执行失败，这里失败了" + strRet);
						Intent intent = new Intent(DoRechargeActivity.this,
								DoResultSuccessActivity.class);
						intent.putExtra("jinei", jinei);
						intent.putExtra("back", "1");
						startActivity(intent);
						finish();
					} else if (strRet != null&&strRet.equals("999999")) {
							DebugManager.println("充值成功");
							DebugManager.println("充值成功"+strRet);
							Intent intent = new Intent(DoRechargeActivity.this,
									DoResultSuccessActivity.class);
							intent.putExtra("jinei", jinei);
							intent.putExtra("back", "0");
								startActivity(intent);
								finish();
					} else if (strRet != null&&strRet.equals("911111")) {
						// For "911111", failesign "2" opens NewNUnkowActivity; "1" and any other
						// value show the failure page.
						if(CityRechargeMess.failesign.equals("1")){
							DebugManager.println("充值失败");
							Intent intent = new Intent(DoRechargeActivity.this,
									DoResultSuccessActivity.class);
							intent.putExtra("jinei", jinei);
							intent.putExtra("back", "1");
								startActivity(intent);
								finish();
						}else if(CityRechargeMess.failesign.equals("2")){
							DebugManager.println("充值可疑");
							Intent intent = new Intent(DoRechargeActivity.this,
									NewNUnkowActivity.class);
							intent.putExtra("jinei", jinei);
							intent.putExtra("back", "1");
								startActivity(intent);
								finish();
						}else{
							DebugManager.println("充值失败");
							Intent intent = new Intent(DoRechargeActivity.this,
									DoResultSuccessActivity.class);
							intent.putExtra("jinei", jinei);
							intent.putExtra("back", "1");
								startActivity(intent);
								finish();
						}
						
					} else if (strRet != null&&strRet.equals("110076")) {
						DebugManager.println("充值失败");
						Intent intent = new Intent(DoRechargeActivity.this,
								DoResultSuccessActivity.class);
						intent.putExtra("jinei", jinei);
						intent.putExtra("back", "1");
							startActivity(intent);
								finish();
					} else if (strRet != null&&strRet.equals("110083")) {
						DebugManager.println("充值失败");
						Intent intent = new Intent(DoRechargeActivity.this,
								DoResultSuccessActivity.class);
						intent.putExtra("jinei", jinei);
						intent.putExtra("back", "1");
							startActivity(intent);
								finish();
					} else if (strRet != null&&strRet.equals("555555")) {
						DebugManager.println("获取数据超时,充值失败");
						DebugManager.println("执行失败，这里失败了" + strRet);
						// A timeout reports "000004" through CheckCallback and closes without
						// showing a result page.
						CheckCallback.backMessage(1, "网络异常", "000004",null);
						finish();
					} else if (strRet.length() == 4) {
						DebugManager.println("执行失败，这里失败了,可能是超时" + strRet);
						Intent intent = new Intent(DoRechargeActivity.this,
								DoResultSuccessActivity.class);
						intent.putExtra("jinei", jinei);
						intent.putExtra("back", "1");
						startActivity(intent);
						finish();
					} else {
						DebugManager.println("执行失败，这里失败了,可能是超时" + strRet);
						Intent intent = new Intent(DoRechargeActivity.this,
								DoResultSuccessActivity.class);
						intent.putExtra("jinei", jinei);
						intent.putExtra("back", "1");
							startActivity(intent);
								finish();
					}
					break;
					
				case 1852:
					// A card read within the 60 seconds keeps the screen open.
					if(!readReal){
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
		CardInfo tempci=null;
		Parcelable p = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (p != null) {
			tempci = DataManager.load(p, res);
		}
		ci = tempci;
		// A card kind of "FINDCARD" starts the checks; "FINDMIFARE" only shows a notice.
		if(!TextUtils.isEmpty(CardIso.add_card)&&CardIso.add_card.equals("FINDCARD")){
			readReal = true;
			try {
				// The card needs both ATS and cash, then AddAtr.initialiseCard must return
				// INITSUCCESS, then the physical number must equal CityRechargeMess.wlnumber
				// before a charge starts; if initialisation returns anything else, nothing is
				// shown.
				if(!TextUtils.isEmpty(ci.getCard_ats())&&!TextUtils.isEmpty(ci.getCard_cash())){
					if (AddAtr.initialiseCard(ci.getCard_name()).equals(
							AllError.INITSUCCESS)) {					
						if (ci.getCard_phyno() != null && ci.getCard_phyno().equals(CityRechargeMess.wlnumber)) {
							goCharge(begin);
						}else{
							Toast.makeText(this, "卡片信息不一致,请重新贴卡", Toast.LENGTH_LONG).show();
						}
					}
				}else{
					Toast.makeText(this, "请重新贴卡", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				// This also covers ci being null when the intent had no tag.
				Toast.makeText(this, "请重新贴卡", Toast.LENGTH_LONG).show();
			}
		}else if (CardIso.add_card.equals("FINDMIFARE")) {
			Toast.makeText(this, "暂时不支持的卡类型", Toast.LENGTH_LONG).show();		 
		}
	}
	    @Override
	    public void onClick(View arg0) { //返回要跳转的界面
	    	  Intent intent=new Intent();
	    	  intent.setClass(this, DoMainActivity.class);
	    	  this.startActivity(intent);
	    }
  @Override
  protected void onResume() {
	  super.onResume();
	  DebugManager.println("圈存唤醒nfc");
	  // Lets this activity receive tag intents matching DataManager's filters and tech lists while
	  // it is in front.
	  if (nfcAdapter != null)
		    nfcAdapter.enableForegroundDispatch(this, pendingIntent, DataManager.FILTERS, DataManager.TECHLISTS);
  }


  @Override
  protected void onDestroy() {
  	super.onDestroy();
		DebugManager.println("当前视图终结");
  	// Clearing the static card kind means a later instance does not act on this card's result.
  	CardIso.add_card = "";
  }
	  private void goCharge(int begin) {
		  dcity = new com.aldelor.recharge.BrabebexCity();
		  try {
			  // Apdu must be JSON with cipher_first, card_face_no, card_no, syswatlen, treat_date
			  // and treat_time; a missing key throws and leads to the failure page.
			  JSONObject js = new JSONObject(BrabeBexAll.Apdu);
			  String backmac=DoAnalyse.back_analyse(dodopay_moneryhex, 
							  js.getString("cipher_first"));
			  // A MAC of six characters or fewer sends nothing and shows nothing, so the screen
			  // waits for the timeout.
			  if(backmac!=null&&backmac.length()>6){

				  dcity.setCityno("1763");
				  dcity.setMchnitid("411101101000036     ");
				  dcity.setNfcid("228527398383");
				  dcity.setRecharge_cash(dodopay_monery);
	  			  dcity.setFinal_cash(StringUtil.addZeroG(CityRechargeMess.after_cash));
	  			  // Set again below from BrabeBexAll.norcash, and that later value is the one iPay
	  			  // receives.
	  			  dcity.setNor_cash(StringUtil.addZeroG(BrabeBexUtils.changeY2F(CityRechargeMess.cash)));
	  			  dcity.setCardfaceno(js.getString("card_face_no"));
				  dcity.setCard_nu(js.getString("card_no"));
				  dcity.setWaterlen(js.getString("syswatlen"));
				  dcity.setIndate(js.getString("treat_date"));
				  dcity.setInmac(backmac);
		 		  dcity.setIntime(js.getString("treat_time"));
				  dcity.setOrderid(CityRechargeMess.order_id);
				  dcity.setNor_cash(BrabeBexAll.norcash);
				  // Adds the length of _domain_qingyuan after its first four characters to the
				  // length of addapduback, then passes the sum through HexToStr and addZeroG. For
				  // example, a 24-character remainder and 16-character addapduback give 40.
				  String _sqy = SpeciaDataTran.addZeroG(DataUtil.HexToStr(CityRechargeMess._domain_qingyuan.substring(4).length()+BrabeBexAll.addapduback.length()));
				  // The order is fixed: base special data, then the length field, then the trimmed
				  // _domain_qingyuan, then addapduback.
				  dcity.setSpecial_data(BrabeBexAll.specialdata+_sqy+CityRechargeMess._domain_qingyuan.substring(4)+BrabeBexAll.addapduback);
				  SDKDebugManager.printlne(TAG, "BrabeBexAll.specialdata:"+BrabeBexAll.specialdata);
				  SDKDebugManager.printlne(TAG, "CityRechargeMess._domain_qingyuan:"+CityRechargeMess._domain_qingyuan);
				  // Passing the handler lets the reply reach handleMessage.
				  brabebexUtils.iPay(begin,dcity, BrabeBexId.PAY_REQUEST, handle);
			  }
		} catch (Exception e) {
			  // Any JSON or data failure while building the request shows the failure page.
			  DebugManager.println("充值失败");
				Intent intent = new Intent(DoRechargeActivity.this,
						DoResultSuccessActivity.class);
				intent.putExtra("jinei", jinei);
				intent.putExtra("back", "1");
				startActivity(intent);
					finish();
		}
	}
	
	
		  /**
		   * Reads the "message" extra as URL-style key/value pairs and copies them into core and
		   * the static BrabeBexHelper fields. Returns "0000" when all checks pass or when there is
		   * no message, and "error" when a required field is missing. The extras bundle must
		   * exist, or getString throws.
		   */
		  public String getInEcard(){
			  String returnString="0000";
			 
				Intent intent = this.getIntent();
				String mchnit_id = null;String service=null;String city_code=null;String app_id=null;
				String order_amt=null;String biz_id=null;
				Bundle be=intent.getExtras();
				// Throws if the intent has no extras bundle.
				mess =be.getString("message");
				 if(mess!=null){
					 DebugManager.println("",mess);
					 Map<String, String> mapRequest = CRequest.URLRequest(mess);                  
					 //遍历Map,获取请求参数                    
					 Set<Map.Entry<String, String>> set = mapRequest.entrySet();                  
						 for (Map.Entry<String, String> entry : set) {        
						 	String strRequestKey = entry.getKey();                      
						 	String strRequestValue = entry.getValue() ;                   
						 	if(strRequestKey.equals("mchnit_id")){
						 		mchnit_id=strRequestValue;
						 		DebugManager.println("mchnit_id=",mchnit_id);
						 	}else if(strRequestKey.equals("service")){ 
						 		service=strRequestValue;
						 		DebugManager.println("service=",service);
						 	}else if(strRequestKey.equals("version")){
						 		// version is logged but not stored.
						 		String version=strRequestValue;
						 		DebugManager.println("version=",version);
						 	}else if(strRequestKey.equals("city_code")){
						 		city_code=strRequestValue;
						 		DebugManager.println("city_code=",city_code);
						 	}else if(strRequestKey.equals("app_id")){
						 		app_id=strRequestValue;
						 		DebugManager.println("app_id=",app_id);
						 	}else if(strRequestKey.equals("ord_amt")){
						 		order_amt=strRequestValue;
						 		DebugManager.println("ord_amt=",order_amt);
						 		cash10 = BrabeBexUtils.addZeroE(order_amt);
						 		// A non-numeric ord_amt throws NumberFormatException here, and it
						 		// leaves getInEcard uncaught.
						 		cash16 = BrabeBexUtils.addZeroE(Integer.toHexString(Integer.parseInt(order_amt)));
						 		DebugManager.println("cash10=",cash10);
						 		DebugManager.println("cash16=",cash16);
						 	}else if(strRequestKey.equals("biz_id")){
						 		biz_id=strRequestValue;
						 		DebugManager.println("biz_id=",biz_id);
						 	}
						}
						 // Only app_id "dalianpay" is accepted; the first missing or wrong field
						 // ends the method with "error", leaving earlier core fields already set.
						 if(!TextUtils.isEmpty(app_id)&&app_id.equals("dalianpay")){
							 core.setApp_id(app_id);
						 }else{
							 return "error";
						 }
						 if(!TextUtils.isEmpty(city_code)){
							 core.setCity_code(city_code);
						 }else{
							 return "error";
						 }
						 // mchnit_id is not checked and may be stored as null.
						 core.setMchnit_id(mchnit_id);
						 BrabeBexHelper.merid=mchnit_id;
						 
						 if(!TextUtils.isEmpty(service)){
							 core.setService(service);
						 }else{
							 return "error";
						 }
						 if(!TextUtils.isEmpty(city_code)){
							 core.setCity_code(city_code);
						 }else{
							 return "error"; 
						 }
						 if(!TextUtils.isEmpty(order_amt)){
							 try {
								 BrabeBexHelper.inputmsg=order_amt;
								 BrabeBexHelper.yuanmsg=StringUtil.changeF2Y(Long.valueOf(Long.parseLong(order_amt)));
								 DebugManager.println("输入金额为",BrabeBexHelper.yuanmsg);
								 
								 try {
									// If card_cash does not parse, bestpaycash keeps its previous
									// value.
									BrabeBexHelper.bestpaycash=StringUtil.changeF2Y(Long.valueOf(Long.parseLong(BrabeBexHelper.card_cash)));
									} catch (NumberFormatException e) {
										e.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									}
								 BrabeBexHelper.hexmsg=StringUtil.addZeroG(Long.toHexString(Long.parseLong(order_amt)));
								 DebugManager.println("16进制金额为",BrabeBexHelper.hexmsg);
								 
							} catch (Exception e) {
								e.printStackTrace();
							}
							 // Runs even if the conversions above threw, so a non-numeric
							 // order_amt is still stored.
							 core.setOrder_amt(order_amt);
						 }else{
							 return "error"; 
						 }
						 if(!TextUtils.isEmpty(biz_id)){
							 core.setBiz_id(biz_id);
						 }else{
							 return "error"; 
						 }
				 }
				 return returnString;
		  }
	  
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			//返回键关闭当前页面
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				finish();
			}
			// Returning false for every key lets the system's default key handling still run.
			return false;
	 	  }
}
