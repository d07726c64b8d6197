/*
 * Shared card-check and recharge values kept in static fields, so every caller sees one copy that
 * holds its last value until overwritten. Amounts use different units per field: after_cash is in
 * fen, cash in yuan.
 */
package com.brabebex.reutil;

/**
 * 验卡、充值过程共用的数据
 */
public class CityRechargeMess {
	public static String wlnumber = "";// 物理卡号
	public static String log = "";// 交易记录应答
	public static String special_domain_qingyuan = "";// 11文件、15文件域数据
	public static String _domain_qingyuan = "";// 内部认证域数据(4位长度+数据)
	public static String failesign = "";// 充值失败标志：1失败，2可疑
	public static String order_id = "";// 订单号
	public static String after_cash = "";// 充值后余额(分)
	public static String cash = "";// 充值前余额(元)
	public static String card_counter = "";// 联机交易序号
	public static String card_order_no = "";// 订单城市号
	public static String dl_card_type = "";// 卡类型
	public static String dl_card_limit = "";// 卡限额
	public static boolean is_success = false;// 写卡成功
}
