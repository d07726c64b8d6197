/*
 * Sends HTTP requests to a server and returns the response body as a string. Every method is
 * static, and none keeps connection state between calls. httpUrlConnection posts a request string
 * and reads the reply line by line. getUrlData, getUrlDat and getUrlDatat instead open a plain
 * read of a URL and copy the response byte by byte. All methods catch their own exceptions and
 * report failure through the returned value rather than by throwing.
 */
package com.aldelor.recharge;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpUserNet
{
	/**
	 * Printed to standard output when httpUrlConnection catches an exception.
	 */
	public static int warm_line = 0;

	/**
	 * Both base URLs end in "?", so passing one as sdkUrl puts the appended requestString or url
	 * argument into the query part.
	 */
	public static final String sdk_url = "http://203.0.113.10:9997/fapayc/mobileAppManager.action?";
	    public static final String aciUrl = "http://203.0.113.10:9997/fapayc/mobileAppManager.action?";

	/**
	 * 发起http/https请求
	 */
	public static String httpUrlConnection(String sdkUrl,String requestString)
	{
		HttpURLConnection connection= null;
		String info_get = "";
		StringBuffer sb ;
		String line = "";
		try {



			// requestString goes into the URL here and is also written below as the POST body, so
			// the server receives it in both places.
			URL httpurl  = new URL(sdkUrl +requestString);
			connection= (HttpURLConnection) httpurl.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			// Both limits are 15 seconds; a slow connect or read throws and ends in the catch
			// block.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);

			byte[] requestStringBytes = requestString.getBytes("utf-8");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", "UTF-8");
			OutputStream outputStream = connection.getOutputStream();
			outputStream.write(requestStringBytes);
			outputStream.close();
			sb = new StringBuffer();
			BufferedReader bd = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));
			while((line=bd.readLine())!=null){
				// readLine strips line terminators, so each line gets "\n" added back; a body
				// "a\r\nb" comes back as "a\nb\n".
				sb.append(line).append("\n");
			}
			bd.close();
			System.out.println(sb.toString());
			info_get=sb.toString();
			Log.d("test", info_get) ;
			// On success the body is returned here, and the finally block still disconnects before
			// the method exits.
			return info_get;
		} catch (Exception e) {
			Log.d("rft", "连接异常" + e.toString()) ;
			System.out.println(warm_line);
			e.printStackTrace();
		}finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Reached only after an exception, returning the initial empty string unless the body had
		// already been read.
		return info_get;
	}



	// 发请求
	public static String getUrlData(String sdkUrl,String url) {
		String info_get = null;
		try {
			// Base and query are joined with no separator, so sdkUrl has to end in "?" or a
			// similar delimiter.
			URL myURL = new URL(sdkUrl + url);
			System.out.println(sdkUrl + url);
			URLConnection ucon = myURL.openConnection();
			// The connect timeout is 120 seconds; no read timeout is set, so a stalled read waits
			// without limit.
			ucon.setConnectTimeout(120000);
			InputStream is = ucon.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int byteRead = -1;
			while ((byteRead = is.read()) != -1) {
				baos.write(byteRead);
			}
			// baos.toString() decodes the bytes with the platform default charset.
			info_get = baos.toString();
			System.out.println(info_get);
			is.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();

		}

		// Null whenever any exception occurred.
		return info_get;

	}

	public static String getUrlDatat(String sdkUrl,String url) {
		InputStream is = null;
		try {
			// Only url is opened; sdkUrl is not prefixed as it is in getUrlData.
			URL myURL = new URL(url);
			URLConnection ucon = myURL.openConnection();
			ucon.setConnectTimeout(20000);// 如果你的网络不好，可以将这个链接时间设置更长
			is = ucon.getInputStream();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int byteRead = -1;
			while ((byteRead = is.read()) != -1) {
				baos.write(byteRead);
			}
			String info_get = baos.toString();

			is.close();
			baos.close();

			return info_get;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (is != null)
					is.close();
				// After a failure the method returns the fixed string "500008" instead of null;
				// null comes back only if closing the stream throws.
				return "500008";

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return null;

	}

	/**
	 * Performs the same read as getUrlData, but without printing the URL or the body.
	 */
	public static String getUrlDat(String sdkUrl,String url) {
		String info_get = null;
		try {
			URL myURL = new URL(sdkUrl + url);
			URLConnection ucon = myURL.openConnection();
			ucon.setConnectTimeout(120000);
			InputStream is = ucon.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int byteRead = -1;
			while ((byteRead = is.read()) != -1) {
				baos.write(byteRead);
			}

			info_get = baos.toString();

			is.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return info_get;

	}

}
