/*
 * Parcelable carrier for the caller's card-check parameters. writeToParcel writes the five fields
 * as one string array and CREATOR reads them back in the same index order, so the two lists must
 * stay aligned. Only city_code can be read back here; the rest are set-only.
 */
package com.lantatix.nfc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 调用方传入的验卡数据
 */
public class ComeInfo implements Parcelable {
	private String app_id;// 应用标识
	private String city_code;// 城市编码
	private String mchnit_id;// 商户号
	private String service;// 服务
	private String mobile_nu;// 用户手机号

	public ComeInfo() {
	}

	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}

	public String getCity_code() {
		return city_code;
	}

	public void setCity_code(String city_code) {
		this.city_code = city_code;
	}

	public void setMchnit_id(String mchnit_id) {
		this.mchnit_id = mchnit_id;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setMobile_nu(String mobile_nu) {
		this.mobile_nu = mobile_nu;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] { app_id, city_code, mchnit_id, service, mobile_nu });
	}

	public static final Parcelable.Creator<ComeInfo> CREATOR = new Parcelable.Creator<ComeInfo>() {
		@Override
		public ComeInfo createFromParcel(Parcel source) {
			// A string array with fewer than five entries throws ArrayIndexOutOfBoundsException
			// here; null fields round-trip as null.
			String[] s = source.createStringArray();
			ComeInfo co = new ComeInfo();
			co.app_id = s[0];
			co.city_code = s[1];
			co.mchnit_id = s[2];
			co.service = s[3];
			co.mobile_nu = s[4];
			return co;
		}

		@Override
		public ComeInfo[] newArray(int size) {
			return new ComeInfo[size];
		}
	};
}
