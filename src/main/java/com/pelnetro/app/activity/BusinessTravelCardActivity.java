/*
 * Lets a user apply for a travel package on a city card in one of two categories. It validates the
 * form, optionally checks the card online, and then hands the collected fields to
 * BusinessSubmitService. Category 0, the default, reads the card number and sends a lookup request
 * on a worker thread; it submits only if the handler sees a successful real-name reply. Category 1
 * collects the ID number, recipient, address and two picked images, and submits directly.
 * checkInputLegal must run before any request, because it copies the form into the value fields
 * and mDataMap that the worker threads read, and all worker results come back through the single
 * Handler on the main thread.
 */
package com.pelnetro.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.service.BusinessSubmitService;
import com.pelnetro.app.utils.BusinessTypeEnum;
import com.pelnetro.app.utils.IdcardValidator;
import com.pelnetro.app.utils.URLConnectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BusinessTravelCardActivity extends Activity implements
		View.OnClickListener {
	
	RadioGroup radioGroup;
	Spinner travelPackage;
	EditText idCardNo;
	EditText idCardName;
	EditText cardNo;
	EditText mobile;
	EditText address;
	EditText linkMan;
	LinearLayout progressBar;
	LinearLayout idCardNoLayout;
	LinearLayout cardNoLayout;
	LinearLayout linkManLayout;
	LinearLayout addressLayout;
	LinearLayout photoLayout;
	LinearLayout imageLayout;
	LinearLayout tipsLayout;
	
	ImageButton uploadPhoto;
	ImageButton uploadImage;
	Button submit;
	
	
	/**
	 * Request payload passed to BusinessSubmitService; it holds the picked image URIs (photoUri,
	 * imageUri) between picking and submission, plus the form values written by checkInputLegal,
	 * and is cleared whenever the category radio changes.
	 */
	Map<String, Object> mDataMap = new HashMap<String, Object>();
	
	/**
	 * Created in onCreate before initView; every worker thread posts its result here so that UI
	 * changes happen on the main thread.
	 */
	Handler handler;
	ContentResolver cr;
	/**
	 * Either 0 or 1, set by CategoryChangeListener; it stays 0 until a radio button is checked, so
	 * the card-lookup path is the default.
	 */
	private int category;
	private int travelPackageVal;
	private String idCardNoVal;
	private String idCardNameVal;
	private String cardNoVal;
	private String mobileVal;
	private String addressVal;
	private String linkManVal;
	
	/**
	 * Last route-tip dialog built by the spinner listener; its confirm button dismisses whatever
	 * this field holds at that moment.
	 */
	Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_travel_card);
		
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int what = msg.what;
				try {
					// What -1 carries an error text from the lookup thread, 1 carries the raw
					// lookup JSON, and APPLY_CARD_RESULT_CODE carries the submission reply; any
					// parse failure or missing key falls into the catch, which hides the overlay
					// and shows a format-error toast.
					switch (what) {
					case -1:  //获取数据失败
						progressBar.setVisibility(View.GONE);
						Toast.makeText(BusinessTravelCardActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						break;
						
					case 1:
						JSONObject root = new JSONObject(msg.obj.toString());
						JSONObject obj = root.getJSONObject("obj");
						
						String resInt = obj.getString("ResInt");
						String resMsg = obj.getString("ResMsg");
						// ResInt must be the string "1", and the star test on ResMsg is what
						// separates the two success cases; only then does submission start,
						// reusing the mDataMap filled by checkInputLegal, so the overlay stays up
						// until the submit reply arrives.
						if (resInt.equals("1") && resMsg.contains("*")) {  //查卡成功，实名制
							BusinessSubmitService submitService = new BusinessSubmitService(handler, cr, "appservice_travel_card_post", mDataMap);
							new Thread(submitService).start();
						}else if(resInt.equals("1") && !resMsg.contains("*")){  //查卡成功，非实名制
							progressBar.setVisibility(View.GONE);
							Toast.makeText(BusinessTravelCardActivity.this, "您的市民卡不是实名制卡，无法购买旅游套餐。", Toast.LENGTH_LONG).show();
						}else {  //查卡失败
							progressBar.setVisibility(View.GONE);
							Toast.makeText(BusinessTravelCardActivity.this, "您的市民卡状态异常或不存在", Toast.LENGTH_LONG).show();
						}
						
						break;
						
					// The overlay is hidden first so it goes away on success and failure alike;
					// error 0 forwards the whole reply text to BusinessConfirmActivity, and any
					// other value shows the server's msg field.
					case BusinessSubmitService.APPLY_CARD_RESULT_CODE:  //提交成功
						progressBar.setVisibility(View.GONE);
						String result = msg.obj.toString();
						JSONObject json = new JSONObject(result);
						int error = json.getInt("error");
						if (error == 0) {
							Intent intent = new Intent();
							intent.putExtra("result", result);
							intent.setClass(BusinessTravelCardActivity.this, BusinessConfirmActivity.class);
							startActivity(intent);
						}else{
							Toast.makeText(BusinessTravelCardActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
						}
						break;	
					}
				} catch (Exception e) {
					e.printStackTrace();
					progressBar.setVisibility(View.GONE);
					Toast.makeText(BusinessTravelCardActivity.this, "JSON格式错误~", Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		initView();
		
		//从上一界面传递过来的值
		Intent intent = getIntent();
		// A missing packageId gives 0, the placeholder position that checkInputLegal rejects;
		// because initView has already attached the spinner listener, a value of 1 also brings up
		// the route tip dialog.
		int packageId = intent.getIntExtra("packageId", 0);
		// A missing cardNo becomes an empty string, so setText always gets a value.
		String _cardNo = intent.getStringExtra("cardNo") == null ? "" : intent.getStringExtra("cardNo");
		
		travelPackage.setSelection(packageId);
		cardNo.setText(_cardNo);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		// Both picker buttons request any image type through ACTION_GET_CONTENT, using the request
		// codes from CardBusinessFragment that onActivityResult uses to tell the photo from the ID
		// image.
		case R.id.uploat_photo_btn:
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.putExtra("return-data", true);//选择后返回参数设置
			startActivityForResult(intent, CardBusinessFragment.UPLOAD_PHOTO);
			break;

		case R.id.uploat_image_btn:
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.putExtra("return-data", true);//选择后返回参数设置
			startActivityForResult(intent, CardBusinessFragment.UPLOAD_IMAGE);
			break;
		case R.id.submi_btn:
			// Validation also fills cardNoVal and mDataMap, so it has to run before either thread
			// starts; on failure it has already shown a toast and nothing else happens.
			boolean isLegal = checkInputLegal();
			if (isLegal) {
				progressBar.setVisibility(View.VISIBLE);
				if (category == 0) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Message msg = handler.obtainMessage();
							try {
								// The number has already been padded by computeCardNo and is
								// URL-encoded here; the reply text is posted as what 1 and parsed
								// as JSON by the handler.
								String httpUrl = "http://www.citycard.example/wap_get_cardinfo.json?cardno1=" + URLEncoder.encode(cardNoVal, "UTF-8");
								Log.i("httpUrl", httpUrl);
								String result = URLConnectionUtils.getStringFromURL(httpUrl);
								msg.what = 1;
								msg.obj = result;
							} catch (IOException e) {
								e.printStackTrace();
								msg.what = -1;
								msg.obj = "数据读取异常，请检查网络设置~";
							}finally{
								handler.sendMessage(msg);
							}
						}
					}).start();
				}else{
					// Category 1 skips the card lookup and submits straight away.
					BusinessSubmitService submitService = new BusinessSubmitService(handler, cr, "appservice_travel_card_post", mDataMap);
					new Thread(submitService).start();
				}
			}
			
			break;
			
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful picks are handled, so a cancelled picker leaves the previous thumbnail
		// and URI in place.
		if (resultCode == RESULT_OK && requestCode == CardBusinessFragment.UPLOAD_PHOTO) {
			Uri uri = data.getData();
			
			try {
				InputStream is = cr.openInputStream(uri);
				BitmapFactory.Options newOpts = new BitmapFactory.Options();
				Bitmap bitmap = BitmapFactory.decodeStream(is, null, newOpts);
				is.close();
				// The decode fills outWidth and outHeight, and the thumbnail keeps the aspect
				// ratio at a fixed height of 120 px: an 800 by 600 image gives a ratio of 1.33 and
				// a 160 by 120 thumbnail.
				double w = newOpts.outWidth;
				double h = newOpts.outHeight;
				double ratio = w / h;
				int adjustWidth = (int) (ratio * 120);
				int adjustHeight = 120;
				
				Bitmap desc = Bitmap.createScaledBitmap(bitmap, adjustWidth, adjustHeight, false);
				uploadPhoto.setImageBitmap(desc);
				// 尺寸已合适时 createScaledBitmap 返回原图，原图正在显示，不能回收
				if (desc != bitmap) {
					bitmap.recycle();
				}
				
				// Only the URI is stored, not the bitmap; checkInputLegal tests this key to decide
				// whether the photo was supplied, and a failure to open or decode is only logged,
				// so the key stays unset.
				mDataMap.put("photoUri", uri);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (resultCode == RESULT_OK && requestCode == CardBusinessFragment.UPLOAD_IMAGE) {
			// Same scaling as the photo branch, but for the ID proof image, whose URI is stored
			// under imageUri.
			Uri uri = data.getData();
			
			
			try {
				InputStream is = cr.openInputStream(uri);
				BitmapFactory.Options newOpts = new BitmapFactory.Options();
				Bitmap bitmap = BitmapFactory.decodeStream(is, null, newOpts);
				is.close();
				double w = newOpts.outWidth;
				double h = newOpts.outHeight;
				double ratio = w / h;
				int adjustWidth = (int) (ratio * 120);
				int adjustHeight = 120;
				
				Bitmap desc = Bitmap.createScaledBitmap(bitmap, adjustWidth, adjustHeight, false);
				uploadImage.setImageBitmap(desc);
				// 尺寸已合适时 createScaledBitmap 返回原图，原图正在显示，不能回收
				if (desc != bitmap) {
					bitmap.recycle();
				}
				
				mDataMap.put("imageUri", uri);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.business_travel_card, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void initView(){
		// Kept in a field because both submit paths pass it to BusinessSubmitService and
		// onActivityResult opens picked images with it.
		cr = this.getContentResolver();
		
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_business_travel_card));
		
		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		travelPackage = (Spinner) findViewById(R.id.travel_package);
		idCardNo = (EditText) findViewById(R.id.id_card_no);
		idCardName = (EditText) findViewById(R.id.id_card_name);
		cardNo = (EditText) findViewById(R.id.card_no);
		mobile = (EditText) findViewById(R.id.mobile);
		address = (EditText) findViewById(R.id.link_address);
		linkMan = (EditText) findViewById(R.id.link_man);
		
		uploadPhoto = (ImageButton) findViewById(R.id.uploat_photo_btn);
		uploadImage = (ImageButton) findViewById(R.id.uploat_image_btn);
		
		idCardNoLayout = (LinearLayout) findViewById(R.id.idcard_no_layout);
		cardNoLayout = (LinearLayout) findViewById(R.id.card_no_layout);
		linkManLayout = (LinearLayout) findViewById(R.id.link_man_layout);
		addressLayout = (LinearLayout) findViewById(R.id.address_layout);
		photoLayout = (LinearLayout) findViewById(R.id.photo_layout);
		imageLayout = (LinearLayout) findViewById(R.id.image_layout);
		tipsLayout = (LinearLayout) findViewById(R.id.tips_layout);
		progressBar = (LinearLayout) findViewById(R.id.progressBar);
		
		submit = (Button) findViewById(R.id.submi_btn);
		
        travelPackage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Position 1 is the route that needs on-site authentication on first use,
						// so choosing it shows a notice that a touch outside cannot dismiss; each
						// new selection of that item builds a fresh dialog.
						if (position == 1) {
							AlertDialog.Builder builder = new AlertDialog.Builder(BusinessTravelCardActivity.this);
							builder.setIcon(getResources().getDrawable(R.drawable.ic_alert));
							builder.setTitle("温馨提示");
							builder.setMessage("购买“城区线路”套餐的市民卡，首次使用时请让景区工作人员完成认证步骤。\r\n只需首次认证，以后无需要认证。");
							builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									BusinessTravelCardActivity.this.dialog.dismiss();
								}
							});
							
							dialog = builder.create();
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();
						}
					}
				});
        
        // 加载时拦截触摸事件
        progressBar.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
        
		uploadPhoto.setOnClickListener(this);
		uploadImage.setOnClickListener(this);
		// The category listener is attached only after all the layouts it toggles have been looked
		// up.
		radioGroup.setOnCheckedChangeListener(new CategoryChangeListener());
		submit.setOnClickListener(this);
	}
	
	/**
	 * Clears every text input and puts the placeholder back on both image buttons; the matching
	 * URIs must be cleared separately from mDataMap by the caller.
	 */
	private void resetView(){
		idCardNo.setText("");
		idCardName.setText("");
		cardNo.setText("");
		mobile.setText("");
		address.setText("");
		linkMan.setText("");
		uploadPhoto.setImageDrawable(getResources().getDrawable(R.drawable.plus_button_bg));
		uploadImage.setImageDrawable(getResources().getDrawable(R.drawable.plus_button_bg));
	}
	
	class CategoryChangeListener implements RadioGroup.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
			// Switching category throws away everything entered and picked, so values from one
			// form never reach the other's submission; then only the layouts that this category
			// needs are shown.
			BusinessTravelCardActivity.this.resetView();
			BusinessTravelCardActivity.this.mDataMap.clear();
			if (checkedId == R.id.category_0) {
				category = 0;
				cardNoLayout.setVisibility(View.VISIBLE);
				tipsLayout.setVisibility(View.VISIBLE);
				idCardNoLayout.setVisibility(View.GONE);
				linkManLayout.setVisibility(View.GONE);
				addressLayout.setVisibility(View.GONE);
				photoLayout.setVisibility(View.GONE);
				imageLayout.setVisibility(View.GONE);
				
				
			}else if (checkedId == R.id.category_1) {
				category = 1;
				cardNoLayout.setVisibility(View.GONE);
				tipsLayout.setVisibility(View.GONE);
				idCardNoLayout.setVisibility(View.VISIBLE);
				linkManLayout.setVisibility(View.VISIBLE);
				addressLayout.setVisibility(View.VISIBLE);
				photoLayout.setVisibility(View.VISIBLE);
				imageLayout.setVisibility(View.VISIBLE);
				
			}
		}
		
	}
	
	/**
	 * Reads every input into the value fields, then checks them in a fixed order and stops at the
	 * first failure, showing a toast and returning false. The ID number is always validated but
	 * only enforced for category 1, while the name and an 11-character mobile number are required
	 * for both. On success the card number is normalised and every field, including the enum
	 * ordinal and category, is written into mDataMap before returning true.
	 */
	public boolean checkInputLegal(){
		boolean isLegal = false;
		travelPackageVal = travelPackage.getSelectedItemPosition();
		idCardNoVal = idCardNo.getText().toString();
		idCardNameVal = idCardName.getText().toString();
		cardNoVal = cardNo.getText().toString();
		mobileVal = mobile.getText().toString();
		addressVal = address.getText().toString();
		linkManVal = linkMan.getText().toString();
		IdcardValidator idcardValidator = IdcardValidator.getInstance();
		IdcardValidator.ResultType resultType = idcardValidator.validate18Idcard(idCardNoVal);
		
		// Spinner position 0 counts as no route chosen.
		if (travelPackageVal == 0) {
			Toast.makeText(BusinessTravelCardActivity.this, "请选择加载旅游套餐的线路", Toast.LENGTH_SHORT).show();
			
		}else if (category == 1 && !resultType.isValid()) {
			Toast.makeText(BusinessTravelCardActivity.this, "请输入正确的身份证号码", Toast.LENGTH_SHORT).show();
			
		}else if (idCardNameVal.length() == 0) {
			Toast.makeText(BusinessTravelCardActivity.this, "请输入办理人的姓名", Toast.LENGTH_SHORT).show();
			
		}else if (category == 0 && cardNoVal.length() == 0) {
			Toast.makeText(BusinessTravelCardActivity.this, "请输入加载旅游套餐的市民卡号", Toast.LENGTH_SHORT).show();
			
		}else if (mobileVal.length() != 11) {
			Toast.makeText(BusinessTravelCardActivity.this, "请输入办理人的手机号码", Toast.LENGTH_SHORT).show();
			
		}else if (category == 1 && linkManVal.length() == 0) {
			Toast.makeText(BusinessTravelCardActivity.this, "请输入收件人姓名", Toast.LENGTH_SHORT).show();
			
		}else if (category == 1 && addressVal.length() == 0) {
			Toast.makeText(BusinessTravelCardActivity.this, "请输入收件人地址", Toast.LENGTH_SHORT).show();
			
		}else if (category == 1 && mDataMap.get("photoUri") == null) {
			Toast.makeText(BusinessTravelCardActivity.this, "请上传办理人的证件照", Toast.LENGTH_SHORT).show();
			
		}else if (category == 1 && mDataMap.get("imageUri") == null) {
			Toast.makeText(BusinessTravelCardActivity.this, "请上传办理人的身份证明", Toast.LENGTH_SHORT).show();
			
		}else{
			// cardNoVal is replaced with the padded form so the lookup URL and the payload carry
			// the same number.
			cardNoVal = computeCardNo(cardNoVal);
			mDataMap.put("enumId", BusinessTypeEnum.ApplyTravel.ordinal());
			mDataMap.put("category", category);
			mDataMap.put("packageId", travelPackageVal);
			mDataMap.put("idCardNo", idCardNoVal);
			mDataMap.put("idCardName", idCardNameVal);
			mDataMap.put("cardNo", cardNoVal);
			mDataMap.put("mobile", mobileVal);
			mDataMap.put("mailAddress", addressVal);
			mDataMap.put("linkMan", linkManVal);
			
			isLegal = true;
		}
		
		return isLegal;
	}
	
	/**
	 * 计算卡号
	 * @param cardNo
	 */
	private String computeCardNo(String cardNo) {
		// A 16-character number is kept as is; one of up to 14 characters is left-padded with
		// zeros to 14 and prefixed with "55", so "12345" becomes "55", nine zeros and "12345", 16
		// characters in all. Lengths of 15 or more than 16 are returned unchanged.
		int length = cardNo.length();
		if (length == 16) {
			return cardNo;
		}
		
		if (length <= 14) {
			String sourceCardNo = "55";
			for (int i = length; i < 14; i++) {
					sourceCardNo += "0";
			}
			sourceCardNo += cardNo;
			
			return sourceCardNo;
		}
		
		return cardNo;
	}

	/**
	 * Takes a View so it can serve as a click handler, and simply closes the activity.
	 */
	public void finish(View v){
		super.finish();
	}
	
}
