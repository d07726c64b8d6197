/*
 * Fee amounts for each business type, kept as two-decimal strings. toString returns the amount, so
 * printing ReapplyCard gives "25.00".
 */
package com.pelnetro.app.utils;

/**
 * 业务费用枚举类
 */
public enum BusinessFeeEnum {
	
	// 遗失补办费用
	ReapplyCard("25.00"),
	
	// 申请旅游套餐费用
	ApplyTravel("150.00"),
	
	// 申请学生卡费用
	ApplyStudent("5.00"),
	
	// 新卡办理费用
	ApplyQyscard("25.00"),
	
	// 华家班门票费用
	ApplyTravelC("50.00"),
	
	// 申请老人卡费用
	OldManCard("20.00");
		
	private String value;
	
	private BusinessFeeEnum(String value){
		
		this.value = value;
	}
	
	@Override
	public String toString() {
		
		return this.value;
	}
}
