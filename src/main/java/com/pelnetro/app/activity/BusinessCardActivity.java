/*
 * Shared base for card-business application screens. A subclass calls setContentView and then
 * initView, which binds the common fields and creates the Handler that receives the submit result.
 * Picking an image stores its Uri in mDataMap and shows a thumbnail. Submit runs checkInputLegal,
 * which stops at the first failing check with a toast; once all pass, putBusiness adds the
 * subclass fields before the applicant fields. BusinessSubmitService then posts mDataMap on a new
 * thread and replies to the Handler, which hides the overlay and opens BusinessConfirmActivity or
 * shows a message.
 */
package com.pelnetro.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.service.BusinessSubmitService;
import com.pelnetro.app.utils.IdcardValidator;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 新卡办理与老人卡业务共用：填写办理人与收件人、上传证件照与身份证明、检查后提交
 */
abstract class BusinessCardActivity extends Activity implements View.OnClickListener {

	EditText idCardNo;
	EditText idCardName;
	EditText mobile;
	EditText address;
	EditText linkMan;
	ImageButton uploadPhoto;
	ImageButton uploadImage;
	Button submit;
	LinearLayout progressBar;

	/**
	 * Filled by the image pickers and, after a passed check, by the form and business fields; it
	 * is never cleared here, so values from an earlier attempt stay.
	 */
	Map<String, Object> mDataMap = new HashMap<String, Object>();

	Handler handler;
	ContentResolver cr;
	private String idCardNoVal;
	private String idCardNameVal;
	private String mobileVal;
	private String addressVal;
	private String linkManVal;

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.uploat_photo_btn:
		case R.id.uploat_image_btn:
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.putExtra("return-data", true);//选择后返回参数设置
			// The request code tells onActivityResult both which button shows the thumbnail and
			// which map key gets the Uri.
			startActivityForResult(intent, v.getId() == R.id.uploat_photo_btn ? CardBusinessFragment.UPLOAD_PHOTO : CardBusinessFragment.UPLOAD_IMAGE);
			break;
		case R.id.submi_btn:
			if (checkInputLegal()) {
				// The overlay consumes every touch it receives until the Handler hides it.
				progressBar.setVisibility(View.VISIBLE);
				BusinessSubmitService submitService = new BusinessSubmitService(handler, cr, "appservice_card_business_post", mDataMap);
				// The request runs off the main thread; its result arrives through handler.
				new Thread(submitService).start();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves any earlier image and Uri in place.
		if (resultCode != RESULT_OK) {
			return;
		}
		ImageButton button = requestCode == CardBusinessFragment.UPLOAD_PHOTO ? uploadPhoto : uploadImage;
		Uri uri = data.getData();
		try {
			InputStream is = cr.openInputStream(uri);
			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, newOpts);
			double w = newOpts.outWidth;
			double h = newOpts.outHeight;
			double ratio = w / h;
			// Scales to a height of 120 and keeps the aspect ratio: a 3000×4000 image gives ratio
			// 0.75 and a 90×120 thumbnail.
			int adjustWidth = (int) (ratio * 120);
			int adjustHeight = 120;

			// If the stream cannot be decoded, bitmap is null and this call throws into the catch
			// before the Uri is stored, so the check keeps asking for that image.
			Bitmap desc = Bitmap.createScaledBitmap(bitmap, adjustWidth, adjustHeight, false);
			button.setImageBitmap(desc);

			mDataMap.put(requestCode == CardBusinessFragment.UPLOAD_PHOTO ? "photoUri" : "imageUri", uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * setContentView之后调用：提交结果的handler与共用的控件
	 */
	void initView(int title){
		// A plain new Handler() uses the calling thread's Looper, so initView must run on the main
		// thread, as it does from onCreate.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Every message hides the overlay, even a what code not handled below.
				progressBar.setVisibility(View.GONE);
				try {
					switch (msg.what) {
					case -1:  //获取数据失败
						Toast.makeText(BusinessCardActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						break;

					case BusinessSubmitService.APPLY_CARD_RESULT_CODE:  //提交成功
						String result = msg.obj.toString();
						// The reply must be JSON with an int error field: 0 opens the confirmation
						// screen with the raw text, and any other value shows msg. A parse failure
						// shows the JSON error toast.
						JSONObject json = new JSONObject(result);
						int error = json.getInt("error");
						if (error == 0) {
							Intent intent = new Intent();
							intent.putExtra("result", result);
							intent.setClass(BusinessCardActivity.this, BusinessConfirmActivity.class);
							startActivity(intent);
						}else{
							Toast.makeText(BusinessCardActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
						}
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(BusinessCardActivity.this, "JSON格式错误~", Toast.LENGTH_SHORT).show();
				}
			}
		};

		cr = this.getContentResolver();

		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(title));

		idCardNo = (EditText) findViewById(R.id.id_card_no);
		idCardName = (EditText) findViewById(R.id.id_card_name);
		mobile = (EditText) findViewById(R.id.mobile);
		address = (EditText) findViewById(R.id.link_address);
		linkMan = (EditText) findViewById(R.id.link_man);
		uploadPhoto = (ImageButton) findViewById(R.id.uploat_photo_btn);
		uploadImage = (ImageButton) findViewById(R.id.uploat_image_btn);
		progressBar = (LinearLayout) findViewById(R.id.progressBar);
		submit = (Button) findViewById(R.id.submi_btn);

		// 加载时拦截触摸事件
		progressBar.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch so it does not reach views beneath the
				// overlay.
				return true;
			}
		});

		uploadPhoto.setOnClickListener(this);
		uploadImage.setOnClickListener(this);
		submit.setOnClickListener(this);
	}

	/**
	 * 提交检查数据
	 */
	public boolean checkInputLegal(){
		boolean isLegal = false;
		idCardNoVal = idCardNo.getText().toString();
		idCardNameVal = idCardName.getText().toString();
		mobileVal = mobile.getText().toString();
		addressVal = address.getText().toString();
		linkManVal = linkMan.getText().toString();
		IdcardValidator.ResultType resultType = IdcardValidator.getInstance().validate18Idcard(idCardNoVal);
		// 身份证第7-14位为出生日期
		String birthday = idCardNoVal.length() >= 14 ? idCardNoVal.substring(6, 14) : "";
		// 计算60年前日期
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.YEAR, -60);
		// Both are yyyyMMdd text, so comparing strings orders the dates: an earlier birthday is
		// negative, the cutoff day itself 0, and a later one positive. A short id gives "" and a
		// negative result.
		String date_60year_ago = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
		// Computed before the validity check but shown only after that check passes.
		String ageTip = ageTip(birthday.compareTo(date_60year_ago));

		if (!resultType.isValid()) {
			Toast.makeText(this, "请输入正确的身份证号码", Toast.LENGTH_SHORT).show();
		}else if (ageTip != null){
			Toast.makeText(this, ageTip, Toast.LENGTH_LONG).show();
		}else if (idCardNameVal.length() == 0) {
			Toast.makeText(this, "请输入办理人的姓名", Toast.LENGTH_SHORT).show();
		}else if (mobileVal.length() != 11) {
			// Only the length is checked; any 11 characters pass.
			Toast.makeText(this, "请输入办理人的手机号码", Toast.LENGTH_SHORT).show();
		}else if (linkManVal.length() == 0) {
			Toast.makeText(this, "请输入收件人姓名", Toast.LENGTH_SHORT).show();
		}else if (addressVal.length() == 0) {
			Toast.makeText(this, "请输入收件人地址", Toast.LENGTH_SHORT).show();
		}else if (mDataMap.get("photoUri") == null) {
			Toast.makeText(this, "请上传办理人的证件照", Toast.LENGTH_SHORT).show();
		}else if (mDataMap.get("imageUri") == null) {
			Toast.makeText(this, "请上传办理人的身份证明", Toast.LENGTH_SHORT).show();
		}else if (putBusiness()){
			mDataMap.put("idCardNo", idCardNoVal);
			mDataMap.put("idCardName", idCardNameVal);
			mDataMap.put("mobile", mobileVal);
			mDataMap.put("mailAddress", addressVal);
			mDataMap.put("linkMan", linkManVal);

			isLegal = true;
		}

		return isLegal;
	}

	/**
	 * 出生日期与60年前日期比较的结果（负数为已满60岁）不能办理本业务时的提示，可以办理时为null
	 */
	abstract String ageTip(int birthdayTo60YearsAgo);

	/**
	 * 共用检查都通过后：检查本业务其余内容，不通过时提示并返回false；通过时放入业务类型等并返回true
	 */
	abstract boolean putBusiness();

	public void finish(View v){
		super.finish();
	}
}
