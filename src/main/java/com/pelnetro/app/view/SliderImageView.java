/*
 * LinearLayout that shows bitmaps decoded from app-private files, adding one full-size,
 * center-cropped ImageView for each addSliderImage call. Only the most recent ImageView and bitmap
 * are kept in fields. recycleBm removes every child view but recycles only that last bitmap.
 * recycleBm needs at least one successful decode first, because it dereferences bitmap.
 */
package com.pelnetro.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class SliderImageView extends LinearLayout{

	private Context context;
	/**
	 * Holds the last decoded bitmap; earlier ones are referenced only by their ImageViews.
	 */
	private Bitmap bitmap;
	private ImageView imageView;
	
	public SliderImageView(Context context) {
		
		super(context);
		this.context = context;
	}
	
	public SliderImageView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		this.context = context;
	}
	
	public SliderImageView(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	/**
	 * 给视图添加ImageView，并加载指定路径图片
	 * @param imgName 
	 */
	public void addSliderImage(String imgName) {
		
		InputStream is;
		try {
			
			// 创建ImageView
			imageView = new ImageView(context);
            // 设置布局参数
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,  
            		LayoutParams.MATCH_PARENT);  
            imageView.setLayoutParams(layoutParams);  
            // 设置缩放图显示方式  
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);  
            // 利用传入的图片名加载本地图片文件
            is = this.context.openFileInput(imgName);
        	// decodeStream returns null for data it cannot decode, and the ImageView then shows
        	// nothing.
        	bitmap = BitmapFactory.decodeStream(is);
        	
        	// 将bitmap添加到weakreference弱引用中
        	WeakReference<Bitmap> mWeakReference = new WeakReference<Bitmap>(bitmap);

			// get() still returns the bitmap here, because the bitmap field holds a strong
			// reference to it.
			imageView.setImageBitmap(mWeakReference.get());
			addView(imageView);
		} catch (FileNotFoundException e) {
			
			// A missing file leaves the new ImageView created but never added.
			e.printStackTrace();
		}
	}
	
	/**
	 * 释放bitmap资源
	 */
	public void recycleBm() {
		
		// Views are removed before the recycle, so no ImageView is left to draw a recycled bitmap.
		removeAllViews();
		
		imageView = null;
		
		bitmap.recycle();  
		
		bitmap.isRecycled(); 
		
		bitmap = null;
	}

}
