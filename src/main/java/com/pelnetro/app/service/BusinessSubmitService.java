/*
 * Builds a multipart/form-data POST from a map of fields and can stream up to two files read
 * through a ContentResolver. It then hands the raw response text to the handler. run writes every
 * map entry as a text part. When the photoUri or imageUri keys are present, it resolves a file
 * name with getRealPathFromUri and copies that Uri's bytes as a file part. The handler always gets
 * one message: APPLY_CARD_RESULT_CODE with the response string, or -1 with an error string if
 * anything throws.
 */
package com.pelnetro.app.service;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class BusinessSubmitService implements Runnable {

	private String requestUrl;
	private String serviceHost= "http://www.smartcard.example/";

	private Map<String, Object> dataMap;
	private Handler handler;
	private ContentResolver cr;
	
	/**
	 * The msg.what value of a successful submit, so callers can tell it apart from -1.
	 */
	public static final int APPLY_CARD_RESULT_CODE = 8193;


	public BusinessSubmitService(Handler handler, ContentResolver cr,
			String requestUrl, Map<String, Object> dataMap) {
		this.cr = cr;
		this.handler = handler;
		this.requestUrl = requestUrl;
		this.dataMap = dataMap;
	}

	@Override
	public void run() {

		Message msg = handler.obtainMessage();
		String httpUrl = serviceHost + requestUrl;
		String PREFIX = "--";
		// A random boundary that must match the one in the Content-Type header. It must not appear
		// inside any part body.
		String BOUNDARY = UUID.randomUUID().toString();
		// Multipart headers and delimiters are separated by CRLF.
		String ENDLINE = "\r\n";
		try {
			URL url = new URL(httpUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);

			/* 设置传送的method=POST，允许Output */
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			/* setRequestProperty */
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;" + "boundary=" + BOUNDARY);
			/* 设置DataOutputStream */
			DataOutputStream os = new DataOutputStream(
					new BufferedOutputStream(conn.getOutputStream()));
			// data 字符参数部分
			StringBuffer sb = new StringBuffer();
			// data 图片文件参数部分
			StringBuffer photoSb = new StringBuffer();
			// data 图片文件参数部分
			StringBuffer imageSb = new StringBuffer();

			// Every entry becomes a text part holding value.toString(), including the photoUri and
			// imageUri entries. A null value throws NullPointerException, which the catch below
			// reports as a generic failure.
			Iterator<String> keys = dataMap.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = dataMap.get(key).toString();
				sb.append(PREFIX).append(BOUNDARY).append(ENDLINE);
				sb.append("Content-Disposition:form-data;" + "name=\"" + key
						+ "\"").append(ENDLINE);
				sb.append(ENDLINE);
				sb.append(value);
				sb.append(ENDLINE);
			}
			// getBytes() encodes with the platform default charset.
			os.write(sb.toString().getBytes());
			if (dataMap.get("photoUri") != null) {
				Uri photoUri = (Uri) dataMap.get("photoUri");
				String path = getRealPathFromUri(photoUri);
				Log.i("path", path);
				// The file name is the text after the last slash, so /sdcard/DCIM/a.jpg gives
				// a.jpg. With no slash, lastIndexOf is -1 and the whole path is kept.
				String fileName = path.substring(path.lastIndexOf("/") + 1);
				Log.i("fileName", fileName);

				photoSb.append(PREFIX).append(BOUNDARY).append(ENDLINE);
				photoSb.append("Content-Disposition:form-data;"
						+ "name=\"photoFile\";fileName=\"" + fileName + "\"")
						.append(ENDLINE);
				photoSb.append(
						"Content-Type:application/octet-stream;charset=UTF-8")
						.append(ENDLINE);
				photoSb.append(ENDLINE);
				os.write(photoSb.toString().getBytes());
				// 写文件
				DataInputStream is = new DataInputStream(
						new BufferedInputStream(cr.openInputStream(photoUri)));

				int bufferSize = 65536;
				byte[] photoBuffer = new byte[bufferSize];
				int len = 0;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = is.read(photoBuffer)) > 0) {
					os.write(photoBuffer, 0, len);
				}
				// This CRLF ends the file part before the next boundary starts.
				os.write(ENDLINE.getBytes());
			}
			if (dataMap.get("imageUri") != null) {
				Uri imageUri = (Uri) dataMap.get("imageUri");
				String path = getRealPathFromUri(imageUri);
				Log.i("path", path);
				String fileName = path.substring(path.lastIndexOf("/") + 1);
				Log.i("fileName", fileName);

				imageSb.append(PREFIX).append(BOUNDARY).append(ENDLINE);
				imageSb.append("Content-Disposition:form-data;"
						+ "name=\"imageFile\";fileName=\"" + fileName + "\"")
						.append(ENDLINE);
				imageSb.append(
						"Content-Type:application/octet-stream;charset=UTF-8")
						.append(ENDLINE);
				imageSb.append(ENDLINE);
				os.write(imageSb.toString().getBytes());
				// 写文件
				DataInputStream is = new DataInputStream(
						new BufferedInputStream(cr.openInputStream(imageUri)));

				int bufferSize = 65536;
				byte[] buffer = new byte[bufferSize];
				int len = 0;
				while ((len = is.read(buffer)) > 0) {
					os.write(buffer, 0, len);
				}
				os.write(ENDLINE.getBytes());
			}

			// The closing delimiter ends with an extra "--", telling the server that no parts
			// follow.
			os.write((PREFIX + BOUNDARY + PREFIX + ENDLINE).getBytes());
			os.flush();
			// The whole body is written and closed before getInputStream reads the response.
			os.close();

			InputStream is = conn.getInputStream();
			int bufferSize = 65536;
			byte[] buffer = new byte[bufferSize];

			ByteArrayOutputStream tem = new ByteArrayOutputStream();
			String retMsg = "";

			int len = 0;
			while ((len = is.read(buffer)) > 0) {
				tem.write(buffer, 0, len);
			}
			// toString decodes the collected bytes with the platform default charset.
			retMsg = tem.toString();
			Log.i("retMsg", retMsg);
			msg.what = APPLY_CARD_RESULT_CODE;
			msg.obj = retMsg;
		} catch (Exception e) {
			e.printStackTrace();
			msg.what = -1;
			msg.obj = "数据读取异常，请检查网络设置~";
		} finally {
			handler.sendMessage(msg);
		}
	}

	/**
	 * Looks up the MediaStore DATA column for the Uri and returns the first row's value. It falls
	 * back to the Uri's own path when there is no row, no such column, or a null value. Either way
	 * run then takes the part after the last slash as the file name.
	 */
	public String getRealPathFromUri(Uri contentUri) {
		String path = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = cr.query(contentUri, proj, null, null, null);
		if (cursor.moveToFirst()) {
			int column_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			path = column_index < 0 ? null : cursor.getString(column_index);
		}
		// 没有 _data 路径（如文档提供者给的图片）时，文件名取自 Uri
		return path != null ? path : contentUri.getPath();
	}

}
