/*
 * Requests a new bill for the client on a worker thread as soon as the screen opens, then shows
 * its sequence number, client details and amount. When pay is pressed, it fetches order info for
 * that sequence number and runs the payment SDK's PayTask on a worker thread. Every worker result
 * comes back as a Message to the single main-thread handler. CREATE_BILL fills the fields or opens
 * an error MessageActivity, SDK_PAY_FLAG turns the payment result into a toast or a result screen,
 * and any other code is shown as an order failure. outTradeNo links the two steps: the bill reply
 * sets it and the pay thread reads it.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.pelnetro.app.R;
import com.pelnetro.app.model.PayResult;
import com.pelnetro.app.service.WaterPayService;
import com.pelnetro.app.utils.URLConnectionUtils;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/*
 * 类名：WaterPayOnlineActivity 
 * 说明：用于通过阿里巴巴提供的SDK进行第三方支付的Activity界面类
 */
public class WaterPayOnlineActivity extends Activity implements
View.OnClickListener {
	
	LinearLayout progressBar;
	TextView seqNo;
	TextView clientNo;
	TextView clientName;
	TextView totalCost;
	Button payBtn;

	Handler handler;// 用于创建订单和SDK调用后的结果处理
	private PayTask alipay;
	private Intent mIntent;
	private String clientNoVal;
	private static final int SDK_PAY_FLAG = 12561;
	private static final int SDK_AUTH_FLAG = 12562;
	/**
	 * Sequence number of the bill created on start; it stays null until a CREATE_BILL reply with
	 * code "1" arrives.
	 */
	private String outTradeNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_water_pay_online);
		
		TextView titleTxt = (TextView) findViewById(R.id.activity_title);
		titleTxt.setText(getString(R.string.title_activity_water_pay_online));
		
		progressBar = (LinearLayout) findViewById(R.id.water_pay_progressBar);
		
		seqNo = (TextView) findViewById(R.id.seqNoTxt);
		clientNo = (TextView) findViewById(R.id.clientNoTxt);
		clientName = (TextView) findViewById(R.id.clientNameTxt);
		totalCost = (TextView) findViewById(R.id.totalFeeTxt);
		payBtn = (Button) findViewById(R.id.water_pay_btn);

		// Consumes every touch while the overlay is visible, which blocks taps on the views
		// beneath it, including the pay button, until the handler hides it.
		progressBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Shown straight away because the bill request starts at the end of onCreate; the handler
		// hides it on any reply.
		progressBar.setVisibility(View.VISIBLE);
		
		mIntent = this.getIntent();
		clientNoVal = mIntent.getStringExtra("clientNo");

		payBtn.setOnClickListener(this);
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Hidden before branching so the overlay never stays up, whatever kind of message
				// arrives.
				progressBar.setVisibility(View.GONE);
				if (msg.what == WaterPayActivity.CREATE_BILL) {
					try {
						JSONObject mJSONObject = (JSONObject) msg.obj;
						if (mJSONObject.getString("code").equals("1")) {
							JSONObject entity = mJSONObject
									.getJSONObject("entity");
							// The server amount is an integer in hundredths: 1500 becomes 15.0 and
							// is formatted below as "15.00".
							double cost = entity
									.getInt("totalCost") / 100.0;
							String totalCost = String.format("%.2f", cost);

							String seqNoVal = entity.getString("seqNo");
							seqNo.setText(seqNoVal);
							clientNo.setText(entity.getString("clientNo"));
							clientName.setText(entity.getString("clientName"));
							// Qualified with the outer class because the local String totalCost
							// shadows the field.
							WaterPayOnlineActivity.this.totalCost
									.setText("￥"
											+ totalCost);
							outTradeNo = seqNoVal;
						} else {
							String message = mJSONObject.getString("message");
							Intent mIntent = new Intent();
							mIntent.putExtra("iconId", R.drawable.ic_error);
							mIntent.putExtra("title", "订单创建失败");
							mIntent.putExtra("message", message);
							mIntent.putExtra("btnTitle", "返回主页");
							mIntent.putExtra("intentClass", MainActivity.class);
							mIntent.setClass(WaterPayOnlineActivity.this,
									MessageActivity.class);
							startActivity(mIntent);
							// The screen is finished after the error screen is launched, so going
							// back does not return to a screen with no bill.
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(WaterPayOnlineActivity.this, "程序发生异常~", Toast.LENGTH_SHORT)
								.show();
					}
				} else if (msg.what == SDK_PAY_FLAG) {
					@SuppressWarnings("unchecked")
					PayResult payResult = new PayResult((Map<String, String>) msg.obj);
					String resultStatus = payResult.getResultStatus();
					// resultStatus为“9000”代表支付成功，“6001”代表支付已取消
					if (TextUtils.equals(resultStatus, "6001")) {
						Toast.makeText(WaterPayOnlineActivity.this, "支付已取消", Toast.LENGTH_SHORT).show();
					} else {
						// Every result except cancellation, including unknown codes, opens the
						// result screen; only "9000" gets the success text and icon, and this
						// screen is not finished.
						String tips = TextUtils.equals(resultStatus, "9000") ? "支付成功" : "支付失败";
						int iconId  = TextUtils.equals(resultStatus, "9000") ? R.drawable.ic_success : R.drawable.ic_error;
						String message = TextUtils.equals(resultStatus, "9000") ? "水费缴纳成功，请再次查询确认。\r\n如缴费信息不一致，请及时联系客服。" : "由于支付失败，水费缴纳业务已取消。";

						Intent mIntent = new Intent();
						mIntent.putExtra("iconId", iconId);
						mIntent.putExtra("title", tips);
						mIntent.putExtra("message", message);
						mIntent.putExtra("btnTitle", "返回主页");
						mIntent.putExtra("intentClass", MainActivity.class);
						mIntent.setClass(WaterPayOnlineActivity.this,MessageActivity.class);
						startActivity(mIntent);
					}
				}else {
					try {
						String message = msg.obj.toString();
						Intent mIntent = new Intent();
						mIntent.putExtra("iconId", R.drawable.ic_error);
						mIntent.putExtra("title", "订单创建失败");
						mIntent.putExtra("message", message);
						mIntent.putExtra("btnTitle", "返回主页");
						mIntent.putExtra("intentClass", MainActivity.class);
						mIntent.setClass(WaterPayOnlineActivity.this,MessageActivity.class);
						startActivity(mIntent);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(WaterPayOnlineActivity.this, "程序发生异常~", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		};
		
		int tag = 1;
		// 调用创建订单的方法 从服务端获取订单信息
		WaterPayService waterPayService = new WaterPayService(handler, clientNoVal, null, "", tag);
		new Thread(waterPayService).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.water_pay_online, menu);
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
	public void onClick(View v) {
		//通过开启子线程获取订单信息并调用支付接口
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Read on the worker thread; it holds whatever the bill reply stored and may still
				// be null if that reply has not succeeded.
				String seqNo = WaterPayOnlineActivity.this.outTradeNo;
				String url = "https://www.waterpay.example/get_alipay_order_info?out_trade_no="+seqNo;
				try {
					String payInfo = URLConnectionUtils.getStringFromURL(url);// 订单信息
					// A reply of the literal "error" means no order info, so no payment is
					// attempted and only a toast is shown.
					if(payInfo.equalsIgnoreCase("error")){
						// Toast须在主线程中显示
						WaterPayOnlineActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(WaterPayOnlineActivity.this, "获取水费信息失败，可能水费已支付成功~", Toast.LENGTH_LONG).show();
							}
						});
					}else{
						PayTask alipay = new PayTask(WaterPayOnlineActivity.this);// 构造PayTask 对象
						// payV2 blocks until the user leaves the payment flow, which is why this
						// whole block runs off the main thread.
						Map<String, String> result = alipay.payV2(payInfo, true);// 调用支付接口，获取支付结果
						Log.i("msp", result.toString());
						Message msg = new Message();// 消息对象;
						msg.what = SDK_PAY_FLAG;
						msg.obj = result;
						// 通知 主线程  handler消息处理器    更新水费的缴纳状态
						WaterPayOnlineActivity.this.handler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					WaterPayOnlineActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WaterPayOnlineActivity.this, "数据读取异常，请检查网络连接~", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});
		thread.start();
	}

	/**
	 * Takes a View so it can be used as a click handler; it simply closes this screen.
	 */
	public void finish(View view) {
		super.finish();
	}

}
