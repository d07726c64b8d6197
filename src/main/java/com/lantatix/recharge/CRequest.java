package com.lantatix.recharge;

/**
 * 同 com.lantatix.nfc.CRequest：解析"k=v&k=v"形式的请求参数
 */
public class CRequest extends com.lantatix.nfc.CRequest {
}
