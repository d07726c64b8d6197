package com.lantatix.nfcali;

import java.io.Serializable;

/**
 * Serializable data holder for a city recharge request. Fields are package-private, so classes in
 * this package can set them without the setters.
 */
public class BrabebexCityRec implements Serializable {
	/**
	 * Keep this at 1L while the fields stay compatible, or copies serialized earlier will no
	 * longer deserialize.
	 */
	private static final long serialVersionUID = 1L;
String mchnit_id;String service;String app_id;String order_amt;String biz_id;
	String city_code;
	String orderReqNo;

	
	/**
	 * The spi_ fields start as empty strings, so their getters return "" rather than null before
	 * they are set. All other fields start as null.
	 */
	String spi_card_cash = "";
	String spi_city_nu = "";
	String spi_card_nu = "";
	String spi_card_face = "";
	String spi_card_wnu = "";
	String spi_card_ats = "";
	String version;
	
	
		/**
		 * order_No is separate from orderReqNo, and nothing here keeps the two in step.
		 */
		String order_No;
		
		public String getOrderReqNo() {
			return orderReqNo;
		}
		public void setOrderReqNo(String orderReqNo) {
			this.orderReqNo = orderReqNo;
		}
	

	public String getSpi_card_wnu() {
		return spi_card_wnu;
	}
	public void setSpi_card_wnu(String spi_card_wnu) {
		this.spi_card_wnu = spi_card_wnu;
	}

	public String getSpi_card_cash() {
		return spi_card_cash;
	}
	public void setSpi_card_cash(String spi_card_cash) {
		this.spi_card_cash = spi_card_cash;
	}
	public String getSpi_city_nu() {
		return spi_city_nu;
	}
	public void setSpi_city_nu(String spi_city_nu) {
		this.spi_city_nu = spi_city_nu;
	}
	public String getSpi_card_nu() {
		return spi_card_nu;
	}
	public void setSpi_card_nu(String spi_card_nu) {
		this.spi_card_nu = spi_card_nu;
	}

	public String getSpi_card_face() {
		return spi_card_face;
	}
	public void setSpi_card_face(String spi_card_face) {
		this.spi_card_face = spi_card_face;
	}
	
	public String getSpi_card_ats() {
		return spi_card_ats;
	}
	public void setSpi_card_ats(String spi_card_ats) {
		this.spi_card_ats = spi_card_ats;
	}

	/**
	 * @return the mchnit_id
	 */
	public String getMchnit_id() {
		return mchnit_id;
	}
	/**
	 * @param mchnit_id the mchnit_id to set
	 */
	public void setMchnit_id(String mchnit_id) {
		this.mchnit_id = mchnit_id;
	}
	/**
	 * @return the service
	 */
	public String getService() {
		return service;
	}
	/**
	 * @param service the service to set
	 */
	public void setService(String service) {
		this.service = service;
	}
	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}
	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	/**
	 * @return the city_code
	 */
	public String getCity_code() {
		return city_code;
	}
	/**
	 * @param city_code the city_code to set
	 */
	public void setCity_code(String city_code) {
		this.city_code = city_code;
	}
	/**
	 * @return the app_id
	 */
	public String getApp_id() {
		return app_id;
	}
	/**
	 * @param app_id the app_id to set
	 */
	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}
	/**
	 * @return the order_amt
	 */
	public String getOrder_amt() {
		return order_amt;
	}
	/**
	 * @param order_amt the order_amt to set
	 */
	public void setOrder_amt(String order_amt) {
		this.order_amt = order_amt;
	}
	/**
	 * @return the biz_id
	 */
	public String getBiz_id() {
		return biz_id;
	}
	/**
	 * @param biz_id the biz_id to set
	 */
	public void setBiz_id(String biz_id) {
		this.biz_id = biz_id;
	}
	/**
	 * @return the order_No
	 */
	public String getOrder_No() {
		return order_No;
	}
	/**
	 * @param order_No the order_No to set
	 */
	public void setOrder_No(String order_No) {
		this.order_No = order_No;
	}
	/**
	 * @return the serialversionuid
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
