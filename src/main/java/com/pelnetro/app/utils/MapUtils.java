/*
 * Converts coordinates between the Tencent and Baidu map systems. It shifts the point by fixed
 * offsets, turns it into polar form and nudges the radius and angle by small sine and cosine
 * terms. map_bd2tx undoes map_tx2bd's steps in reverse order, so a round trip comes back close to
 * the start point but not exactly to it. Both take latitude first and return {latitude,
 * longitude}.
 */
package com.pelnetro.app.utils;

public class MapUtils {

	/**
	 * 腾讯地图坐标转百度地图坐标
	 * @param tx_lat
	 * @param tx_lng
	 * @return {纬度, 经度}
	 */
	public static double[] map_tx2bd(double tx_lat, double tx_lng) {
		
		// pi times 3000 over 180, about 52.36, scales coordinates inside the sin and cos
		// perturbations.
		double x_pi = 3.14159265358979324 * 3000.0 / 180.0;
	    double x = tx_lng + 0.0065;
	    double y = tx_lat + 0.006; 
	    double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
	    double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
	    double bd_lng = z * Math.cos(theta);
	    double bd_lat = z * Math.sin(theta);
	    double[] res = {bd_lat, bd_lng};
		return res;
	}
	
	/**
	 *百度地图坐标转腾讯地图坐标
	 * @param bd_lat
	 * @param bd_lng
	 * @return {纬度, 经度}
	 */
	public static double[] map_bd2tx(double bd_lat, double bd_lng) {
		
		// Same value as the x_pi computed in map_tx2bd, written as a literal.
		double x_pi = 52.35987755982988;
	    double x = bd_lng - 0.0065;
	    double y = bd_lat - 0.006;
	    double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
	    double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
	    double tx_lng = z * Math.cos(theta);
	    double tx_lat = z * Math.sin(theta);
	    double[] res = {tx_lat, tx_lng};
		return res;
	}
}
