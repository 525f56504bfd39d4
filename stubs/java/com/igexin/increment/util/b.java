// Stand-in for the push SDK's increment helper: storage check and download notifications.
package com.igexin.increment.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

public class b {
	/** Whether the SD card can be written. */
	public static boolean a() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static int a(int downloadId) {
		return com.igexin.download.e.a(downloadId);
	}

	/** The progress notification of a running download, replacing last. */
	public static Notification a(Context context, Notification last, com.igexin.download.a download) {
		int percent = download.b();
		return c(context).setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(download.d)
				.setContentText(percent + "%").setProgress(100, percent, download.r <= 0)
				.setOngoing(true).setOnlyAlertOnce(true).build();
	}

	/** The "download done" notification; a tap sends the install intent. */
	public static Notification a(Context context, com.igexin.download.a download, Intent install, Notification last) {
		install.setPackage(context.getPackageName());
		PendingIntent pi = PendingIntent.getBroadcast(context, download.a, install,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return c(context).setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(download.d)
				.setContentText("下载完成，点击安装").setContentIntent(pi).setAutoCancel(true).build();
	}

	/** A builder on the download channel. */
	public static Notification.Builder c(Context context) {
		if (Build.VERSION.SDK_INT < 26) {
			return new Notification.Builder(context);
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.createNotificationChannel(new NotificationChannel("download", "下载", NotificationManager.IMPORTANCE_LOW));
		return new Notification.Builder(context, "download");
	}
}
