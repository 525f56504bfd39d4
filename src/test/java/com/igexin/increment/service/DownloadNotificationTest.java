/*
 * Drives the notifier a with the same two download objects across two calls, changing their fields
 * in between. It then reads back what ShadowNotificationManager holds under the ids e.a(7) and
 * e.a(8).
 */
package com.igexin.increment.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.igexin.download.e;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** a.a(downloads) posts progress for 192, the install notification for 200, cancels on 193 and forgets it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationTest {
	/**
	 * Builds one download with the given id and status, 1000 in r and done in s; the name and path
	 * follow the id.
	 */
	private static com.igexin.download.a download(int id, int status, long done) {
		com.igexin.download.a d = new com.igexin.download.a();
		d.a = id;
		d.d = "update" + id + ".apk";
		d.e = "/sdcard/update" + id + ".apk";
		d.j = status;
		d.r = 1000;
		d.s = done;
		return d;
	}

	@Test
	public void progressThenInstall() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager nm = shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE));
		com.igexin.download.a first = download(7, 192, 400);
		com.igexin.download.a second = download(8, 192, 100);
		a notifier = new a(app);

		notifier.a(Arrays.asList(first, second));
		Notification progress = nm.getNotification(e.a(7));
		// With s at 400 and r at 1000, first is expected to show 40 on a scale of 100.
		assertEquals(40, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertNotNull(nm.getNotification(e.a(8)));

		// Second pass: first moves to 200 with s equal to r, second moves to 193 with i set to 1,
		// and the same objects are passed again.
		first.j = 200;
		first.s = 1000;
		second.j = 193;
		second.i = 1;
		notifier.a(Arrays.asList(first, second));
		Notification done = nm.getNotification(e.a(7));
		assertEquals("下载完成，点击安装", done.extras.getString(Notification.EXTRA_TEXT));
		// The completion notification's content intent must carry the download's path in the
		// filepath extra.
		assertEquals("/sdcard/update7.apk",
				shadowOf(done.contentIntent).getSavedIntent().getStringExtra("filepath"));
		assertNull(nm.getNotification(e.a(8)));
		assertTrue(notifier.e_2.isEmpty()); // the timer posts no 下载失败 for either
	}
}
