/*
 * Holds two kinds of version data. The installed code and name are read from PackageManager on
 * each static call; the newer code and name are stored by the caller after it reads them from the
 * server.
 */
package com.ralrero.practice.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import com.ralrero.practice.db.WebServiceDB;

/**
 * 版本信息：本机版本从PackageManager读取，新版本为服务器ver.json中的verCode、verName
 */
public class VersionUtil {

	private int newVerCode;
	private String newVerName;

	/**
	 * 服务器上ver.json和practice.apk所在的地址
	 */
	public static String getUrl() {
		// This is plain concatenation, so any scheme, colon or separator must already be part of
		// ServerIP and ServerPort.
		return WebServiceDB.ServerIP + WebServiceDB.ServerPort + "/update/";
	}

	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			// -1 here, and the empty name in getVerName, mark a version that could not be read.
			return -1;
		}
	}

	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	public int getNewVerCode() {
		return newVerCode;
	}

	public void setNewVerCode(int newVerCode) {
		this.newVerCode = newVerCode;
	}

	public String getNewVerName() {
		return newVerName;
	}

	public void setNewVerName(String newVerName) {
		this.newVerName = newVerName;
	}
}
