/*
 * Formats the current time in the default time zone with three fixed patterns; each call builds
 * its own SimpleDateFormat, so threads never share one.
 */
package com.aldelor.recharge;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 报文用的日期时间
 */
public class VeDate {

	// yyyyMMddHHmmss
	public static String getStringToday() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	// yyyy-MM-dd
	public static String getStringDateShort() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	// HH:mm:ss
	public static String getTimeShort() {
		return new SimpleDateFormat("HH:mm:ss").format(new Date());
	}
}
