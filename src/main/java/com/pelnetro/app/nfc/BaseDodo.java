/*
 * Holds fixed request parameters and builds two key=value strings from them, joined by &. One
 * string carries the merchant, service, app, city and phone fields. The other is for the recharge
 * service and adds the version, order amount and business id. DoDoMainActivity.getInEcard parses
 * the first string when the launching Intent has no message of its own.
 */
package com.pelnetro.app.nfc;

public class BaseDodo {
	
	public static final String mchnit_id = "043103180050000";//商户号
	public static final String service  = "brabebex.onecard.verify";//服务
	public static final String version = "01";//version 版本号
	public static final String app_id  =  "dalianpay";//应用标识
	public static final String city_code = "511500";//城市编码
	public static final String mobile_nu = "100000000000";//期终支付用户手机号
	
	public static final String ord_amt  = "00001000";//订单金额
	public static final String biz_id  = "059879580099677843896";//业务标识
	public static final String re_service  = "brabebex.onecard.deposit.instruction";//充值
	
	public static final String RSA_PRIVATE = "";
	public static final String RSA_PUBLIC = "";
 
	/**
	 * Emits exactly the five keys that getInEcard checks, in a fixed order, so this fallback
	 * always passes those checks.
	 */
	public  static String getOrderInfo() {
			    
		String orderInfo = "mchnit_id=" +mchnit_id;
		//服务名称
		orderInfo += "&";
		orderInfo += "service=" + service;
		
		//应用标识
		orderInfo += "&";
		orderInfo += "app_id=" +app_id ;
		
		orderInfo += "&";
		orderInfo += "city_code=" + city_code;
		
		orderInfo += "&";
		orderInfo += "mobile_nu=" + mobile_nu;
		
		return orderInfo;
	 
}
	/**
	 * Uses re_service instead of service, adds version, ord_amt and biz_id, and leaves out
	 * mobile_nu.
	 */
	public  static String getRechargeInfo() {
	
		String orderInfo = "mchnit_id=" +mchnit_id;
		//服务名称
		orderInfo += "&";
		orderInfo += "service=" + re_service;
		//版本号
		orderInfo += "&";
		orderInfo += "version=" + version;
		
		orderInfo += "&";
		orderInfo += "app_id=" +app_id ;
		
		//城市编码
		orderInfo += "&";
		orderInfo += "city_code=" + city_code;
	   
		orderInfo += "&";
		orderInfo += "ord_amt=" + ord_amt;
		
		orderInfo += "&";
		orderInfo += "biz_id=" + biz_id;
			
		return orderInfo;
	}
}
