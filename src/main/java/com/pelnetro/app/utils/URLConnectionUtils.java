/*
 * Static HTTP helpers that share one process-wide sessionId and timeout. Whenever sessionId is
 * non-empty, each request sends it as a JSESSIONID cookie, so setSessionId must be called before
 * any request that needs the session. The GET helpers use timeOut for both connect and read, while
 * the POST helper always uses 20 seconds. The string helpers join the body line by line. Nothing
 * here reads a session from a response; sessionId changes only through setSessionId.
 */
package com.pelnetro.app.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * URLConnection访问网络公共类
 * 
 */
public class URLConnectionUtils {

	/**
	 * Static and unsynchronized, so one session is shared by every request on every thread; null
	 * or empty means no cookie is sent.
	 */
	private static String sessionId;
	/**
	 * Milliseconds, 10 seconds by default, used only by the GET helpers.
	 */
	private static int timeOut = 10000;

	/**
	 * 根据URL用GET方法请求服务器，返回输入流
	 * 
	 * @param httpUrl
	 * @return InputStream
	 * @throws IOException 
	 */
	public static InputStream getStreamFromURL(String httpUrl) throws IOException {

		// 实例化对象
		URL url = new URL(httpUrl);
		HttpURLConnection connection = (HttpURLConnection) url
				.openConnection();

		if (sessionId != null && sessionId.length() > 0) {

			String cookieVal = "JSESSIONID=" + sessionId;
			connection.setRequestProperty("Cookie", cookieVal);
		}

		// 设置请求参数
		connection.setConnectTimeout(timeOut);
		connection.setReadTimeout(timeOut);

		// The caller owns the returned stream and must close it.
		return connection.getInputStream();
	}
	
	/**
	 * 根据URL用GET方法请求服务器，返回字符串
	 * 
	 * @param httpUrl
	 * @return String
	 * @throws IOException 
	 */
	public static String getStringFromURL(String httpUrl) throws IOException {

		// 初始化返回字符串
		String retStr = new String();

		// 实例化对象
		URL url = new URL(httpUrl);
		HttpURLConnection connection = (HttpURLConnection) url
				.openConnection();

		if (sessionId != null && sessionId.length() > 0) {

			String cookieVal = "JSESSIONID=" + sessionId;
			connection.setRequestProperty("Cookie", cookieVal);
		}

		// 设置请求参数
		connection.setConnectTimeout(timeOut);
		connection.setReadTimeout(timeOut);

		// 获取输入流
		InputStream is = connection.getInputStream();

		// No charset is given, so the body is decoded with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		while (true) {

			String temp = reader.readLine();

			if (temp == null)
				break;

			// readLine strips line terminators, so a body of "a\nb" comes back as "ab"; JSON still
			// parses unless a break sits inside a string value.
			retStr += temp;
		}
		reader.close();
		is.close();

		return retStr;
	}

	/**
     *http post请求，返回字符串
     *@param data 传递参数:id=xx+&+name=xx+&+sex=xx...
	 * @return
	 * @throws IOException 
     */
    public static String postStringFromURL(String httpUrl, String data) throws IOException{
    	 
    	
        String retStr = new String();

        URL url = new URL(httpUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
       
        if(sessionId!=null&&sessionId.length()>0){
        
        	String cookieVal = "JSESSIONID=" + sessionId;
        	connection.setRequestProperty("Cookie", cookieVal);
        	
        }
        // Fixed at 20 seconds; setTimeOut has no effect on POST.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod("POST");
        // Needed so that getOutputStream may write a request body.
        connection.setDoOutput(true);
        
        //获取输出流
        OutputStream os = connection.getOutputStream();
        // data must already be form-encoded by the caller, as UserLoginService does; getBytes uses
        // the platform default charset.
        os.write(data.getBytes());
        
        //接受输入流
        InputStream is = connection.getInputStream();
        // getInputStream throws IOException for HTTP error statuses, so an error reply reaches
        // callers as an IOException and not as a string.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        while(true){
            String temp = reader.readLine();
            if(temp==null){
                break;
            }
            retStr+=temp;
        }
        reader.close();
        is.close();
        
        
        return retStr;
    }

	/**
	 * 设置sessionId
	 * @param sessionId 
	 */
	public static void setSessionId(String sessionId) {
		URLConnectionUtils.sessionId = sessionId;
	}

	/**
	 * 设置连接超时时间
	 * @param timeOut 
	 */
	public static void setTimeOut(int timeOut) {
		URLConnectionUtils.timeOut = timeOut;
	}
	
	
	
	
}
