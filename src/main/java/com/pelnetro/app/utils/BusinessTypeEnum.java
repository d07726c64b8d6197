/*
 * Display labels for the same business types as BusinessFeeEnum. toString returns the label, so a
 * constant prints as its Chinese name and not its identifier.
 */
package com.pelnetro.app.utils;

/**
 * 业务类型枚举类
 */
public enum BusinessTypeEnum {
	
	// 遗失补办
	ReapplyCard("遗失补办"),
	
	// 申请旅游套餐
	ApplyTravel("旅游套餐"),
	
	// 申请学生卡
	ApplyStudent("学生卡办理"),
	
	// 新卡办理
	ApplyQyscard("新卡办理"),
	
	// 华家班门票
	ApplyTravelC("华家班门票"),
	
	// 申请老人卡
	OldManCard("老人卡业务");
		
	private String value;
	
	private BusinessTypeEnum(String value){
		
		this.value = value;
	}
	
	@Override
	public String toString() {
		
		return this.value;
	}
}
