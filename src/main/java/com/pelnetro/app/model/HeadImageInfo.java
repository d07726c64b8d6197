/*
 * Uploads a local file together with a user id as a multipart/form-data POST and returns the
 * server's code, or -1 on any failure. updateInfo writes the part headers by hand around the raw
 * file bytes, then reads the whole reply with inputStreamToString and parses it as JSON. getInfo
 * always returns null.
 */
package com.pelnetro.app.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

public class HeadImageInfo extends UserInfo {

	@Override
	public String getInfo() {
		return null;
	}

	@Override
	public int updateInfo(int userId, String filePath) {
		
		int code;
		String httpUrl = new StringBuilder("http://www.citycard.example/").append("appservice_update_userinfo").toString();
		final String PREFIX = "--";
		// A random UUID boundary makes it unlikely that the separator also appears inside the file
		// bytes.
		final String BOUNDARY = UUID.randomUUID().toString();
		HttpURLConnection connection = null;
		DataOutputStream os = null;
		InputStream resIs = null;
		try {
			final String ENDLINE = "\r\n";
			URL url = new URL(httpUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Connection", "keep-alive");
			connection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + BOUNDARY);
			os = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
			
			StringBuffer sb = new StringBuffer();
			// Each part opens with "--", the boundary and a CRLF, and a blank line separates the
			// part headers from the part body.
			sb.append(PREFIX + BOUNDARY + ENDLINE);
			sb.append("Content-Disposition:form-data;name=\"userId\"" + ENDLINE);
			sb.append(ENDLINE);
			sb.append(userId);
			sb.append(ENDLINE);
			sb.append(PREFIX + BOUNDARY + ENDLINE);
			// Keeps the text after the last slash, so "/sdcard/a.png" gives "a.png"; a path with
			// no slash is used whole, because lastIndexOf returns -1.
			String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
			sb.append("Content-Disposition:form-data;name=\"headImage\";fileName=\"" + fileName + "\"" + ENDLINE);
			sb.append("Content-Type:application/octet-stream;charset=UTF-8" + ENDLINE);
			sb.append(ENDLINE);
			os.write(sb.toString().getBytes());
			
			InputStream is = new FileInputStream(new File(filePath));
			DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
			byte[] fileBuffer = new byte[1024 * 64];
			int len = 0;
			try {
				while ((len = dis.read(fileBuffer)) > 0) {
					os.write(fileBuffer, 0, len);
				}
			} finally {
				dis.close();
			}
			
			// The CRLF ends the file part, and the closing boundary with a trailing "--" marks the
			// end of the whole body.
			os.write(ENDLINE.getBytes());
			os.write(new StringBuilder(PREFIX).append(BOUNDARY).append(PREFIX).append(ENDLINE).toString().getBytes());
			// 关闭输出流
			os.flush();
			// The body must be fully written before getInputStream sends the request and waits for
			// the reply.
			os.close();
			
			// 读取服务器的响应数据
			resIs = connection.getInputStream();
			String msg = inputStreamToString(resIs);
			JSONObject object = new JSONObject(msg);
			code = object.getInt("code");
			
		} catch (Exception e) {
			e.printStackTrace();
			code = -1;
		} finally {
			try {
				if (os != null)
					os.close();
				if (resIs != null)
					resIs.close();
			} catch (IOException e) {
			}
			if (connection != null)
				connection.disconnect();
		}
		
		return code;
	}
	
	/**
	 * Reads 1024-byte chunks until read stops returning data and appends each chunk decoded with
	 * the platform default charset.
	 */
	public String inputStreamToString(InputStream is) throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		String retMsg = "";
		while ((len = is.read(buffer)) > 0) {
			retMsg += new String(buffer, 0, len);
		}
		return retMsg;
	}

}
