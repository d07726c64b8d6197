/*
 * New-card application screen built on BusinessCardActivity, adding a student-card option that
 * reveals a grade spinner. Its age rule rejects applicants already 60. putBusiness requires a
 * grade when the option is on, then records the business type, category 0 and the chosen grade in
 * the shared submission map.
 */
package com.pelnetro.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.utils.BusinessTypeEnum;

/**
 * 新卡办理（可同时办理学生卡）
 */
public class BusinessApplyCardActivity extends BusinessCardActivity {

	LinearLayout gradeLayout;
	CheckBox loadStudent;
	Spinner grade;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_apply_card);
		initView(R.string.title_activity_business_apply_card);
		grade = (Spinner) findViewById(R.id.grade);
		gradeLayout = (LinearLayout) findViewById(R.id.grade_layout);
		loadStudent = (CheckBox) findViewById(R.id.load_student_card);
		loadStudent.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the checkbox is handled here; the upload and submit buttons fall through to the
		// base handler.
		if (v.getId() != R.id.load_student_card) {
			super.onClick(v);
		} else if (loadStudent.isChecked()) {
			gradeLayout.setVisibility(View.VISIBLE);
		} else {
			// 清除已选择的内容
			grade.setSelection(0);
			gradeLayout.setVisibility(View.GONE);
		}
	}

	@Override
	String ageTip(int birthdayTo60YearsAgo) {
		return birthdayTo60YearsAgo < 0 ? "提示：办理人年龄已满60岁，请选择老人卡业务。" : null;
	}

	@Override
	boolean putBusiness() {
		if (loadStudent.isChecked() && grade.getSelectedItemPosition() == 0) {
			Toast.makeText(this, "请选择持卡人就读年级", Toast.LENGTH_SHORT).show();
			return false;
		}
		// 学生卡与新卡办理的业务类型不同
		BusinessTypeEnum type = loadStudent.isChecked() ? BusinessTypeEnum.ApplyStudent : BusinessTypeEnum.ApplyQyscard;
		// Stored as the enum's ordinal, so reordering BusinessTypeEnum changes the submitted
		// value.
		mDataMap.put("enumId", type.ordinal());
		mDataMap.put("category", 0);
		// Put even when the option is unchecked; the value is then whatever the spinner shows,
		// which is position 0 after an uncheck.
		mDataMap.put("grade", grade.getSelectedItem().toString());
		return true;
	}
}
