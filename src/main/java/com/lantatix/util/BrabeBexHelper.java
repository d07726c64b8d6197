/*
 * Static card and amount text shared across card check and recharge; amounts exist in several
 * units (fen, yuan, hex) in separate fields that nothing here keeps in sync.
 */
package com.lantatix.util;

/**
 * 验卡、充值过程共用的卡片及金额数据
 */
public class BrabeBexHelper {
	public static String card_cash = "";// 卡余额(分)
	public static String card_nu_spi = "";// 物理卡号
	public static String city_nu = "";// 卡所属城市编码
	public static String spi_ats = "";// 复位应答
	public static String spi_card_nu = "";// 卡号
	public static String spi_card_innu = "";// 卡内序列号
	public static String inputmsg = "";// 充值金额(分)
	public static String yuanmsg = "";// 充值金额(元)
	public static String bestpaycash = "";// 卡余额(元)
	public static String hexmsg = "";// 充值金额十六进制
	public static String merid = "";// 商户号
}
