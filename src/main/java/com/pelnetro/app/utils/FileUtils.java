/*
 * Tells whether a file exists in the app's private internal storage by trying to open it with
 * openFileInput and then closing it again.
 */
package com.pelnetro.app.utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 文件操作公共类
 */
public class FileUtils {

	/**
	 * 判断文件是否存在于手机内部存储中
	 * @param context 当前上下文
	 * @param fileName 文件名
	 * @return boolean 
	 */
	public static boolean exist(Context context, String fileName) {

		boolean res = false;
		try {

			FileInputStream is = context.openFileInput(fileName);
			// res is set as soon as the open succeeds, so a failing close still reports true.
			res = true;
			is.close();
		} catch (FileNotFoundException e) {

			// A missing file is the ordinary false case; it only prints a stack trace.
			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		return res;
	}
}
