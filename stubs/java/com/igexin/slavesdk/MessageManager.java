// Stand-in for the push SDK's MessageManager. initialize hands the app a client id and, until
// stopService, polls the stand-in server on the app's chat service host (WebServiceDB.ServerIP,
// port 9080): GET /push/poll?cid=... gives a JSON array of payload strings. Each reaches the app's
// push receiver as the SDK sends it: a broadcast of ACTION to the app's package with extras
// "action" 10002 + "clientid", or 10001 + "payload" (bytes).
package com.igexin.slavesdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.ralrero.practice.db.WebServiceDB;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class MessageManager {
	/** The action the app's push receiver declares in the manifest. */
	public static final String ACTION = "com.igexin.sdk.action.push";
	private static final long POLL_INTERVAL = 1000L;
	private static MessageManager instance;
	private volatile Thread poller;
	private volatile Context app;
	private volatile String cid;

	public static synchronized MessageManager getInstance() {
		if (instance == null) {
			instance = new MessageManager();
		}
		return instance;
	}

	/** Each call hands the app its client id; polling starts once. */
	public synchronized void initialize(Context context) {
		app = context.getApplicationContext();
		// The client id stays the same for this install.
		SharedPreferences sp = app.getSharedPreferences("push_sdk", Context.MODE_PRIVATE);
		if (!sp.contains("clientid")) {
			sp.edit().putString("clientid", UUID.randomUUID().toString().replace("-", "")).commit();
		}
		cid = sp.getString("clientid", "");
		Bundle extras = new Bundle();
		extras.putInt("action", 10002);
		extras.putString("clientid", cid);
		deliver(extras);
		if (poller != null) {
			return;
		}
		poller = new Thread("push-poll") {
			public void run() {
				while (poller == this) {
					try {
						poll();
					} catch (Exception e) {
						Log.w("MessageManager", "poll: " + e);
					}
					try {
						Thread.sleep(POLL_INTERVAL);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		poller.setDaemon(true);
		poller.start();
	}

	public synchronized void stopService(Context context) {
		if (poller != null) {
			poller.interrupt();
			poller = null;
		}
	}

	private void poll() throws Exception {
		// The chat service host, as ChatInfoAccess builds it, read at each poll.
		URL url = new URL(WebServiceDB.ServerIP + ":9080/push/poll?cid=" + cid);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			in.close();
		} finally {
			conn.disconnect();
		}
		JSONArray pushes = new JSONArray(body.toString("UTF-8"));
		for (int i = 0; i < pushes.length(); i++) {
			Bundle extras = new Bundle();
			extras.putInt("action", 10001);
			extras.putByteArray("payload", pushes.getString(i).getBytes("UTF-8"));
			deliver(extras);
		}
	}

	private void deliver(Bundle extras) {
		Intent intent = new Intent(ACTION);
		intent.setPackage(app.getPackageName());
		intent.putExtras(extras);
		app.sendBroadcast(intent);
	}
}
