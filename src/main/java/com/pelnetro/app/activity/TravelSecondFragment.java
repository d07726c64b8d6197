/*
 * Shows a fixed travel package: one package image and a grid of places with names, and opens a
 * place screen when a place is tapped. onActivityCreated starts a worker thread that stores the
 * package image and the place images as files through ImageViewService and keeps their names. The
 * worker then sends the main-thread handler what 1 on success or 0 after an IOException. Only on 1
 * does the handler decode the package file, show it and attach MyGridAdapter, which reads the
 * stored place files by position.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.service.ImageViewService;
import com.pelnetro.app.utils.ImageType;
import com.pelnetro.app.view.MyGridView;

import java.io.IOException;
import java.io.InputStream;

public class TravelSecondFragment extends Fragment {

	Activity activity;
	Handler handler;
	ImageView packageImage;
	MyGridView placeList;
	private String packageImageName;
	private String[] placeImageName;
	/**
	 * Display names indexed by grid position, in the same order as placeImageUrl.
	 */
	private String[] placeName = new String[] { "奇洞温泉", "金龙洞地下河", "峰林九重天", "黄花溪竹筏漂游", "彭家祠" };

	private String[] placeImageUrl = new String[] { "http://www.citycard.example/upload/20160527/20160527153551vbtRt.jpg",
			"http://www.citycard.example/upload/20160527/20160527153846Fdklf.jpg",
			"http://www.citycard.example/upload/20160527/20160527155144WsPDI.jpg",
			"http://www.citycard.example/upload/20160527/20160527155620nrnzH.jpg",
			"http://www.citycard.example/upload/20160527/20160527155824YGfcf.jpg" };

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = this.getActivity();
		packageImage = (ImageView) activity.findViewById(R.id.package_b_image);
		placeList = (MyGridView) activity.findViewById(R.id.place_b_list_view);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					try {
						// Opens the file under the name the worker saved; the grid adapter is set
						// only after this succeeds, so a missing file leaves the grid empty and
						// shows a toast.
						InputStream is = activity.openFileInput(packageImageName);
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();
						packageImage.setImageBitmap(bitmap);
						placeList.setAdapter(new MyGridAdapter());
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(activity, "没有找到文件" + packageImageName, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(activity, "网络错误，请检查网络连接~", Toast.LENGTH_SHORT).show();
				}
			}
		};

		// 在后台线程下载套餐图和景点图片，完成后通知handler
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Obtained up front so the finally block can send it; what starts at 0, so a
				// failure before the assignment below is reported as an error.
				Message msg = handler.obtainMessage();
				ImageViewService imageService = new ImageViewService(activity);
				try {
					packageImageName = imageService.saveImageFromUrl("http://www.citycard.example/upload/20160603/20160603094402HAWLR.jpg",
							ImageType.TravelPackageBImage);
					// Array overload; MyGridAdapter reads its result position by position
					// alongside placeName.
					placeImageName = imageService.saveImageFromUrl(placeImageUrl, ImageType.TravelPlaceBImage);
					msg.what = 1;
				} catch (IOException e) {
					e.printStackTrace();
					msg.what = 0;
				} finally {
					// Sent in finally, so the handler hears back whether the downloads succeeded
					// or threw.
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.travel_second_fragment, container, false);
	}

	class MyGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The row count follows the stored place files, while getView indexes placeName by the
			// same position.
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
		public View getView(final int pos, View view, ViewGroup viewGroup) {
			if (view == null) {
				// Inflated only when no recycled row is given; image, text and listener are set on
				// every call, so a reused row shows its new position.
				view = activity.getLayoutInflater().inflate(R.layout.travel_place_list_items, viewGroup, false);
			}
			ImageView image = (ImageView) view.findViewById(R.id.travel_place_image);
			TextView name = (TextView) view.findViewById(R.id.travel_place_name);
			try {
				InputStream is = activity.openFileInput(placeImageName[pos]);
				Bitmap bm = BitmapFactory.decodeStream(is);
				is.close();
				image.setImageBitmap(bm);
				name.setText(placeName[pos]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("placeName", placeName[pos]);
					intent.putExtra("placeImage", placeImageName[pos]);
					// Passes a name built from the position, such as travel_place_lat_b_2 for the
					// third place, rather than a coordinate value.
					intent.putExtra("placeLat", "travel_place_lat_b_" + pos);
					intent.putExtra("placeLng", "travel_place_lng_b_" + pos);
					intent.setClass(activity, TravelPlaceActivity.class);
					startActivity(intent);
				}

			});
			return view;
		}

	}
}
