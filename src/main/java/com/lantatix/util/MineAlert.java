package com.lantatix.util;

/**
 * 提示框
 */
public class MineAlert {
}
