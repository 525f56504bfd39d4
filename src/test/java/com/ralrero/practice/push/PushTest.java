package com.ralrero.practice.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.igexin.slavesdk.MessageManager;
import com.ralrero.practice.AppTest;
import com.ralrero.practice.MainActivity;
import com.ralrero.practice.db.CommonDBO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A push the stand-in server queues for the app's client id reaches GeTuiMsgReceiver. */
public class PushTest extends AppTest {
	@Test
	public void queuedPushReachesReceiver() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CommonDBO.currentId = "2001";
		MainActivity.type = null;
		try {
			MessageManager.getInstance().initialize(app);
			waitForTasks(); // the receiver bound the client id to 2001
			// 2001 logs in on another client: the server pushes "offline" to this one
			assertTrue(MsgChatManager.sendClientId("2001", "another-client"));
			waitFor(() -> ChatInfoAccess.MSG_TYPE_OFFLINE.equals(MainActivity.type));
			assertEquals(MainActivity.class.getName(),
					shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		} finally {
			MessageManager.getInstance().stopService(app);
		}
	}
}
