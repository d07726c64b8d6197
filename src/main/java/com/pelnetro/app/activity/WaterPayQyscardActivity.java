/*
 * Handles payment by citizen card. Pressing the button hides the keyboard, shows the progress
 * overlay and checks the typed card's status on a worker thread. The reply reaches the handler as
 * CHECK_CARD_STATUS, and handleCardStatus shows a confirmation dialog, a card-unusable notice or
 * the server's error message. Confirming starts WaterPayService with the client number and card
 * number. Its CREATE_BILL reply opens a success MessageActivity or an alert carrying the server
 * message. payCardNoVal, dialog and handler are shared by these steps, and the message codes come
 * from WaterPayActivity.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.service.WaterPayService;
import com.pelnetro.app.utils.URLConnectionUtils;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WaterPayQyscardActivity extends Activity implements View.OnClickListener{
	
	Handler handler;
	
	EditText payCardNo;
	Button payBtn;
	LinearLayout progressBar;
	/**
	 * Holds the most recently created dialog; the button listeners dismiss it through this field,
	 * so the field must be assigned before show() is called.
	 */
	Dialog dialog;
	
	/**
	 * Captured on each button press and used both in the confirmation text and as the card number
	 * sent to the bill service; a later press overwrites it.
	 */
	private String payCardNoVal;
	private String clientNoVal;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_water_pay_qyscard);
		
		TextView titleTxt = (TextView) findViewById(R.id.activity_title);
		titleTxt.setText(getString(R.string.title_activity_water_pay_qyscard));
				
		payCardNo = (EditText) findViewById(R.id.water_pay_card_no);
		payBtn = (Button) findViewById(R.id.water_do_pay_btn);
		payBtn.setOnClickListener(this);
			
		progressBar=(LinearLayout) findViewById(R.id.water_pay_progressBar);
		Intent mIntent = this.getIntent();
		clientNoVal = mIntent.getStringExtra("clientNo");
		
		handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressBar.setVisibility(View.GONE);
				int what = msg.what;
				try{
				//检查卡状态的业务处理
				if(what==WaterPayActivity.CHECK_CARD_STATUS&&msg.obj!=null){
					JSONObject mJSONObject = (JSONObject) msg.obj;
					handleCardStatus(mJSONObject);
					
				//生成账单的业务处理
				}else if(what==WaterPayActivity.CREATE_BILL&&msg.obj!=null){
					JSONObject mJSONObject = (JSONObject) msg.obj;
					String code = mJSONObject.getString("code");
					if(code.equals("1")){
						Intent mIntent = new Intent();
						mIntent.putExtra("iconId", R.drawable.ic_success);
						mIntent.putExtra("title", "订单创建成功");
						mIntent.putExtra("message", "水表编号"+clientNoVal+"的水费订单已生成，请持市民卡到缴费网点刷卡支付即可。");
						mIntent.putExtra("tips", "缴费网点包括：百姓大药房、邦健大约房、红萝卜便利店等，详情请咨询客服热线400-555-0100。");
						mIntent.putExtra("btnTitle", "返回主页");
						mIntent.putExtra("intentClass", MainActivity.class);
						mIntent.setClass(WaterPayQyscardActivity.this, MessageActivity.class);
						// The success screen is opened without finishing this one, so going back
						// returns here.
						startActivity(mIntent);
					}else{
						String message = mJSONObject.getString("message");
					//创建dialog对话框 处理创建订单失败的分支
						AlertDialog.Builder builder =new AlertDialog.Builder(WaterPayQyscardActivity.this);
						builder.setIcon(getResources().getDrawable(R.drawable.ic_alert));
						builder.setTitle("提示");
						builder.setMessage(message);		
						builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which) {
								WaterPayQyscardActivity.this.dialog.dismiss();
							}
						});	
						WaterPayQyscardActivity.this.dialog = builder.create();
						WaterPayQyscardActivity.this.dialog.setCanceledOnTouchOutside(false);
						WaterPayQyscardActivity.this.dialog.show();	
					}
				}else{
					Toast.makeText(WaterPayQyscardActivity.this, "数据处理异常~", Toast.LENGTH_SHORT).show();
				}
				}catch(JSONException e){
					e.printStackTrace();
					Toast.makeText(WaterPayQyscardActivity.this, "JSON格式错误~", Toast.LENGTH_SHORT).show();
				}
			}		
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.water_pay_qyscard, menu);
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
		//取消输入键盘
		InputMethodManager imm = (InputMethodManager) WaterPayQyscardActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before the overlay is shown, so it does not cover the progress
		// view.
		imm.hideSoftInputFromWindow(payCardNo.getWindowToken(),0);

		progressBar.setVisibility(View.VISIBLE);
		
		// The text is sent exactly as typed, even if empty; the server's reply decides what
		// happens next.
		payCardNoVal = payCardNo.getText().toString();
		checkQyscard(payCardNoVal);
	}
	
	public void checkQyscard(final String cardNo){
		//创建线程 查询市民卡卡片的业务状态信息
		Thread checkCardStatusThread = new Thread(new Runnable(){
			@Override
			public void run() {
				// 通过handler消息处理器   弹出消息对话内容
				Message msg = handler.obtainMessage();
				msg.what = WaterPayActivity.CHECK_CARD_STATUS;
				try {
					//访问接口 参数为cardNo 即市民卡的卡号
					String url = "https://www.waterpay.example/appservice_check_card_status?cardNo="+URLEncoder.encode(cardNo, "UTF-8");
					String resultStr = URLConnectionUtils.getStringFromURL(url);
					JSONObject returnVal = new JSONObject(resultStr);
					msg.obj = returnVal;
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					// Sending in finally ensures the handler always runs and hides the overlay,
					// with obj left null on failure.
					handler.sendMessage(msg);
				}
			}
		});
		checkCardStatusThread.start();
	}
	
	/*Handler处理器的分支方法
	 * 专用于处理用户查询的卡片业务状态
	 * 用户确认后会调用WaterPayService用于创建业务流水单号
	 * */
	public void handleCardStatus(JSONObject mJSONObject) throws JSONException{
		progressBar.setVisibility(View.GONE);
		//创建dialog对话框
		AlertDialog.Builder builder =new AlertDialog.Builder(WaterPayQyscardActivity.this);
		//从Json中取出通用数据 code:标识状态的编码  message：含义描述
		String code = mJSONObject.getString("code");
		// message is read before code is checked, so a reply without "message" throws even when
		// code is "1", and the caller's handler shows the JSON error toast.
		String message = mJSONObject.getString("message");
		//code=1表明查询成功
		if(code.equals("1")){
			//从json中取出status属性
			String status = mJSONObject.getString("status");
			// status and username are read only on success; if either is absent, a JSONException
			// propagates to the handler.
			String username = mJSONObject.getString("username");
			//status=1表明用户的市民卡是可以用于正常消费的
			if(status.equals("1")){
				//建立dialog对话框 提示用户确认当前支付方式
				builder.setIcon(getResources().getDrawable(R.drawable.ic_question));
				builder.setTitle("请确认操作");
				builder.setMessage("市民卡卡号："+payCardNoVal+"\n"+"持卡人姓名："+username+"\n"+"是否确认使用该市民卡支付？");		
				builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which) {
						// The overlay is shown again while the bill request runs; the handler
						// hides it when the CREATE_BILL reply arrives.
						progressBar.setVisibility(View.VISIBLE);
						//开启线程 创建账单信息
						int tag =1;
						// Uses the same tag as the online screen but passes the confirmed card
						// number instead of an empty string.
						WaterPayService waterPayService  = new WaterPayService(handler,clientNoVal,null,payCardNoVal,tag);
						new Thread(waterPayService).start();
					}
				});	
				builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which) {
						WaterPayQyscardActivity.this.dialog.dismiss();
					}
				});	
				//创建dialog对话框，触摸对话框外部不触发事件
				this.dialog = builder.create();
				this.dialog.setCanceledOnTouchOutside(false);
				this.dialog.show();
			}else{
				//其他状态表明卡片不可用  弹出dialog对话框提示用户
				builder.setIcon(getResources().getDrawable(R.drawable.ic_alert));
				builder.setTitle("提示");
				builder.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which) {
						WaterPayQyscardActivity.this.dialog.dismiss();
					}					
				});
				// Any status other than "1" gets this fixed text; the server's message is not used
				// here.
				builder.setMessage("该卡片已挂失，暂不能使用。");
				this.dialog = builder.create();
				this.dialog.setCanceledOnTouchOutside(false);
				this.dialog.show();
			}
		}else{
			//检测卡片失败的处理 弹出对话框提示用户错误信息
			builder.setIcon(getResources().getDrawable(R.drawable.ic_alert));
			builder.setTitle("提示");
			builder.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which) {
					WaterPayQyscardActivity.this.dialog.dismiss();
				}					
			});
			builder.setMessage(message);
			this.dialog = builder.create();
			this.dialog.setCanceledOnTouchOutside(false);
			this.dialog.show();
		}
	}

	/**
	 * Takes a View so it can be used as a click handler; it simply closes this screen.
	 */
	public void finish(View view) {
		super.finish();
	}

}
