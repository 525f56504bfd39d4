// Stand-in for the push SDK's download notification helper.
package com.igexin.download;

import android.app.Notification;
import android.content.Context;

public class e {
	/** Notification id of a download. */
	public static int a(int downloadId) {
		return 0x4000 + downloadId;
	}

	/** The "download failed" notification. */
	public static Notification a(Context context, String title) {
		return com.igexin.increment.util.b.c(context).setSmallIcon(android.R.drawable.stat_sys_warning)
				.setContentTitle(title).setContentText("下载失败").setAutoCancel(true).build();
	}
}
