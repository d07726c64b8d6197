/*
 * Exchanges one text request and reply with a TCP server whose host and port come from system
 * properties. A caller sets the request with setSendContent, then calls createSocket, which opens
 * or reuses the socket and runs the send and then the receive. The caller then reads the reply
 * through getRecieveContent. createSocket returns 0 on success and -3 on a connect, send or
 * receive failure. The socket, the streams and the resend counter are instance state shared by
 * these steps, and closeSocket releases the connection.
 */
package com.aldelor.recharge;

import com.lantatix.util.SDKDebugManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

public class TcpClient implements Runnable{
private final String TAG = "TcpClient";

private String host = null;
private int port = 0;
/**
 * Counts resends triggered by the receive deadline; it is reset to 0 on the third.
 */
private int sendTimes = 0;
private Socket socket = null;
private OutputStream out = null;
private InputStream input = null;

private String sendContent = null;
private String recieveContent = null;


public TcpClient(){
	super();
	// recharge.host and recharge.port override the defaults; Integer.getInteger also falls back to
	// 49999 when the property is not a valid integer.
	host = System.getProperty("recharge.host", "203.0.113.11");
	port = Integer.getInteger("recharge.port", 49999);
            
	
	}


public void setSendContent(String content){
	sendContent = content;
}

public String getRecieveContent(){
	return recieveContent;
}

public int createSocket(){
	int result = -3;
	
	try{
		// An existing socket is reused, so calling createSocket again without closeSocket sends on
		// the same connection.
		if(socket == null){
			socket = new Socket(host, port);
			SDKDebugManager.printlni(TAG, "  Create Socket "+socket);
		}

		//阻断时间
		socket.setSoTimeout(10000);

		// Because of the 10-second timeout set above, any read in receiveData that waits longer
		// throws SocketTimeoutException.
		input = socket.getInputStream();
		out = socket.getOutputStream();
		result  = deal();
	}catch(UnknownHostException  e)
	{
		SDKDebugManager.printlne(TAG, " UnknownHostException");
		SDKDebugManager.printlne(TAG, e.toString());
	}catch(IOException e)
	{
		SDKDebugManager.printlne(TAG, " IOException");
		SDKDebugManager.printlne(TAG, e.toString());
e.printStackTrace();
	}

	
	// Stays -3 if the host is unknown or the connection fails before deal runs.
	return result;
}

public void closeSocket(){
	try{
	input.close();
	out.close();
	socket.close();
	// Clearing the field makes the next createSocket connect again. If a close call throws first,
	// the exception is swallowed and the field stays set.
	socket = null;
	SDKDebugManager.printlni(TAG, "  close socket: " + socket);
	}catch(Exception e){
	}
}


/**
 * Receives only when sending returned 0, so a failed write returns -3 without reading.
 */
private int deal(){
	int ret = sendData();
	if(ret == 0){
		ret = receiveData();
	}
	
	return ret;
}


private int sendData(){
	int result;
	
	try{
		StringBuffer contentBuffer = new StringBuffer();

		contentBuffer.append(sendContent);

		SDKDebugManager.printlni(TAG, " 发送的数据：" + sendContent);
		
	
		// getBytes() uses the platform default charset. If no content was set, StringBuffer.append
		// writes the text "null".
		out.write(contentBuffer.toString().getBytes());
		out.flush();

		result = 0;
	
	}catch(Exception e){
		SDKDebugManager.printlne(TAG, " sendData  Exception");
		SDKDebugManager.printlne(TAG, e.toString());
		e.printStackTrace();
		result = -3;
	}
	
	return result;
}



/**
 * The first two calls resend the request and wait again through deal; the third resets the
 * counter, closes the socket and gives -1.
 */
private int send3Times(){
	int temp_result = -3;

	
	sendTimes++;
	if (sendTimes < 3) {
		SDKDebugManager.printlni(TAG," tcpclient sendAgain sendTimes = " + sendTimes);
		return deal();//重发
	} else {
		SDKDebugManager.printlni(TAG," tcpclient receive timeout1");
		sendTimes = 0;
    	closeSocket();
    	temp_result = -1;
	}
	
	return temp_result;
	
}



private int receiveData(){
	int result;
	StringBuffer contentBuffer = new StringBuffer();
	
	try{

		Date dt = new Date();	
		// The deadline is 35 seconds after the receive starts, and it is checked only when read
		// returns 0 bytes.
		long deadline = dt.getTime()+35*1000;
		SDKDebugManager.printlni(TAG, " 预计终止时间："+deadline);
		
		while(true)
		{
			int firstLength = 0;
			byte [] buffer = new byte[2048];
				// read blocks up to the socket timeout and returns the number of bytes read, or -1
				// at end of stream.
				firstLength = input.read(buffer);
				if(firstLength > 0)
				{
					contentBuffer.append(new String(buffer,0, firstLength,"utf-8"));
					SDKDebugManager.printlni(TAG, " 第一次接收到的数据："+contentBuffer.toString());
				
					recieveContent = contentBuffer.toString();
					SDKDebugManager.printlni(TAG, " 接收到的数据："+recieveContent);
					// The loop goes on while the text has fewer than 4 characters, or while it
					// starts with four digits and is shorter than that number. For example,
					// "0012ABCD" waits for more, while "0012ABCDEFGH" (12 characters) or a reply
					// not starting with digits ends after its chunk.
					result = 0;
					// 报文头4位为报文总长度(十进制)，未收全则继续接收
					if(recieveContent.length() < 4 || (recieveContent.substring(0, 4).matches("\\d{4}")
							&& recieveContent.length() < Integer.parseInt(recieveContent.substring(0, 4))))
						continue;
					break;
				}else{
					// 对方已关闭连接：已收到的即为应答，什么也没收到则失败
					if(firstLength < 0){
						result = contentBuffer.length() > 0 ? 0 : -3;
						break;
					}
					
					// When read returns 0 and the deadline has passed, send3Times resends the
					// request or closes the socket, and the loop keeps reading.
					Date dt1 = new Date();
					long nowTime = dt1.getTime();
					
					if(deadline < nowTime){
						SDKDebugManager.printlni(TAG, " tcpclient receive timeout1");
						send3Times();
					}
				}
		}
		
	}catch(SocketTimeoutException e1){
		SDKDebugManager.printlne(TAG, " tcpclient timeout");
    	// A read that waits past 10 seconds closes the socket and returns -3, so the next
    	// createSocket reconnects.
    	closeSocket();
    	result = -3;
	
	}catch(IOException  e)
	{
		SDKDebugManager.printlne(TAG, " IOException");
		SDKDebugManager.printlne(TAG, e.toString());
		e.printStackTrace();
		result = -3;
	}
	
	return result;
}

@Override
public void run() {
	
}


}
