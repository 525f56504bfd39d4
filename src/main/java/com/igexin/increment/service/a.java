/*
 * Turns each collection of downloads passed to a(Collection) into status-bar notifications, chosen
 * by each download's j value and cached per id in the static map a. Downloads not at 200 get a
 * pending time in e_2. A timer task b, started on demand, runs every 5 seconds and reposts any
 * download pending longer than c milliseconds. It reads h and e_2 and calls back into
 * a(NotificationManager, download). Calls less than 5 seconds after the last processed one are
 * dropped unless some download has reached 200.
 */
package com.igexin.increment.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.igexin.increment.data.Consts;
import com.igexin.increment.view.IncrementDialogView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

public class a implements com.igexin.download.c {
	/**
	 * Static, so every instance shares the last notification posted for each download id; cases
	 * 192 and 200 pass it in to be updated.
	 */
	public static Map a=new HashMap();
	Map e_2;
	List f;
	Timer g;
	private long lastUpdateTime;
	long c;
	private Context context;
	private Collection h;
	private boolean i;

	public a(Context context) {
		// 300000 ms is five minutes; the task b treats a pending time older than this as stale.
		this.c = 300000L;
		this.lastUpdateTime = 0L;
		// The listener thread and the timer task both change it.
		this.e_2 = new ConcurrentHashMap();
		this.f = new ArrayList();
		this.g = null;
		this.h = null;
		this.i = true;
		this.context = context;
	}

	/**
	 * Runs once per download because it sets M; later calls return null, so the caller posts
	 * nothing more for that download.
	 */
	private Notification a(com.igexin.download.a download, NotificationManager manager, Notification last)
	{
		Notification notification = null;
        if (!download.M) {
			download.M = true;
			Intent intent = new Intent("com.igexin.increment");
			intent.putExtra("action", "install");
			intent.putExtra("filepath", download.e);
            intent.putExtra("downloadId", download.a);
            intent.putExtra("verifyCode", Consts.verifyCode);
            IncrementDialogView.updateProcessBarStatus(download.a,100,download.e);
            notification = com.igexin.increment.util.b.a(context, download, intent, last);
		}
		return notification;
	}

	/**
	 * Used by the default case and by the timer task for stale ids; it cancels the notification
	 * under com.igexin.download.e.a(id) before returning a new one.
	 */
	final Notification a(NotificationManager manager, com.igexin.download.a download)
	{
		download.M = true;
		Notification notification = com.igexin.download.e.a(context, download.d);
		com.igexin.download.d.a(context).b(download.a);
		manager.cancel(com.igexin.download.e.a(download.a));
		return notification;
	}

	/**
	 * Searches the collection from the latest a(Collection) call; returns null before any call or
	 * when no download has this id.
	 */
	com.igexin.download.a a(int downloadId)
	{
		if (this.h != null)
        {
            com.igexin.download.a download = null;
			Iterator iterator = this.h.iterator();
			while (iterator.hasNext())
            {
				download = (com.igexin.download.a) iterator.next();
				if (download.a == downloadId) {
					return download;
				}
			}
		}
		return null;
	}

	@Override
	public void a(Collection downloads)
	{
		if ((downloads != null) && (downloads.size() == 0)) {
			return;
		}
		// The toast appears once per outage: i turns false after it, so later unavailable calls
		// return at once until availability is reported again.
		boolean sdAvailable = com.igexin.increment.util.b.a();
		if ((!sdAvailable) && (!this.i)) {
			return;
		}
		if (!sdAvailable) {
			Toast.makeText(this.context, "当前SD卡不可用，请检查设置。", Toast.LENGTH_SHORT).show();
			this.i = false;
		}
		else {
			this.i = true;
		}
        this.h = downloads;
		boolean existSuccess = false;
		// With the last processed call at T, a call at T+3000 ms is dropped unless some download
		// has j equal to 200, while a call at T+6000 ms is always processed. h is already updated
		// even when the call is dropped.
		if (System.currentTimeMillis() - this.lastUpdateTime < 5000L) {
			System.out.println("mDownloads size = " + this.h.size());
			Iterator iterator = this.h.iterator();
            while (iterator.hasNext()) {
				if (((com.igexin.download.a) iterator.next()).j == 200) {
					existSuccess = true;
					break;
				}
			}
			if (!existSuccess) {
				return;
			}
		}
		this.lastUpdateTime = System.currentTimeMillis();

		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		for (com.igexin.download.a download : (Collection<com.igexin.download.a>) downloads) {
			download.a();
			if (download.j == 200) {
				e_2.remove(download.a);
			} else {
				// The first non-200 update stamps the id, and later ones keep that stamp unless t
				// is non-zero, which refreshes it and pushes back the timer's repost.
				if (e_2.get(download.a) == null) {
					e_2.put(download.a, System.currentTimeMillis());
				}
				if (download.t != 0L) {
					e_2.put(download.a, System.currentTimeMillis());
				}
			}
            // The timer exists only while e_2 has entries, because b cancels it and sets g to null
            // once e_2 is empty; a later call then starts a new one.
            if (g == null) {
                g = new Timer();
                g.schedule(new b(this, manager), 100L, 5000L);
            }
            Notification notification = (Notification)a.get(download.a);
            switch (download.j)
            {
            case 192:
                notification = com.igexin.increment.util.b.a(context, notification, download);
                break;
            case 200:
                notification = a(download, manager, notification);
                com.igexin.download.d.a(context).b(download.a);
                new com.igexin.increment.a.a(IncrementService.basicDataHelper).b(download.a);
                com.igexin.increment.data.b info = (com.igexin.increment.data.b)IncrementService.notificationInfoMap.get(download.a);
                if ((info != null) && (info.k() != null) && (!info.k().equals("")))
                {
                	IncrementService.notifyDownloadSuccess(info.k());
                }
                break;
            case 193:
                // The notification is cancelled, and the download evicted from the cache and from
                // the timer's pending ids, only when i is 1. In every 193 case nothing new is posted.
                if (download.i == 1) {
                    manager.cancel(com.igexin.download.e.a(download.a));
                    a.remove(download.a);
                    e_2.remove(download.a);
                    download.N = true;
                }
                notification = null;
                break;
            default :
                if (!download.M) {
                    notification = a(manager, download);
                    e_2.remove(download.a);
                } else {
                    notification = null;
                }
            }
            if (notification != null) {
                a.put(download.a, notification);
                manager.notify(com.igexin.increment.util.b.a(download.a), notification);
            }
		}
	}
}
