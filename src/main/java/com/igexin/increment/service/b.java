/*
 * Timer task run every 5 seconds for the notifier a. When no download is pending it stops its
 * timer. Otherwise it reposts the notification of each download pending longer than a.c
 * milliseconds and drops that id from the pending map.
 */
package com.igexin.increment.service;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

final class b extends TimerTask
{
    final a b;
    final NotificationManager manager;
    
    b(a notifier, NotificationManager manager)
    {
        super();
        b = notifier;
        this.manager = manager;
    }

    public void run()
    {
        // Setting g to null lets the next a(Collection) call schedule a new timer.
        if (b.e_2.size() == 0)
        {
            b.g.cancel();
            b.g = null;
        }
        else
        {
        	Iterator itr = b.e_2.entrySet().iterator();
            while (itr.hasNext())
            {
                Map.Entry entry = (Map.Entry)itr.next();
                int id = ((Integer)entry.getKey()).intValue();
                long pendingTime = ((Long)entry.getValue()).longValue();
                // Stale ids are gathered into f and removed afterwards.
                if (System.currentTimeMillis() - pendingTime > this.b.c)
                {
                    b.f.add(Integer.valueOf(id));
                }
            }
            if (this.b.f.size() > 0)
            {
            	Iterator itr2 = b.f.iterator();
                while (itr2.hasNext())
                {
                    Integer id = (Integer)itr2.next();
                    b.e_2.remove(id.intValue());
                    // An id missing from the latest collection is only dropped from e_2, with no
                    // notification.
                    com.igexin.download.a myDownload = b.a(id.intValue());
                    if (myDownload != null)
                    {
                        // a(manager, download) has already cancelled the notification under this
                        // same id, so the new one replaces it here.
                        Notification notification = b.a(this.manager, myDownload);
                        manager.notify(com.igexin.download.e.a(id.intValue()), notification);
                    }
                }
                b.f.clear();
            }
        }
    }

}
