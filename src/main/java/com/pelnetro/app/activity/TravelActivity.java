/*
 * Shows two travel packages as swipeable fragment pages with a clickable label for each. Tapping a
 * label jumps to its page. Any page change records a 1-based package id and highlights the
 * matching label. The buy button opens BusinessTravelCardActivity with that id, so the purchase
 * always refers to the package currently on screen.
 */
package com.pelnetro.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelnetro.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: TravelActivity
 * @Description: 旅游套餐详情页
 */
public class TravelActivity extends FragmentActivity implements View.OnClickListener{

	Fragment packageOne,packageTwo;
	ViewPager viewPager;
	Button buyBtn;
	TextView packageOneLabel,packageTwoLabel,activityTitle;
	FragmentPagerAdapter mAdapter;
	/**
	 * Page order matches label order in labelList, so index i in both lists refers to the same
	 * package.
	 */
	List<Fragment> fragmentList = new ArrayList<>();
	List<TextView> labelList = new ArrayList<>();
	/**
	 * 1-based id of the shown package; it starts at 1 because the pager opens on page 0.
	 */
	private int packageId = 1;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_travel);
		
		activityTitle = (TextView)findViewById(R.id.activity_title);
		activityTitle.setText("旅游套餐");
			
		viewPager = (ViewPager)findViewById(R.id.travel_package_viewpager);
		packageOneLabel = (TextView)findViewById(R.id.travel_package_1);
		packageOneLabel.setOnClickListener(new LabelClickListener());
		packageTwoLabel = (TextView)findViewById(R.id.travel_package_2);
		packageTwoLabel.setOnClickListener(new LabelClickListener());
		buyBtn = (Button)findViewById(R.id.travel_buy_btn);
		buyBtn.setOnClickListener(this);
		
		labelList.add(packageOneLabel);
		labelList.add(packageTwoLabel);
		
		packageOne = new TravelFirstFragment();
		packageTwo = new TravelSecondFragment();	
		fragmentList.add(packageOne);
		fragmentList.add(packageTwo);
		
		// The adapter asks getItem only for positions it has no fragment for yet, and the list
		// returns the two fragments built above.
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
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Converts the 0-based page to a 1-based id: page 0 gives package 1, page 1 gives
				// package 2.
				packageId = position + 1;
				reset(position);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Passes the package currently shown to the purchase screen.
		intent.putExtra("packageId", packageId);
		intent.setClass(this, BusinessTravelCardActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.travel, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	class LabelClickListener implements View.OnClickListener{
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.travel_package_1:
				// Jumps without animation; the pager's page change listener then updates packageId
				// and the label highlight.
				viewPager.setCurrentItem(0, false);
				break;
			case R.id.travel_package_2:
				viewPager.setCurrentItem(1, false);
				break;
			default:
				break;
			}
		}
	}
	
	public void reset(int index) {
		// Clears every label to a transparent background and the normal colour, then gives only
		// the label at index the green text and "on" background.
		for (int i = 0; i < labelList.size(); i++) {
			TextView temp = labelList.get(i);
			temp.setBackground(getResources().getDrawable(android.R.color.transparent));
			temp.setTextColor(getResources().getColor(R.color.label_title));
		}
		labelList.get(index).setBackground(getResources().getDrawable(R.drawable.travel_package_label_bg_on));
		labelList.get(index).setTextColor(getResources().getColor(R.color.bg_green));
	}
	
	/**
	 * The View parameter fits a click-handler signature and is ignored; the activity simply
	 * closes.
	 */
	public void finish(View v){
		super.finish();
	}
}
