/*
 * Holds two header templates as arrays of default fields, one for inbound and one for outbound
 * messages, each ending in an empty slot. The getters return the arrays themselves, so filling a
 * field changes this instance's template.
 */
package com.aldelor.recharge;

public class DataAllHead {
	private String[] beginIn = { "0000", // 长度
			"8888888888888888", // 用户ID
			"00", // 充值单结果
			"00", // 读卡结果
			"02", // 操作类型
			"00000000000000000000000000000000", "" };

	/**
	 * The outbound template has one extra four-character field before the empty slot.
	 */
	private String[] beginOut = { "0000", // 长度
			"8888888888888888", // 用户ID
			"00", // 充值单结果
			"00", // 读卡结果
			"02", // 操作类型
			"00000000000000000000000000000000", // 内置算法 密钥
			"0000", "" };

	public String[] getBeginIn() {
		return beginIn;
	}

	public void setBeginIn(String[] beginIn) {
		this.beginIn = beginIn;
	}

	public String[] getBeginOut() {
		return beginOut;
	}

	public void setBeginOut(String[] beginOut) {
		this.beginOut = beginOut;
	}

}
