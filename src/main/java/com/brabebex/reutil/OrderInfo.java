/*
 * Holds one order response's fields as unparsed strings, all null until set. Only orderId and
 * terminal_Id have getters; the other fields are accepted through setters and are not read back by
 * any method of this class.
 */
package com.brabebex.reutil;

/**
 * 订单请求返回的订单信息
 */
public class OrderInfo {
	private String cupMobile_type;
	private String type;
	private String orderId;
	private String terminal_Id;
	private String merchantName;
	private String merchant_Id;
	private String date;
	private String orderName;
	private String transAmount;
	private String senderSignature;
	private String chargepaySign;
	private String chargepayCode;

	public void setcupMobile_type(String cupMobile_type) {
		this.cupMobile_type = cupMobile_type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Null until setOrderId runs, so callers must check before use.
	 */
	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	/**
	 * Likewise null until setTerminal_Id runs.
	 */
	public String getTerminal_Id() {
		return terminal_Id;
	}

	public void setTerminal_Id(String terminal_Id) {
		this.terminal_Id = terminal_Id;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setMerchant_Id(String merchant_Id) {
		this.merchant_Id = merchant_Id;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setOrderName(String orderName) {
		this.orderName = orderName;
	}

	/**
	 * Amount kept as text; no unit or format is checked here.
	 */
	public void setTransAmount(String transAmount) {
		this.transAmount = transAmount;
	}

	public void setSenderSignature(String senderSignature) {
		this.senderSignature = senderSignature;
	}

	public void setChargepaySign(String chargepaySign) {
		this.chargepaySign = chargepaySign;
	}

	public void setChargepayCode(String chargepayCode) {
		this.chargepayCode = chargepayCode;
	}
}
