/*
 * Lets a user reapply for a citizen card that was reported lost, optionally as a student card.
 * Typing an 18-character ID number starts a LossCardService lookup on a background thread. Its
 * reply reaches the handler, which fills the name and card number from the list entry marked as
 * reported lost. On submit, checkInputLegal reads and validates the fields and fills mDataMap,
 * then a BusinessSubmitService thread posts its result back to the same handler, which opens
 * BusinessConfirmActivity on success. The progressBar overlay shows while a request runs and hides
 * whenever a message is handled.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.service.BusinessSubmitService;
import com.pelnetro.app.service.LossCardService;
import com.pelnetro.app.utils.BusinessTypeEnum;
import com.pelnetro.app.utils.IdcardValidator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessReapplyCardActivity extends Activity implements View.OnClickListener {
	
	ContentResolver cr;
	
	EditText  idCardNo;
	EditText  idCardName;
	EditText  cardNo;
	EditText  mobile;
	LinearLayout gradeLayout;
	CheckBox loadStudent;
	Spinner  grade;
	EditText  address;
	EditText  linkMan;
	
	Button    submit;
	
	/**
	 * Snapshots of the inputs, refreshed only when checkInputLegal runs on submit.
	 */
	private String addressVal;
	private String linkManVal;
	private String idCardNoVal;
	private String idCardNameVal;
	private String cardNoVal;
	private String mobileVal;
	private String gradeVal;
	private int enumId;
	
	LinearLayout progressBar;
	
	Dialog     dialog;
	
	/**
	 * Created in onCreate on the main thread and shared with both services, so replies from the
	 * worker threads are handled where the views can be updated.
	 */
	Handler handler;
	/**
	 * Request body filled by checkInputLegal and handed to BusinessSubmitService; the same map is
	 * reused, so each valid submit overwrites the previous values under the same keys.
	 */
	Map<String, Object> mDataMap = new HashMap<String,Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_reapply_card);
		
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Hidden first for every message code, so any reply ends the busy overlay.
				progressBar.setVisibility(View.GONE);
				
				switch (msg.what)
				{
				case 0:
					try {
						// Code 0 replies only carry text to show, taken from their message field.
						JSONObject json = (JSONObject)msg.obj;
						Toast.makeText(BusinessReapplyCardActivity.this, json.getString("message"),Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(BusinessReapplyCardActivity.this, "JSON格式错误~", Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
					try {
						JSONObject json  = (JSONObject)msg.obj;
						JSONObject data  = json.getJSONObject("data");
						JSONArray  array = data.getJSONArray("cardList");
						boolean isFound  = false;
						// Only the first entry whose status marks the card as reported lost is
						// used; the break ignores any later match.
						for (int i = 0; i < array.length(); i++) {
							JSONObject tempJson = array.getJSONObject(i);
							String status = tempJson.getString("status");
							if (status.equals("挂失")) {
								isFound = true;
								
								idCardName.setText(tempJson.getString("idname"));
								cardNo.setText(tempJson.getString("cardNumber"));
								// Focus moves to the mobile field, the first field the lookup does
								// not fill.
								mobile.requestFocus();
								break;
							}
						}
						
						if (!isFound) {
							Toast.makeText(BusinessReapplyCardActivity.this, "没有找到挂失信息，请确认市民卡已挂失。", Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(BusinessReapplyCardActivity.this, "JSON格式错误~", Toast.LENGTH_SHORT).show();
					}
					
					break;
				case -1:
					try {
						// Code -1 carries a plain text in obj rather than JSON.
						Toast.makeText(BusinessReapplyCardActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(BusinessReapplyCardActivity.this, "JSON格式错误~", Toast.LENGTH_SHORT).show();
					}
					break;
				case BusinessSubmitService.APPLY_CARD_RESULT_CODE:
					try {
						progressBar.setVisibility(View.GONE);
						String retMessage = msg.obj.toString();
						
						// Here obj is the raw response string; it is parsed only to read error,
						// and the unparsed string is forwarded so BusinessConfirmActivity receives
						// the full response.
						JSONObject jsonMsg = new JSONObject(retMessage);
						int error = jsonMsg.getInt("error");
						// An error of 0 means success; any other value shows the server's msg text
						// instead.
						if (error == 0) {
							Intent tIntent = new Intent();
							tIntent.putExtra("result", retMessage);
							tIntent.setClass(BusinessReapplyCardActivity.this, BusinessConfirmActivity.class);
							startActivity(tIntent);
						}
						else {
							String msgStr = jsonMsg.getString("msg");
							Toast.makeText(BusinessReapplyCardActivity.this, msgStr, Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(BusinessReapplyCardActivity.this, "JSON格式错误~", Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		};
		
		initView();
		// 屏蔽下层事件
		progressBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so the fields beneath cannot be edited
				// while a request runs.
				return true;
			}
		});		
	}
	
	// 修改控件状态
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.load_student_card:
			if (loadStudent.isChecked()) {
				gradeLayout.setVisibility(View.VISIBLE);
				// enumId is sent with the submission: ApplyStudent's position for a student card, 0 (ReapplyCard) otherwise.
				enumId = BusinessTypeEnum.ApplyStudent.ordinal();
			} else {
				// 清除已选择的内容
				grade.setSelection(0);
				gradeLayout.setVisibility(View.GONE);
				enumId = BusinessTypeEnum.ReapplyCard.ordinal();
			}
			break;
		case R.id.submi_btn:
			// Validation also fills mDataMap; nothing is sent when any check fails.
			boolean checked = checkInputLegal();
			if(checked){
				progressBar.setVisibility(View.VISIBLE);
				BusinessSubmitService businessSubmitService =
						new BusinessSubmitService(
								handler, 
								cr, 
								"appservice_card_business_post", mDataMap);
				// The request runs off the main thread, and its result comes back through handler
				// as APPLY_CARD_RESULT_CODE.
				new Thread(businessSubmitService).start();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.business_reapply_card, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();

		// The settings item is consumed without doing anything; other items get the default
		// handling.
		return id == R.id.action_settings ? true : super.onOptionsItemSelected(item);
	}
	
	
	private void initView() {
		
		// cr is used only to build BusinessSubmitService on submit.
		cr = getContentResolver();
		
		TextView activityTitle = (TextView) this.findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_business_reapply_card));
		
		idCardNo    = (EditText)   findViewById(R.id.id_card_no);
		idCardName  = (EditText)   findViewById(R.id.id_card_name);
		cardNo      = (EditText)   findViewById(R.id.card_no);
		mobile      = (EditText)   findViewById(R.id.mobile);
		grade       = (Spinner)    findViewById(R.id.grade);
		address     = (EditText)   findViewById(R.id.link_address);
		linkMan     = (EditText)   findViewById(R.id.link_man);
		progressBar = (LinearLayout) findViewById(R.id.progressBar);
		submit      = (Button)  findViewById(R.id.submi_btn);
		gradeLayout = (LinearLayout) findViewById(R.id.grade_layout);
		loadStudent = (CheckBox) findViewById(R.id.load_student_card);
		
		// 输入身份证后，换出该身份证下的挂失业务
		idCardNo.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The lookup starts whenever the text reaches exactly 18 characters, without
				// validating the number first; editing away and back to 18 characters starts
				// another lookup.
				if (s.toString().length() == 18) {
					
					progressBar.setVisibility(View.VISIBLE);
					LossCardService lossCardService = new LossCardService(handler, s.toString(), 0);
					new Thread (lossCardService).start();
				}
			}
		});
		
		// 注册控件监听事件
		loadStudent.setOnClickListener(this);
		submit.setOnClickListener(this);
		
	}

	/**
	 * 提交检查数据
	 */
	public boolean checkInputLegal(){
		// Checks run in a fixed order and only the first failure is shown as a toast; the result
		// stays false unless every check passes.
		boolean flag = false;
		// 获取输入的申办人信息
		idCardNoVal = idCardNo.getText().toString();
		idCardNameVal = idCardName.getText().toString();
		cardNoVal = cardNo.getText().toString();
		mobileVal = mobile.getText().toString();
		addressVal = address.getText().toString();
		linkManVal = linkMan.getText().toString();
		gradeVal = grade.getSelectedItem().toString();

		IdcardValidator.ResultType resultType = IdcardValidator.getInstance().validate18Idcard(idCardNoVal);
		// In an 18-character ID number, characters 6 to 13 hold the birth date as yyyyMMdd; input
		// shorter than 14 characters gives an empty string.
		String birthday = idCardNoVal.length() >= 14 ? idCardNoVal.substring(6, 14) : "";
		// 计算60年前日期
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.YEAR, -60);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// Both strings are eight digits in yyyyMMdd form, so compareTo orders them by date: a
		// birth date earlier than the cutoff sorts lower and means the applicant is already over
		// 60.
		String date_60year_ago = sdf.format(calendar.getTime());
		
		if (!resultType.isValid()){
			Toast.makeText(this, "请输入正确的身份证号码", Toast.LENGTH_SHORT).show();
		}else if (birthday.compareTo(date_60year_ago) < 0){
			Toast.makeText(this, "提示：办理人年龄已满60岁，请选择老人卡业务。", Toast.LENGTH_LONG).show();
		}else if (idCardNameVal.length() == 0){
			Toast.makeText(this, "请输入办理人的姓名", Toast.LENGTH_SHORT).show();
		}else if (cardNoVal.length() != 16){
			// Only lengths are checked here: 16 characters for the card number and 11 for the
			// mobile number, with no check that they are digits.
			Toast.makeText(this, "请输入遗失的市民卡卡号", Toast.LENGTH_SHORT).show();
		}else if(mobileVal.length() != 11){
			Toast.makeText(this, "请输入办理人的手机号码", Toast.LENGTH_SHORT).show();
		}else if (linkManVal.length() == 0){
			Toast.makeText(this, "请输入收件人姓名", Toast.LENGTH_SHORT).show();
		}else 
		if (addressVal.length() == 0){
			Toast.makeText(this, "请输入收件人地址", Toast.LENGTH_SHORT).show();
		}else if (loadStudent.isChecked()&&grade.getSelectedItemPosition() == 0){
			Toast.makeText(this, "请选择持卡人就读年级", Toast.LENGTH_SHORT).show();
		}else{
			//数据传递
			
			mDataMap.put("enumId", enumId);
			// category is always 0; grade is sent even for a non-student card, and then holds the
			// text of the spinner's first item.
			mDataMap.put("category", 0);
			mDataMap.put("idCardNo", idCardNoVal);
			mDataMap.put("idCardName", idCardNameVal);
			mDataMap.put("cardNo", cardNoVal);
			mDataMap.put("mobile", mobileVal);
			mDataMap.put("grade", gradeVal);
			mDataMap.put("mailAddress", addressVal);
			mDataMap.put("linkMan", linkManVal);
			
			flag = true;
		}
		return flag;
	}
	
	/**
	 * Takes a View so it can be used as a click handler; it simply closes the screen.
	 */
	public void finish(View view) {
		super.finish();
	}
}
