/*
 * Holds the values of one recharge as plain String fields, set by the caller through setters and
 * read by the recharge steps. The order request reads the cash, NFC id and card number. The begin
 * step copies city, merchant, device, order, card, date, time, cash, MAC and special data into its
 * outgoing message. The final step adds the finish result, the before and after cash, the card
 * counter and the back tag. No setter checks or converts its value, so every field stays null
 * until set, and a step that reads an unset field passes null on.
 */
package com.aldelor.recharge;

import java.io.Serializable;

public class BrabebexCity implements Serializable
{
	/**
	 * Fixed at 1L so serialized instances keep matching the class while its fields stay
	 * compatible; without it Java derives an id from the class shape and rejects older data after
	 * any change.
	 */
	private static final long serialVersionUID = 1L;

	private String sdkno;
	private String cityno;
	private String requestype;
	private String mchnitid;
	private String usertype;
	private String nfcid;
	private String mobiltel;
	private String verifystring;
	/**
	 * The begin step sends the first 20 characters as one field and the whole id padded with 44
	 * spaces as another, so the id must be at least 20 characters there or substring throws; for
	 * example, a 20-character id yields a 64-character padded field.
	 */
	private String orderid;
	private String waterlen;
	/**
	 * Only the final step reads this, in the slot where the begin step puts the first 20
	 * characters of orderid.
	 */
	private String sysorder;
	private String citynofour;
	private String cityreno ;
	
	
	private String backtag ;
	private String cardcounter;
	
	private String cardfaceno ;
	private String indate ;
	private String intime ;
	private String hexcash ;
	private String cardcash ;
	/**
	 * Both message steps send this as is, while the order request prefixes it with four zeros, so
	 * "1000" becomes "00001000".
	 */
	private String recharge_cash;
	private String nor_cash;
	private String final_cash;
	
	/**
	 * The order request trims this before signing and throws NullPointerException when it is
	 * unset.
	 */
	private String card_nu;
	
	private String inmac;
	private String special_data;
	
	private String finishresult ;
	public String getCardfaceno()
	{
		return cardfaceno;
	}
	public void setCardfaceno(String cardfaceno)
	{
		this.cardfaceno = cardfaceno;
	}
	public String getWaterlen()
	{
		return waterlen;
	}
	public void setWaterlen(String waterlen)
	{
		this.waterlen = waterlen;
	}
	public String getOrderid()
	{
		return orderid;
	}
	public void setOrderid(String orderid)
	{
		this.orderid = orderid;
	}
	public String getSysorder()
	{
		return sysorder;
	}
	public void setSysorder(String sysorder)
	{
		this.sysorder = sysorder;
	}
	public String getBacktag()
	{
		return backtag;
	}
	public void setBacktag(String backtag)
	{
		this.backtag = backtag;
	}
	public String getCardcounter()
	{
		return cardcounter;
	}
	public void setCardcounter(String cardcounter)
	{
		this.cardcounter = cardcounter;
	}
	public String getFinishresult()
	{
		return finishresult;
	}
	public void setFinishresult(String finishresult)
	{
		this.finishresult = finishresult;
	}
	public String getInmac()
	{
		return inmac;
	}
	public void setInmac(String inmac)
	{
		this.inmac = inmac;
	}
	public String getIndate()
	{
		return indate;
	}
	public void setIndate(String indate)
	{
		this.indate = indate;
	}
	public String getIntime()
	{
		return intime;
	}
	public void setIntime(String intime)
	{
		this.intime = intime;
	}
	public String getSpecial_data()
	{
		return special_data;
	}
	public void setSpecial_data(String special_data)
	{
		this.special_data = special_data;
	}
	public String getCardcash()
	{
		return cardcash;
	}
	public void setCardcash(String cardcash)
	{
		this.cardcash = cardcash;
	}
	public String getCitynofour()
	{
		return citynofour;
	}
	public void setCitynofour(String citynofour)
	{
		this.citynofour = citynofour;
	}
	public String getHexcash()
	{
		return hexcash;
	}
	public void setHexcash(String hexcash)
	{
		this.hexcash = hexcash;
	}
	public String getCityreno()
	{
		return cityreno;
	}
	public void setCityreno(String cityreno)
	{
		this.cityreno = cityreno;
	}
	
	public String getNor_cash()
	{
		return nor_cash;
	}
	public void setNor_cash(String nor_cash)
	{
		this.nor_cash = nor_cash;
	}
	public String getFinal_cash()
	{
		return final_cash;
	}
	public void setFinal_cash(String final_cash)
	{
		this.final_cash = final_cash;
	}

	public String getCard_nu()
	{
		return card_nu;
	}
	public void setCard_nu(String card_nu)
	{
		this.card_nu = card_nu;
	}
	public String getRecharge_cash()
	{
		return recharge_cash;
	}
	public void setRecharge_cash(String recharge_cash)
	{
		this.recharge_cash = recharge_cash;
	}
	
	public String getSdkno() {
		return sdkno;
	}
	public void setSdkno(String sdkno) {
		this.sdkno = sdkno;
	}
	public String getCityno() {
		return cityno;
	}
	public void setCityno(String cityno) {
		this.cityno = cityno;
	}
	public String getRequestype() {
		return requestype;
	}
	public void setRequestype(String requestype) {
		this.requestype = requestype;
	}
	
	public String getMchnitid() {
		return mchnitid;
	}
	public void setMchnitid(String mchnitid) {
		this.mchnitid = mchnitid;
	}
	public String getUsertype() {
		return usertype;
	}
	public void setUsertype(String usertype) {
		this.usertype = usertype;
	}
	public String getNfcid() {
		return nfcid;
	}
	public void setNfcid(String nfcid) {
		this.nfcid = nfcid;
	}
	public String getMobiltel() {
		return mobiltel;
	}
	public void setMobiltel(String mobiltel) {
		this.mobiltel = mobiltel;
	}
	public String getVerifystring() {
		return verifystring;
	}
	public void setVerifystring(String verifystring) {
		this.verifystring = verifystring;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	
}
