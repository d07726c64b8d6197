/*
 * Static debug flag, off by default, read by SDKDebugManager on each call.
 */
package com.lantatix.util;

/**
 * 调试开关
 */
public class SDKBrabebexSwitch {
	public static boolean bDebugManager = false;
}
