/*
 * Decides whether the device has, or is getting, a connection by asking ConnectivityManager for
 * the mobile and wifi states.
 */
package com.ralrero.practice.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtil {

	/**
	 * 读取网络状态，移动网络或wifi已连接或正在连接时返回true
	 */
	public static boolean CheckNetworkState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 设备可能没有移动网络或wifi，此时对应的NetworkInfo为null
		NetworkInfo gprsInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State gprs = gprsInfo != null ? gprsInfo.getState() : null;
		NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : null;
		// CONNECTING counts as online, so a network that is still coming up is not reported
		// missing. Any other connection type gives false.
		return gprs == NetworkInfo.State.CONNECTED || gprs == NetworkInfo.State.CONNECTING
				|| wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING;
	}
}
