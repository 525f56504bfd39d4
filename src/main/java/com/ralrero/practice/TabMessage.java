/*
 * Activity that lists the current user's chat sessions, filters them by contact name, and offers a
 * popup to start a chat or switch voice playback between speaker and earphone. onCreate resolves
 * the user id, preferring the static CommonDBO.currentId and falling back to the "current_id"
 * preference. It also registers a connectivity receiver and a "com.ralrero.msgreceive" receiver,
 * and (re)initializes the push MessageManager. Each onResume runs GetOfflineMsgTask, which stores
 * server messages through MsgChatManager and the ChattingDB cache and then posts
 * UPDATE_OFFLINE_MESSAGE so initMessage reloads messageList. View updates from receivers and tasks
 * are funnelled through the handler, and when "auto_locate" is on, location fixes are posted to
 * the server until one upload succeeds.
 */
package com.ralrero.practice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.igexin.slavesdk.MessageManager;
import com.ralrero.practice.adapter.MsgRecordAdapter;
import com.ralrero.practice.db.ChattingDB;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.TableChatRes;
import com.ralrero.practice.db.TableSession;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.domain.HttpResult;
import com.ralrero.practice.domain.JSONHandler;
import com.ralrero.practice.domain.TMessage;
import com.ralrero.practice.push.MsgChatManager;
import com.ralrero.practice.ui.BaseActivity;
import com.ralrero.practice.ui.FaceConversionUtil;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.EditTextUtil;
import com.ralrero.practice.util.FileUtil;
import com.ralrero.practice.util.LocateManager;
import com.ralrero.practice.util.PopupWindowUtil;
import com.ralrero.practice.util.StringHelper;
import com.ralrero.practice.util.TimeRender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;

public class TabMessage extends BaseActivity{
    private RelativeLayout rl_pop_msg_start, rl_pop_msg_speaker;
    private TextView tv_pop_earphone, tv_pop_earphone_label, tv_message_netstate;
    private PopupWindow popStartChat = null;
    private ImageButton ib_message_more;
    private EditText et_search;
    private ImageView iv_search_del;

    private MsgRecordAdapter msgAdapter, searchAdapter;
    private ArrayList<TMessage> messageList, searchList;
    private ListView lv_message, lv_message_search;
    private String currentUser;//当前用户ID
    private String playMode;
    private SharedPreferences sp;
    /**
     * Handler message codes: NETSTATE_OK hides the offline banner, NETSTATE_NONE shows it,
     * UPDATE_MESSAGE pushes messageList into msgAdapter, and UPDATE_OFFLINE_MESSAGE reloads
     * messageList from cache or database first.
     */
    private final int NETSTATE_OK = 1001, NETSTATE_NONE = 1002,
            UPDATE_MESSAGE = 1003, UPDATE_OFFLINE_MESSAGE = 1004;
    private MessageReceive receiver;
    private BroadcastReceiver netReceiver;
    private LocateManager locManager = null;
    /**
     * Set only by SendToServer after the server accepts a location; while false, every
     * connectivity change with a usable network starts another locate.
     */
    private boolean isLocationSent = false;
    private boolean isGetuiStart;
    /**
     * An AsyncTask can be executed only once, so onResume replaces this task once it has FINISHED,
     * executes it if still PENDING, and leaves a RUNNING one alone.
     */
    private GetOfflineMsgTask msgTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_message);

        // This local shadows the sp field, which is only assigned later in initPop.
        SharedPreferences sp = getSharedPreferences("sp_practice", MODE_PRIVATE);
        // Restores the id when the static field is empty, for example after the process was
        // recreated, so every later call sees the same user.
        if (!StringHelper.isText(CommonDBO.currentId)) {
            CommonDBO.currentId = sp.getString("current_id", "");
        }
        currentUser = CommonDBO.currentId;
        // initView must run before initPop, because initPop attaches the click listener to
        // ib_message_more, which initView looks up.
        initView();
        initPop();

        // The search list and adapter must exist before onResume calls initSearch, which clears
        // and fills searchList.
        searchList = new ArrayList<TMessage>();
        searchAdapter = new MsgRecordAdapter(searchList, this);
        lv_message_search.setAdapter(searchAdapter);

        // Locating is on unless the user has turned "auto_locate" off.
        boolean isAutoSend = sp.getBoolean("auto_locate", true);
        if (isAutoSend) {
            initLocManager();
        }

        IntentFilter netFilter = new IntentFilter();
        netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // On each connectivity broadcast this checks the active network; with a usable one it
        // re-reads "auto_locate" so a changed setting takes effect, and starts a locate only if
        // none has been sent yet and a LocateManager was created in onCreate.
        registerReceiver(netReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connect = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo info = connect.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    boolean isAutoSend = getSharedPreferences("sp_practice", MODE_PRIVATE).getBoolean("auto_locate", true);
                    if (!isLocationSent && isAutoSend && locManager != null) {
                        locManager.startLocate();
                    }
                    handler.sendEmptyMessage(NETSTATE_OK);
                } else {
                    handler.sendEmptyMessage(NETSTATE_NONE);
                }
            }
        }, netFilter);

        // When the "getui_start" flag is set, the push service is stopped before initialize, so it
        // is restarted rather than initialized twice.
        isGetuiStart = getSharedPreferences("sp_practice", MODE_PRIVATE).getBoolean("getui_start", false);
        if (isGetuiStart) {
            MessageManager.getInstance().stopService(getApplicationContext());
        }
        MessageManager.getInstance().initialize(getApplicationContext());

        // Broadcasts with this action only trigger a reload of messageList through the handler.
        receiver = new MessageReceive();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralrero.msgreceive");
        registerReceiver(receiver, filter);

        // Starts empty; initMessage later replaces the reference, so the adapter is refreshed
        // through update() rather than by mutating this list.
        messageList = new ArrayList<TMessage>();
        msgAdapter = new MsgRecordAdapter(messageList, this);
        lv_message.setAdapter(msgAdapter);

        // Created here in PENDING state, so the first onResume executes this instance instead of
        // building a new one.
        msgTask = new GetOfflineMsgTask();
    }

    /**
     * Builds the LocateManager once; every location fix it reports starts a new SendToServer task
     * on a background thread.
     */
    private void initLocManager() {
        if (locManager == null) {
            locManager = new LocateManager(getApplication(), null);
            locManager.registerLocationListener(new LocateManager.OnReceiveLocation() {

                @Override
                public void onReceive(BDLocation location) {
                    Log.i("TabMessage", "定位信息：" + location.getAddrStr());
                    new SendToServer().execute(location);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        // Example: on the first resume the task is PENDING and is executed; on a later resume
        // after it finished, a fresh task is created and run; while one is still running nothing
        // new starts.
        if (msgTask == null || msgTask.getStatus() == AsyncTask.Status.FINISHED) {
            msgTask = new GetOfflineMsgTask();
            msgTask.execute(currentUser);
        } else if (msgTask.getStatus() == AsyncTask.Status.PENDING) {
            msgTask.execute(currentUser);
        }
        // Messages are reloaded before initSearch so that any query still in the search box is
        // applied to the fresh list.
        initMessage();
        initSearch();
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onCreate and before onResume, so the restored id
        // replaces the one from onCreate before the offline fetch uses it.
        currentUser = savedInstanceState.getString("userId");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("userId", currentUser);
    }

    private void initView() {
        tv_message_netstate = (TextView) findViewById(R.id.tv_message_netstate);
        lv_message = (ListView) findViewById(R.id.lv_message);
        lv_message_search = (ListView) findViewById(R.id.lv_message_search);
        et_search = (EditText) findViewById(R.id.et_search);
        iv_search_del = (ImageView) findViewById(R.id.iv_search_del);
        EditTextUtil.setEditTextClear(et_search, iv_search_del);

        et_search.addTextChangedListener(watcher);

        // Both lists share one click listener, which reads the tapped row from whichever list
        // raised the event.
        lv_message.setOnItemClickListener(itemClick);
        lv_message_search.setOnItemClickListener(itemClick);
        ib_message_more = (ImageButton) findViewById(R.id.ib_message_more);
    }

    private void initPop() {
        View pop_msg_speaker = LayoutInflater.from(this).inflate(R.layout.popup_msg_earphone, null);
        popStartChat = PopupWindowUtil.getDropDown(popStartChat, pop_msg_speaker);
        rl_pop_msg_start = (RelativeLayout) pop_msg_speaker.findViewById(R.id.rl_pop_msg_start);
        rl_pop_msg_speaker = (RelativeLayout) pop_msg_speaker.findViewById(R.id.rl_pop_msg_speaker);
        tv_pop_earphone = (TextView) pop_msg_speaker.findViewById(R.id.tv_pop_earphone);
        tv_pop_earphone_label = (TextView) pop_msg_speaker.findViewById(R.id.tv_pop_earphone_label);

        ib_message_more.setOnClickListener(clicker);
        rl_pop_msg_start.setOnClickListener(clicker);
        rl_pop_msg_speaker.setOnClickListener(clicker);

        sp = getSharedPreferences("sp_practice", MODE_PRIVATE);
        // Defaults to "speaker"; the popup row shows the mode a tap switches to, so earphone mode
        // shows the speaker icon and label, and any other value shows the earphone ones.
        playMode = sp.getString("voice_mode", "speaker");
        if (playMode.equals("earphone")) {
            tv_pop_earphone.setBackgroundResource(R.drawable.msg_speaker);
            tv_pop_earphone_label.setText(R.string.txt_msg_speaker);
        } else {
            tv_pop_earphone.setBackgroundResource(R.drawable.msg_earphone);
            tv_pop_earphone_label.setText(R.string.txt_msg_earphone);
        }
    }

    private void initMessage() {
        // Prefers the in-memory cache; otherwise reads the sessions from TableSession and caches
        // the result only when it is non-empty, so an empty result is read from the database again
        // on the next call.
        if (ChattingDB.isMsgCacheExist(currentUser)) {
            messageList = ChattingDB.getMessageCache(currentUser);
        } else {
            TableSession mTableSession = TableSession.getInstance();
            messageList = mTableSession.readAllItems(currentUser);
            if (messageList != null && messageList.size() > 0) { // 将消息存入缓存
                ChattingDB.putMsgListCache(currentUser, messageList);
            }
        }
        Log.i("TabMessage", "messageList.size = " + messageList.size());
        // The adapter is updated through the handler rather than directly; when this runs from the
        // handler itself it simply queues one more message.
        handler.sendEmptyMessage(UPDATE_MESSAGE);
    }

    /**
     * Shows the full list when the box has no text; otherwise keeps sessions whose contact name
     * from CommonDBO.getUserName contains the key, for example key "an" keeps a session named
     * "Dan". Unlike the text watcher, the key is not trimmed here.
     */
    private void initSearch() {
        String key = et_search.getText().toString();
        if (!StringHelper.isText(key)) {
            searchList.clear();
            lv_message.setVisibility(View.VISIBLE);
            lv_message_search.setVisibility(View.GONE);
        } else {// 查询
            searchList.clear();
            lv_message.setVisibility(View.GONE);
            lv_message_search.setVisibility(View.VISIBLE);
            for (int i = 0; i < messageList.size(); i++) {
                String friendId = messageList.get(i).getSessionId();
                String value = CommonDBO.getUserName(friendId);
                if (value != null && value.contains(key)) {
                    searchList.add(messageList.get(i));
                }
            }
        }
        if (searchAdapter != null) {
            searchAdapter.update(searchList);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the popup before the window goes away keeps it from outliving the activity.
        if (popStartChat.isShowing()) {
            popStartChat.dismiss();
        }
        // Each receiver was registered exactly once in onCreate and is unregistered here.
        unregisterReceiver(receiver);
        unregisterReceiver(netReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (popStartChat.isShowing()) {
            popStartChat.dismiss();
        }
    }

    /**
     * Created as a field, so it is bound to the main thread's looper and runs view updates there,
     * whichever thread posts the message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case NETSTATE_OK:
                    tv_message_netstate.setVisibility(View.GONE);
                    break;
                case NETSTATE_NONE:
                    tv_message_netstate.setText(getResources().getString(R.string.txt_link_unavailable));
                    tv_message_netstate.setVisibility(View.VISIBLE);
                    break;
                case UPDATE_MESSAGE:
                    msgAdapter.update(messageList);
                    break;
                case UPDATE_OFFLINE_MESSAGE:
                    initMessage();
                    break;
            }
        }
    };

    private View.OnClickListener clicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ib_message_more:
                    if (!popStartChat.isShowing()) {
                        // Shows the popup at the top-right corner, 120 pixels down; a second tap
                        // on the button hides it.
                        popStartChat.showAtLocation(ib_message_more, Gravity.TOP | Gravity.RIGHT, 0, 120);
                    } else {
                        popStartChat.dismiss();
                    }
                    break;
                case R.id.rl_pop_msg_start:
                    Intent chooseIntent = new Intent(TabMessage.this, MsgChooseContact.class);
                    chooseIntent.putExtra("message", "MessageActivity");
                    startActivity(chooseIntent);
                    popStartChat.dismiss();
                    break;
                case R.id.rl_pop_msg_speaker:
                    // Toggles between the two modes, commits the new "voice_mode" synchronously,
                    // switches the icon and label to offer the opposite mode, and closes the
                    // popup; any other stored value is left unchanged.
                    if (playMode.equals("speaker")) {
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("voice_mode", "earphone");
                        edit.commit();
                        tv_pop_earphone.setBackgroundResource(R.drawable.msg_speaker);
                        tv_pop_earphone_label.setText(R.string.txt_msg_speaker);
                        playMode = "earphone";
                        popStartChat.dismiss();
                    } else if (playMode.equals("earphone")) {
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("voice_mode", "speaker");
                        edit.commit();
                        tv_pop_earphone.setBackgroundResource(R.drawable.msg_earphone);
                        tv_pop_earphone_label.setText(R.string.txt_msg_earphone);
                        playMode = "speaker";
                        popStartChat.dismiss();
                    }
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Intent intent = new Intent(TabMessage.this, ChattingActivity.class);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    FaceConversionUtil.getInstace().getFileText(TabMessage.this);
                }
            };
            // run() is called directly, so the face data is loaded on the UI thread before the
            // chat screen starts.
            r.run();// 转表情的效果信息
            // The listener serves both lists, so the row is taken from the list that was tapped.
            TMessage m = (TMessage) parent.getItemAtPosition(position);
            // For single chats the session id is the friend's id and for group chats the group id,
            // as set when sessions are stored; chatType is "single" or "group".
            String msgTo = m.getSessionId();
            String chatType = m.getChatType();
            intent.putExtra("contact", msgTo);
            intent.putExtra("chatType", chatType);
            // Lets ChattingActivity know which screen opened it.
            intent.putExtra("activity", TabMessage.class.getName());
            startActivity(intent);
        }
    };

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The key is trimmed, so a query of only spaces shows the full list again.
            String key = et_search.getText().toString().trim();
            if (StringHelper.isText(key)) {
                searchList.clear();
                lv_message.setVisibility(View.GONE);
                lv_message_search.setVisibility(View.VISIBLE);
                for (int i = 0; i < messageList.size(); i++) {
                    String friendId = messageList.get(i).getSessionId();
                    String value = CommonDBO.getUserName(friendId);
                    if (value != null && value.contains(key)) {
                        searchList.add(messageList.get(i));
                    }
                }
            } else {
                lv_message.setVisibility(View.VISIBLE);
                lv_message_search.setVisibility(View.GONE);
                searchList.clear();
            }
            searchAdapter.update(searchList);
        }
    };

    /**
     * Posts the user id to the communication/getMsg endpoint; an IOException or JSONException
     * leaves the result null.
     */
    public class GetOfflineMsgTask extends AsyncTask<String, Void, HttpResult> {
        @Override
        protected HttpResult doInBackground(String... params) {
            HttpResult result = null;
            try {
                String url = Accent.compHttpURL(WebServiceDB.ServerIP, WebServiceDB.ServerPort,
                        "communication", "getMsg");
                Map<String, String> map = new HashMap<String, String>();
                map.put("userID", params[0]);
                result = Accent.post(url, null, map, new JSONHandler("getMsgResult"));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            // A null result or code "-1" is only logged; results other than "0" are ignored.
            if (result == null || "-1".equals(result.getResult())) {
                System.out.println("TabMessage-getOffline = 网络连接失败");
            } else if ("0".equals(result.getResult())) {
                List<Map<String, String>> list = result.getListMap();
                // The iterator is first moved to the end so the loop below walks the list
                // backwards: a server list [A, B, C] is stored as C, B, A.
                ListIterator<Map<String, String>> iterator = list.listIterator();
                try {
                    while (iterator.hasNext()) { // 正向遍历，为遍历做准备
                        iterator.next();
                    }
                    while (iterator.hasPrevious()) { // 反向遍历
                        Map<String, String> map = iterator.previous();
                        String type = map.get("type");
                        TMessage message = new TMessage();

                        // Any isgroup value other than "0" is treated as a group chat; a missing
                        // key throws, which the catch below handles by abandoning the remaining
                        // entries and skipping the reload.
                        if (map.get("isgroup").equals("0")) {// 单聊
                            message.setChatType("single");
                            message.setSessionId(map.get("friendID"));
                            message.setTo(currentUser);
                        } else {// 群聊
                            message.setChatType("group");
                            message.setSessionId(map.get("groupID"));
                            message.setTo(map.get("groupID"));
                        }
                        // For voice, the part of the content before the first comma is the remote
                        // file; the body becomes a newly generated local name, the download runs
                        // in its own task, and the name-to-path mapping is written at once.
                        if ("msg_voice".equals(type)) {
                            String path = map.get("content").split(",")[0];
                            String fileName = FileUtil.getSpeexName();
                            message.setBody(fileName);
                            String filePath = FileUtil.getVoicePath(fileName);
                            new LoadingSpeex().execute(path, filePath, fileName);
                            TableChatRes.getInstance().write(fileName, filePath);
                        } else if ("msg_image".equals(type)) {
                            // For images, the content is read as "large,small"; the body gets a
                            // time-based .png name, and the two paths are recorded under "s_" and
                            // "b_" prefixes of that name.
                            String[] arr = map.get("content").split(",");
                            String smallPath = arr[1];
                            String path = arr[0];
                            String imageName = TimeRender.getStrDate() + ".png";
                            message.setBody(imageName);
                            TableChatRes.getInstance().write("s_" + imageName, smallPath);
                            TableChatRes.getInstance().write("b_" + imageName, path);
                        } else {
                            message.setBody(map.get("content"));
                        }
                        // The sender is always friendID, also for group messages, where the
                        // session id is the group id.
                        message.setFrom(map.get("friendID"));
                        message.setMsgType(map.get("type"));
                        message.setTime(map.get("time"));
                        // Each message goes both to MsgChatManager and into the ChattingDB cache,
                        // which initMessage reads from first.
                        MsgChatManager.getInstance().addMesage(message, currentUser);
                        ChattingDB.putMsgListCache(currentUser, message);
                    }
                    // Sent once after all entries are stored, so the list is rebuilt from the
                    // cache a single time.
                    handler.sendEmptyMessage(UPDATE_OFFLINE_MESSAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on a background thread: formats the fix as "latitude,longitude", resolves the user id
     * the same way onCreate does, and uploads it with the address text.
     */
    private class SendToServer extends AsyncTask<BDLocation, Void, Void> {

        @Override
        protected Void doInBackground(BDLocation... params) {
            BDLocation location = params[0];
            String locData = location.getLatitude() + "," + location.getLongitude();
            if (!StringHelper.isText(CommonDBO.currentId)) {
                CommonDBO.currentId = getSharedPreferences("sp_practice", MODE_PRIVATE).getString("current_id", "");
            }
            String currentUser = CommonDBO.currentId;
            boolean check = new Accent().sendMyLocation(currentUser, locData, location.getAddrStr());
            // isLocationSent is set only when the upload succeeds, so a failed upload is retried
            // on the next network change.
            if (check) {
                isLocationSent = true;
            }
            return null;
        }

    }

    /**
     * Downloads one voice file from params[0] to the local path params[1] under name params[2];
     * the Boolean result is always null and is not used.
     */
    private class LoadingSpeex extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            String path = params[0];
            String filePath = params[1];
            String fileName = params[2];
            FileUtil.downLoadFile(path, filePath, fileName);
            return null;
        }

    }

    public class MessageReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rechecks the action before asking the handler to reload the message list.
            if (intent.getAction().equals("com.ralrero.msgreceive")) {
                handler.sendEmptyMessage(UPDATE_OFFLINE_MESSAGE);
            }
        }
    }
}
