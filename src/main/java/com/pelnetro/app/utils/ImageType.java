/*
 * Image categories, each carrying a short type string that toString returns. Callers such as
 * ImageViewService.saveImageFromUrl receive a constant to tell kinds of images apart.
 */
package com.pelnetro.app.utils;

/*
 * 枚举类型，图片类型
 */
public enum ImageType {
	// 首页滚动图片
	IndexSliderImage("IndexSlider"),
	// 启动页图片
	StartAdvertiseImage("StartAdvertiseImage"),
	// 用户头像
	UserHeaderImage("UserHeade"),
	// 旅游a套餐图片
	TravelPackageAImage("TravelPackageA"),
	// 旅游b套餐图片
	TravelPackageBImage("TravelPackageB"),
	// 旅游a景点描述
	TravelPlaceAImage("TravelPlaceA"),
	// 旅游b景点描述
	TravelPlaceBImage("TravelPlaceB"),
	// 专题页面
	SprcialImage("SpecialImage"),
	// 头像
	HeadImage("HeadImage");

	/**
	 * Package-visible, so code in this package can read it directly as well as through toString.
	 */
	String type;

	private ImageType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return this.type;
	}
}
