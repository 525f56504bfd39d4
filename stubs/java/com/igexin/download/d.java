// Stand-in for the push SDK's download manager: the records of current downloads.
package com.igexin.download;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class d {
	private static d instance;
	private Map<Integer, a> downloads = new LinkedHashMap<Integer, a>();

	public static synchronized d a(Context context) {
		if (instance == null) {
			instance = new d();
		}
		return instance;
	}

	public synchronized void a(a download) {
		downloads.put(download.a, download);
	}

	/** Drops the record of a download. */
	public synchronized void b(int downloadId) {
		downloads.remove(downloadId);
	}
}
