/*
 * Shows a travel package picture above a grid of places. onActivityCreated shows a progress bar
 * and starts a thread that saves the package image and all place images through ImageViewService,
 * keeping the returned file names in fields. The thread then posts what 1 or 0 to a main-thread
 * Handler, which hides the progress bar and, on success, decodes the package image and attaches
 * MyGridAdapter. Tapping a grid cell opens TravelPlaceActivity with the place name, its image file
 * name and resource-name keys for its info and coordinates.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.service.ImageViewService;
import com.pelnetro.app.utils.ImageType;
import com.pelnetro.app.view.MyGridView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class TravelFirstFragment extends Fragment {
	Activity activity;
	private String[] placeImageName;
	/**
	 * Read with the same index as placeImageName in the grid, so cell n shows image
	 * placeImageName[n] labelled placeName[n].
	 */
	private String[] placeName = { "牛鱼嘴", "清新太和古洞", "玄真古洞", "新银盏温泉度假村" };
	private String[] placeImageUrl = {
			"http://www.citycard.example/upload/20160526/20160526161239OW13I.jpg",
			"http://www.citycard.example/upload/20160526/20160526162459crzrZ.jpg",
			"http://www.citycard.example/upload/20160526/20160526163125gMaBp.jpg",
			"http://www.citycard.example/upload/20160526/2016052616394272R4C.jpg" };
	private String packageImageName;
	ImageView packageImage;
	Handler handler;
	MyGridView placeList;
	Dialog dialog;
	LinearLayout progressBar;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so the views of travel_first_fragment can be found through the
		// activity here.
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();

		// 显示相关控件
		packageImage = (ImageView) activity.findViewById(R.id.package_image);
		placeList = (MyGridView) activity.findViewById(R.id.place_list_view);
		progressBar = (LinearLayout) activity
				.findViewById(R.id.travel_query_progressBar);

		progressBar.setVisibility(View.VISIBLE);

		// Reads packageImageName and placeImageName, which the worker thread assigns before it
		// sends its message.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// 初始化界面
				super.handleMessage(msg);
				progressBar.setVisibility(View.GONE);
				if (msg.what == 1) {
					try {
						InputStream fis = activity
								.openFileInput(packageImageName);
						Bitmap bitmap = BitmapFactory.decodeStream(fis);
						packageImage.setImageBitmap(bitmap);
						// The adapter is created only on success, so getCount never runs while
						// placeImageName is still null.
						MyGridAdapter adapter = new MyGridAdapter();
						placeList.setAdapter(adapter);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(activity,
								"没有找到文件" + packageImageName, Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(activity, "网络错误，请检查网络连接~",
							Toast.LENGTH_SHORT).show();
				}
			}

		};

		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				ImageViewService imageService = new ImageViewService(activity);
				try {
					packageImageName = imageService
							.saveImageFromUrl(
									"http://www.citycard.example/upload/20160603/20160603094349wTXFq.jpg",
									ImageType.TravelPackageAImage);
					// If the package image saves but a place download fails, the whole load still
					// counts as failed.
					placeImageName = imageService.saveImageFromUrl(
							placeImageUrl, ImageType.TravelPlaceAImage);
					msg.what = 1;
				} catch (IOException e) {
					e.printStackTrace();
					msg.what = 0;
				} finally {
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 加载布局文件
		return inflater.inflate(R.layout.travel_first_fragment, container,
				false);
	}

	/**
	 * One grid cell per saved place image; getView decodes the file from app storage every time a
	 * cell is bound.
	 */
	class MyGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return placeImageName.length;
		}

		@Override
		public Object getItem(int position) {
			return placeImageName[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			ImageView image;
			TextView name;

			if (view == null) {
				view = activity.getLayoutInflater().inflate(
						R.layout.travel_place_list_items, viewGroup, false);
			}

			image = (ImageView) view.findViewById(R.id.travel_place_image);
			name = (TextView) view.findViewById(R.id.travel_place_name);

			InputStream fis;
			try {
				fis = activity.openFileInput(placeImageName[position]);
				Bitmap bm = BitmapFactory.decodeStream(fis);
				image.setImageBitmap(bm);
				name.setText(placeName[position]);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// Captures the final position; the extra keys are built from it, so position 2 sends
			// "travel_place_lat_a_2", which TravelPlaceActivity resolves to a string resource.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 跳转到详情页面
					Intent intent = new Intent();
					intent.putExtra("placeName", placeName[position]);
					intent.putExtra("placeImage", placeImageName[position]);
					intent.putExtra("placeInfo", "travel_place_info_a_" + position);
					intent.putExtra("placeLat", "travel_place_lat_a_" + position);
					intent.putExtra("placeLng", "travel_place_lng_a_" + position);
					intent.setClass(activity, TravelPlaceActivity.class);
					startActivity(intent);
				}
			});

			return view;
		}
	}
}
