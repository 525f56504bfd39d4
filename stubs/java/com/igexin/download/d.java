// Stand-in for the push SDK's download manager: it keeps no download records here.
package com.igexin.download;

import android.content.Context;

public class d {
	private static d instance;

	public static synchronized d a(Context context) {
		if (instance == null) {
			instance = new d();
		}
		return instance;
	}

	/** Drops the record of a download: there is none to drop. */
	public synchronized void b(int downloadId) {
	}
}
