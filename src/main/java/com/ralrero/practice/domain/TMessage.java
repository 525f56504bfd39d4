/*
 * Chat message model that is built empty, built as an outgoing text message from sender, receiver
 * and chat type, or parsed from a JSON payload. It is Parcelable, so the Parcel constructor and
 * writeToParcel must handle the fields in exactly the same order. The comparison helpers call
 * equals on this message's fields, so they need those fields set.
 */
package com.ralrero.practice.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class TMessage implements Parcelable {
	/**
	 * A boxed Long written with writeValue, so a null id survives a trip through a Parcel.
	 */
	public Long id;
    /**
     * 所属会话的id(单聊为对方id，群聊为群id)
     */
    private String sessionId;
    /**
     * 发给谁
     */
    private String mTo;
    private String mBody;
    /**
     * 是否已读标志(0未读，1已读)
     */
    private boolean isRead;
    private String mFrom;
    /**
     * 聊天消息创建的时间
     */
    private String mTime;
    /**
     * 聊天消息类型
     */
    private String mMsgType;
    /**
     * 聊天类型（单聊，群聊）
     */
    private String mChatType;
    /**
     * 文件存储路径
     */
    private String filePath;
    
    /**
     * Required by Parcelable; it rebuilds messages through the Parcel constructor.
     */
    public final static Parcelable.Creator<TMessage> CREATOR = new Parcelable.Creator<TMessage>() {
        public TMessage createFromParcel(Parcel source) {
            return new TMessage(source);
        }

        public TMessage[] newArray(int size) {
            return new TMessage[size];
        }
    };

    public TMessage(Parcel in) {
    	// Reads back the value writeToParcel wrote first; it is null if id was null.
    	id = (Long) in.readValue(null);
    	sessionId = in.readString();
        mTo = in.readString();
        mBody = in.readString();
        mFrom = in.readString();
        mTime = in.readString();
        mMsgType = in.readString();
        mChatType = in.readString();
        // The flag travels as an int, 1 for true and 0 for false, between chatType and filePath,
        // matching the write order.
        isRead = in.readInt() != 0;
        filePath = in.readString();
    }

    public TMessage() {

    }
    
    /**
     * The session is keyed by the receiver, the type is "msg_txt", body and path are empty, the
     * read flag is false and the time stays null.
     */
    public TMessage(String from, String to, String chatType) {
        mFrom= from;
        mTo = to;
        setBody("");
        setFilePath("");
        setChatType(chatType);
        setMsgType("msg_txt");
        setSessionId(to);
    }

    /**
     * 由JSON数据构造消息
     * 
     * @param rawData JSON数据
     * @param mTo 接收者
     */
    public TMessage (String rawData, String mTo){
    	// The receiver is set before parsing so it is kept even if the JSON is bad; when friendID
    	// is absent or null, every other field stays null. Parse errors are printed and swallowed,
    	// which can leave a partly filled message.
    	this.mTo = mTo;
    	try {
			JSONObject jsonObject = new JSONObject(rawData);
			if(!jsonObject.isNull("friendID")){
				this.setFilePath("");
				this.setBody(jsonObject.getString("content"));
				String friendID = jsonObject.getString("friendID");
				this.setFrom(friendID);
				String isGroup = jsonObject.getString("isGroup");
				// Only "0" means a single chat keyed by the friend id; any other value makes a
				// group chat keyed by groupID. For example, {"friendID":"12","isGroup":"0"} gives
				// sessionId "12".
				if(isGroup.equals("0")){
					this.setChatType("single");
					this.setSessionId(friendID);
				}else{
					this.setChatType("group");
					String groupID = jsonObject.getString("groupID");
					this.setSessionId(groupID);
				}

				// These are read last, so a missing type or time key throws after the session is
				// already set.
				String type = jsonObject.getString("type");
				this.setMsgType(type);
				String time = jsonObject.getString("time");
				this.setTime(time);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * 
     * 比较两个对话的mFrom和to是否相等，可判断两个message是否属于一个对话
     */
    public boolean isSameUser(TMessage message) {
        // Throws a NullPointerException when this message's mFrom or mTo is null; a null value on
        // the other message just gives false.
        return this.mFrom.equals(message.getFrom())
                && this.mTo.equals(message.getTo());
    }

    /**
     * 
     * 比较两个对话的sessoinId是否相等，可判断两个message是否属于一个对话
     */
    public boolean isSameSession(TMessage message) {
        // Needs a non-null sessionId on this message.
        return this.sessionId.equals(message.getSessionId());
    }
    
    /**
     * 
     * 比较两个消息的mTo是否相等，可判断两个message是否属于一个群
     */
    public boolean isSameGroup(TMessage message){
    	return this.mTo.equals(message.getTo());
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String mFrom) {
        this.mFrom = mFrom;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String mTo) {
        this.mTo = mTo;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String mBody) {
        this.mBody = mBody;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

	public String getTime() {
		return mTime;
	}

	public void setTime(String mTime) {
		this.mTime = mTime;
	}

	public String getMsgType() {
		return mMsgType;
	}

	public void setMsgType(String mMsgType) {
		this.mMsgType = mMsgType;
	}

	public String getChatType() {
		return mChatType;
	}

	public void setChatType(String mChatType) {
		this.mChatType = mChatType;
	}
	
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the reads in the Parcel constructor field for field.
		dest.writeValue(id);
		dest.writeString(sessionId);
        dest.writeString(mTo);
        dest.writeString(mBody);
        dest.writeString(mFrom);
        dest.writeString(mTime);
        dest.writeString(mMsgType);
        dest.writeString(mChatType);
        dest.writeInt(this.isRead ? 1 : 0);
        dest.writeString(filePath);
	}
}
