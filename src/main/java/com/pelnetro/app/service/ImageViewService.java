/*
 * Caches remote images as app-private files. It uses the ImageUrl table opened through DBHelper to
 * remember which URL and image-type pairs were already downloaded. Each method opens a writable
 * database and counts matching rows for every URL. It downloads through URLConnectionUtils and
 * writes the file only when that count is zero, then records the pair. The database is closed
 * before the local file names are returned. The methods differ in how they name files and which
 * URLs they accept.
 */
package com.pelnetro.app.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnetro.app.db.DBHelper;
import com.pelnetro.app.utils.ImageType;
import com.pelnetro.app.utils.URLConnectionUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageViewService {
	private DBHelper helper;
	private Context context;

	public ImageViewService(Context context) {
		this.context = context;
		helper = new DBHelper(context, "pelnetro.db", null, 1);
	}

	/**
	 * Returns a file name for every slider URL, in input order, whether it was just downloaded or
	 * already recorded. Every lookup and insert uses the IndexSliderImage type.
	 */
	public List<String> getSliderImages(String[] imageUrl) throws IOException {
		List<String> list = new ArrayList<String>();
		// 数据库对象
		SQLiteDatabase db = helper.getWritableDatabase();
		// 遍历数组取，先在数据查询，无则下载，有则不下载
		for (int i = 0; i < imageUrl.length; i++) {
			String sql = "select count(*) as retInt from ImageUrl where imageUrl=? and imageType=?";
			Cursor c = db.rawQuery(sql,
					new String[] { imageUrl[i], ImageType.IndexSliderImage.toString() });
			// 存在
			int count = 0;
			// count(*) always yields one row, so this loop just reads its single value.
			while (c.moveToNext()) {
				count = c.getInt(0);
			}
			c.close();
			// The name is the text after the last slash, so .../img/s1.jpg is saved as s1.jpg.
			String imageName = imageUrl[i].substring(imageUrl[i]
					.lastIndexOf("/") + 1);
			// An existing row skips the download; the file itself is not checked.
			if (count == 0) {
				// 数据库中不存在
				InputStream is = URLConnectionUtils.getStreamFromURL(imageUrl[i]);
				FileOutputStream os = context.openFileOutput(imageName,
						Context.MODE_PRIVATE);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = is.read(buffer)) > 0) {
					os.write(buffer, 0, len);
				}
				os.close();
				is.close();
				// The null lets the first column take its automatic value. The row is inserted
				// only after the file is fully written.
				sql = "insert into ImageUrl values(null,?,?)";
				db.execSQL(sql, new Object[] { imageUrl[i], ImageType.IndexSliderImage.toString() });
			}
			list.add(imageName);
		}
		db.close();
		return list;
	}

	public String[] saveImageFromUrl(String[] imageUrl,ImageType type)
			throws IOException {
		String[] array = new String[imageUrl.length];
		// 数据库对象
		SQLiteDatabase db = helper.getWritableDatabase();
		// 遍历数据取，先在数据查询，无则下载，有则不下载
		for (int i = 0; i < imageUrl.length; i++) {
			if (imageUrl[i] != null && imageUrl[i].contains("http://")) {
				String sql = "select count(*) as retInt from ImageUrl where imageUrl=? and imageType=?";
				Cursor c = db.rawQuery(sql,
						new String[] { imageUrl[i],type.toString() });
				// 存在
				int count = 0;
				while (c.moveToNext()) {
					count = c.getInt(0);
				}
				c.close();
				// The extension is taken from the last dot onward, dot included.
				String imageName = type.toString() + i	+ imageUrl[i].substring(imageUrl[i].lastIndexOf("."));
				if (count == 0) {
					// 数据库中不存在
					InputStream is = URLConnectionUtils.getStreamFromURL(imageUrl[i]);
					FileOutputStream os = context.openFileOutput(imageName,
							Context.MODE_PRIVATE);
					// Copies in 1 MiB chunks, larger than the 1 KiB buffer used for slider images.
					byte[] buffer = new byte[1024 * 1024];
					int len = 0;
					while ((len = is.read(buffer)) > 0) {
						os.write(buffer, 0, len);
					}
					os.close();
					is.close();
					sql = "insert into ImageUrl values(null,?,?)";
					db.execSQL(sql, new Object[] { imageUrl[i] ,type.toString()});
				}
				array[i] = imageName;
			} else {
				array[i] = null;
			}

		}
		db.close();
		return array;
	}

	public String saveImageFromUrl(String imageUrl, ImageType type)
			throws IOException {
		String imageName = null;
		// 数据库对象
		SQLiteDatabase db = helper.getWritableDatabase();
		// 先在数据库查询，无则下载，有则不下载
		if (imageUrl != null && imageUrl.contains("http://")) {
			String sql = "select count(*) as retInt from ImageUrl where imageUrl=? and imageType=?";
			Cursor c = db.rawQuery(sql,
					new String[] { imageUrl,type.toString() });
			// 存在
			int count = 0;
			while (c.moveToNext()) {
				count = c.getInt(0);
			}
			c.close();
			imageName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
			if (count == 0) {
				// 数据库中不存在
				InputStream is = URLConnectionUtils.getStreamFromURL(imageUrl);
				FileOutputStream os = context.openFileOutput(imageName,
						Context.MODE_PRIVATE);
				byte[] buffer = new byte[1024 * 1024];
				int len = 0;
				while ((len = is.read(buffer)) > 0) {
					os.write(buffer, 0, len);
				}
				os.close();
				is.close();
				sql = "insert into ImageUrl values(null,?,?)";
				db.execSQL(sql, new Object[] { imageUrl,type.toString() });
			}
		}
		db.close();
		return imageName;
	}

}
