package com.aldelor.recharge;

/**
 * 记录APK 用到的id值
 * 
 */
public class BrabeBexId {
	public static final int PAY_CANCEL = 619068; // 取消发卡
	public static final int PAY_REQUEST = 622890;//请求
	public static final int PAY_STATE = 619067;
	/**
	 * Shared by every step and created on first use by BrabeBexAll.
	 */
	public static TcpClient client = null;//socket通信
	public static String SERVERIPNEW ="203.0.113.10";
	public static int SERVERPORTNEW = 49999;
	
}
