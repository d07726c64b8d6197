/*
 * Hosts the card query and travel card query pages in a ViewPager, with a clickable label for each
 * page. Clicking a label moves the pager, and every page change calls reset to highlight the
 * matching label, so labelList and fragmentList must keep the same order. Both fragments get the
 * same overlay, which swallows touches while it is visible.
 */
package com.pelnetro.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnetro.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 账户查询：市民卡查询和旅游卡查询两个标签页
 */
public class CardQueryActivity extends FragmentActivity {

	ViewPager viewPager;
	TextView qyscardLabel, travelLabel, activityTitle;
	LinearLayout progressBar;
	FragmentPagerAdapter mAdapter;
	/**
	 * Fragment instances are built once in onCreate, and the adapter returns them by position.
	 */
	List<Fragment> fragmentList = new ArrayList<>();
	/**
	 * Index i here matches page i in fragmentList.
	 */
	List<TextView> labelList = new ArrayList<>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_query);

		activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_card_query));

		viewPager = (ViewPager) findViewById(R.id.card_query_viewpager);
		qyscardLabel = (TextView) findViewById(R.id.qyscard_query_label);
		qyscardLabel.setOnClickListener(new LabelClickListener());
		travelLabel = (TextView) findViewById(R.id.travel_query_label);
		travelLabel.setOnClickListener(new LabelClickListener());
		labelList.add(qyscardLabel);
		labelList.add(travelLabel);

		progressBar = (LinearLayout) findViewById(R.id.qyscard_query_progressBar);
		// 屏蔽下层事件
		progressBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so nothing under the visible overlay can be
				// tapped.
				return true;
			}
		});

		// 两个页面共用一个进度条
		QyscardQueryFragment qyscardQueryFragment = new QyscardQueryFragment();
		qyscardQueryFragment.setQyscardProgressBar(progressBar);
		TravelQueryFragment travelQueryFragment = new TravelQueryFragment();
		travelQueryFragment.setQyscardProgressBar(progressBar);
		fragmentList.add(qyscardQueryFragment);
		fragmentList.add(travelQueryFragment);

		mAdapter = new FragmentPagerAdapter(this.getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragmentList.get(position);
			}
			@Override
			public int getCount() {
				return fragmentList.size();
			}
		};
		viewPager.setAdapter(mAdapter);

		// onPageSelected fires for both swipes and setCurrentItem, so label highlighting is
		// handled in one place.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				reset(position);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		// The first page is shown without a page-change event, so its label is highlighted here.
		reset(0);
	}

	class LabelClickListener implements View.OnClickListener {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.qyscard_query_label:
				// false switches pages without the scroll animation; onPageSelected still runs and
				// calls reset.
				viewPager.setCurrentItem(0, false);
				break;
			case R.id.travel_query_label:
				viewPager.setCurrentItem(1, false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 选中的标签高亮，其余恢复
	 */
	public void reset(int index) {
		// Every label is set back to the normal background and colour before the selected one is
		// highlighted, so exactly one label stays highlighted.
		for (int i = 0; i < labelList.size(); i++) {
			TextView temp = labelList.get(i);
			temp.setBackground(getResources().getDrawable(R.drawable.query_label_bg));
			temp.setTextColor(getResources().getColor(R.color.label_title));
		}
		labelList.get(index).setBackground(getResources().getDrawable(R.drawable.query_label_bg_on));
		labelList.get(index).setTextColor(getResources().getColor(R.color.bg_green));
	}

	public void finish(View v) {
		super.finish();
	}
}
