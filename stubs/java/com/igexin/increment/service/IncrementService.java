// Stand-in for the push SDK's increment service state.
package com.igexin.increment.service;

import android.util.Log;

import com.igexin.increment.data.b;

import java.util.HashMap;
import java.util.Map;

public class IncrementService {
	/** Stored download records, by download id. */
	public static Map<Integer, String> basicDataHelper = new HashMap<Integer, String>();
	public static Map<Integer, b> notificationInfoMap = new HashMap<Integer, b>();

	public static void notifyDownloadSuccess(String id) {
		Log.i("IncrementService", "download success: " + id);
	}
}
