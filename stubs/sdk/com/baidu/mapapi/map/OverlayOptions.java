// 替身：百度地图 SDK 的 com.baidu.mapapi.map.OverlayOptions（覆盖物选项的父类）。
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
