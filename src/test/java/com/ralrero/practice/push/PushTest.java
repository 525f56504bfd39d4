package com.ralrero.practice.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.igexin.slavesdk.MessageManager;
import com.ralrero.practice.MainActivity;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.WebServiceDB;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push queued for the app's client id reaches GeTuiMsgReceiver. A small server on the chat
 * port answers the poll contract: GET /push/poll?cid=... gives the queued payloads and drops them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Map<String, List<String>> queues = new HashMap<String, List<String>>();

	@Test
	public void queuedPushReachesReceiver() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9080), 0);
		server.createContext("/push/poll", exchange -> {
			String cid = exchange.getRequestURI().getQuery().substring("cid=".length());
			List<String> pushes;
			synchronized (queues) {
				pushes = queues.remove(cid);
			}
			byte[] body = new JSONArray(pushes == null ? new ArrayList<String>() : pushes).toString()
					.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		try {
			WebServiceDB.initAll("127.0.0.1", "8014");
			CommonDBO.currentId = "s001";
			MessageManager.getInstance().initialize(app);
			String cid = null;
			for (Intent sent : shadowOf(app).getBroadcastIntents()) {
				if (sent.getIntExtra("action", 0) == 10002) {
					cid = sent.getStringExtra("clientid");
				}
			}
			assertNotNull(cid);
			synchronized (queues) {
				queues.put(cid, List.of("{\"type\":\"msg_offline\",\"myUserID\":\"s001\",\"isGroup\":\"0\"}"));
			}
			// The receiver opens the message screen for an offline-message push.
			Intent started = null;
			for (int i = 0; i < 100 && started == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				started = shadowOf(app).getNextStartedActivity();
			}
			assertNotNull(started);
			assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(ChatInfoAccess.MSG_TYPE_OFFLINE, MainActivity.type);
		} finally {
			MessageManager.getInstance().stopService(app);
			server.stop(0);
		}
	}
}
