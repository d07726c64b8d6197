/*
 * Old-age card form built on BusinessCardActivity: it supplies its own layout, an age rule, and
 * the business fields it puts into mDataMap.
 */
package com.pelnetro.app.activity;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.pelnetro.app.R;
import com.pelnetro.app.utils.BusinessTypeEnum;

/**
 * 老人卡业务
 */
public class BusinessOldManCardActivity extends BusinessCardActivity {

	RadioGroup radioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_old_man_card);
		initView(R.string.title_activity_business_old_man_card);
		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
	}

	@Override
	String ageTip(int birthdayTo60YearsAgo) {
		// A positive value yields the under-60 tip; zero or a negative value gives null.
		return birthdayTo60YearsAgo > 0 ? "提示：办理人年龄未满60岁，不能办理老人卡业务。" : null;
	}

	@Override
	boolean putBusiness() {
		mDataMap.put("enumId", BusinessTypeEnum.OldManCard.ordinal());
		// Category is 1 only when category_1 is checked; any other choice, or no choice, sends 0.
		mDataMap.put("category", radioGroup.getCheckedRadioButtonId() == R.id.category_1 ? 1 : 0);
		return true;
	}
}
