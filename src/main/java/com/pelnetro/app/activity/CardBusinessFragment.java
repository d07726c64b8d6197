/*
 * Shows the card-business home: a search bar that opens FAQActivity and a grid of five business
 * entries, each opening its own activity. MyAdapter supplies both the grid cells and the click
 * handling, matching a tapped cell by its label text. The two request-code constants are shared
 * with BusinessTravelCardActivity for its image pickers.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnetro.app.R;

/**
 * 卡业务
 */
public class CardBusinessFragment extends Fragment{
	
	LinearLayout searchBar;
	GridView gridView;
	Activity activity;
	
	/**
	 * BusinessTravelCardActivity uses these to tell its two picker results apart in
	 * onActivityResult.
	 */
	public static final int UPLOAD_PHOTO = 4097;
	public static final int UPLOAD_IMAGE = 4098;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
            return inflater.inflate(R.layout.activity_card_business, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Views are looked up through the activity, so this lookup needs the fragment's view to be
    	// part of the activity's hierarchy, which is the case by onActivityCreated.
    	activity = getActivity();
    	
    	searchBar = (LinearLayout) activity.findViewById(R.id.search_bar);
    	searchBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, FAQActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.zoomin, android.R.anim.fade_out);
			}
		});
    	
    	gridView = (GridView) activity.findViewById(R.id.business_grid_view);
    	gridView.setAdapter(new MyAdapter());
    	// Two separate MyAdapter instances are set; the click handler reads labels through
    	// parent.getAdapter(), so it uses the grid's adapter rather than its own arrays.
    	gridView.setOnItemClickListener(new MyAdapter());
    }
    
    class MyAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
    	/**
    	 * businessName and iconId are parallel arrays in which the same index gives a label and
    	 * its icon, so both must keep the same length and order.
    	 */
    	String[] businessName = {"自助挂失","遗失补办","新卡办理","老人卡业务", "加载旅游卡"};
    	int[] iconId = new int[]{R.drawable.ic_business_loss_card, 
    			R.drawable.ic_business_reapply,
    			R.drawable.ic_business_apply_card,
    			R.drawable.ic_business_old_card,
    			R.drawable.ic_travel_card
    			};
    	
		@Override
		public int getCount() {
			return businessName.length;
		}

		@Override
		public Object getItem(int position) {
			return businessName[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView;
			// A recycled cell is reused, and its icon and label are always reset because it may
			// have shown another position.
			if(convertView == null){
		         // 导入business_grid_item布局文件成为view
			   itemView = activity.getLayoutInflater().inflate(R.layout.business_grid_item, parent, false);
		      }else{
		         itemView = convertView;
		      }
			ImageView businessIcon = (ImageView) itemView.findViewById(R.id.business_icon);
			TextView businessTitle = (TextView) itemView.findViewById(R.id.business_name);
			businessIcon.setImageDrawable(activity.getResources().getDrawable(iconId[position]));
			businessTitle.setText(businessName[position]);
			return itemView;
		}
		
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Adapter adapter = parent.getAdapter();
			String itemName = adapter.getItem(position).toString();
			
			// Dispatch is by label text, so changing a string in businessName needs the same
			// change here, or tapping that cell does nothing.
			if (itemName.equals("自助挂失")) {
				Intent intent = new Intent();
				intent.setClass(activity, LossCardActivity.class);
				startActivity(intent);
			}else if (itemName.equals("遗失补办")) {
				Intent intent = new Intent();
				intent.setClass(activity, BusinessReapplyCardActivity.class);
				startActivity(intent);
			}else if (itemName.equals("新卡办理")) {
				Intent intent = new Intent();
				intent.setClass(activity, BusinessApplyCardActivity.class);
				startActivity(intent);
			}else if (itemName.equals("老人卡业务")) {
				Intent intent = new Intent();
				intent.setClass(activity, BusinessOldManCardActivity.class);
				startActivity(intent);
			}else if (itemName.equals("加载旅游卡")) {
				Intent intent = new Intent();
				intent.setClass(activity, BusinessTravelCardActivity.class);
				startActivity(intent);
			}
			
			
		}
		
    	
    }
        
}
