/*
 * Carries card data read over NFC between Android components. writeToParcel packs the eight fields
 * into one string array and CREATOR unpacks it by index, so both must list the fields in the same
 * order, and a new field has to be added to both at matching positions. card_date and card_cashhex
 * have setters only: they survive parceling but cannot be read back through this class.
 */
package com.lantatix.nfc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 读到的卡片数据
 */
public class CardInfo implements Parcelable {
	private String card_name;// 卡名
	private String card_date;// 有效期
	private String card_cash;// 余额(元)
	private String card_morin;// 交易记录
	private String card_no;// 卡片信息(15文件:05文件)
	private String card_ats;// 复位应答
	private String card_phyno;// 物理卡号
	private String card_cashhex;// 余额应答

	/**
	 * Fields start null; CREATOR also builds its result through this constructor.
	 */
	public CardInfo() {
	}

	public String getCard_name() {
		return card_name;
	}

	public void setCard_name(String card_name) {
		this.card_name = card_name;
	}

	public void setCard_date(String card_date) {
		this.card_date = card_date;
	}

	public String getCard_cash() {
		return card_cash;
	}

	public void setCard_cash(String card_cash) {
		this.card_cash = card_cash;
	}

	public String getCard_morin() {
		return card_morin;
	}

	public void setCard_morin(String card_morin) {
		this.card_morin = card_morin;
	}

	public String getCard_no() {
		return card_no;
	}

	public void setCard_no(String card_no) {
		this.card_no = card_no;
	}

	public String getCard_ats() {
		return card_ats;
	}

	public void setCard_ats(String card_ats) {
		this.card_ats = card_ats;
	}

	public String getCard_phyno() {
		return card_phyno;
	}

	public void setCard_phyno(String card_phyno) {
		this.card_phyno = card_phyno;
	}

	public void setCard_cashhex(String card_cashhex) {
		this.card_cashhex = card_cashhex;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null fields travel as null array elements and come back null.
		dest.writeStringArray(new String[] { card_name, card_date, card_cash, card_morin, card_no, card_ats,
				card_phyno, card_cashhex });
	}

	public static final Parcelable.Creator<CardInfo> CREATOR = new Parcelable.Creator<CardInfo>() {
		@Override
		public CardInfo createFromParcel(Parcel source) {
			// Indexes 0 to 7 assume the array came from writeToParcel; a shorter array throws
			// ArrayIndexOutOfBoundsException.
			String[] s = source.createStringArray();
			CardInfo ci = new CardInfo();
			ci.card_name = s[0];
			ci.card_date = s[1];
			ci.card_cash = s[2];
			ci.card_morin = s[3];
			ci.card_no = s[4];
			ci.card_ats = s[5];
			ci.card_phyno = s[6];
			ci.card_cashhex = s[7];
			return ci;
		}

		@Override
		public CardInfo[] newArray(int size) {
			return new CardInfo[size];
		}
	};
}
